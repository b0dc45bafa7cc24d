package com.brirato.vyslib.ads;

import android.content.Context;

import com.brirato.vyslib.a.AnalyticsLogger;

/**
 * Base class which represents a fullscreen advertisement provider like Admob
 */
public abstract class FullScreenAd {
    protected CloseListener closeListener;
    protected AnalyticsLogger tracker;

    /** Called when the ad has been closed or its reward granted */
    public interface CloseListener {
        void onAdClosed();
    }


    public final void setTracker(AnalyticsLogger tracker) {this.tracker = tracker;}
    public final void setCloseListener(CloseListener listener) {closeListener = listener;}

    /**
     * Must run before load, isReady or show, because subclasses create their platform ad objects
     * here.
     */
    public abstract void init(String adUnitId, Context context);
    public void resume(Context context) {}
    public void pause(Context context) {}
    /**
     * Dropping the listener stops close callbacks from reaching an owner that is going away.
     * Subclasses call this last.
     */
    public void destroy(Context context) {closeListener = null;}
    public abstract void load();
    /** Queried before deciding to call show, so should not try loading */
    public abstract boolean isReady();
    public abstract void show();

}

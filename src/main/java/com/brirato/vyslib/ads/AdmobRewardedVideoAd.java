/*
 * Wraps the Google Mobile Ads rewarded video instance as a FullScreenAd and registers itself for
 * every SDK callback. The needsReload flag tracks whether the loaded video has been used: opening
 * sets it, a finished load clears it, and destroy also sets it. Both load and isReady consult the
 * flag, so a watched video is not offered again and does not block its replacement. The reward
 * callback and the close callback each notify the close listener. resume, pause and destroy pass
 * the lifecycle call to the SDK before the base class.
 */
package com.brirato.vyslib.ads;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public final class AdmobRewardedVideoAd extends FullScreenAd implements RewardedVideoAdListener {
    private final String tag = "FullScreenAdAdmobRewardedVideo";
    private String adUnitId;
    private RewardedVideoAd rewardedVideoAd;
    private long loadStartTime = 0;
    // Once the video ad is opened it must be reloaded before it can be used again
    private boolean needsReload = false;

    @Override
    public void init(String rewardedVideoAdID, Context context) {
        adUnitId = rewardedVideoAdID;
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        rewardedVideoAd.setRewardedVideoAdListener(this);
    }

    @Override
    public void resume(Context context) {
        rewardedVideoAd.resume(context);
        super.resume(context);
    }

    @Override
    public void pause(Context context) {
        rewardedVideoAd.pause(context);
        super.pause(context);
    }

    @Override
    public void destroy(Context context) {
        // Detaching the listener first stops SDK callbacks from reaching this object; because the
        // instance is then cleared, init is needed again before load, isReady or show.
        rewardedVideoAd.setRewardedVideoAdListener(null);
        rewardedVideoAd.destroy(context);
        rewardedVideoAd = null;
        needsReload = true;
        super.destroy(context);
    }

    @Override
    public void load() {
        // Requests a new video when none is loaded or when the loaded one was already opened.
        if (!rewardedVideoAd.isLoaded() || needsReload) {
            loadStartTime = System.currentTimeMillis();
            AdRequest adRequest = new AdRequest.Builder().build();
            rewardedVideoAd.loadAd(adUnitId, adRequest);
        }
    }

    @Override
    public boolean isReady() {
        return rewardedVideoAd.isLoaded() && !needsReload;
    }

    @Override
    public void show() {
        // Unlike isReady, this check ignores needsReload, so callers decide with isReady first.
        if (rewardedVideoAd.isLoaded())
            rewardedVideoAd.show();
    }

    @Override
    public void onRewarded(RewardItem reward) {
        tracker.logEvent(tag, "RewardVid", "Rewarded");
        // Because the close callback also notifies the listener, one watched video can reach it
        // twice.
        if (closeListener != null)
            closeListener.onAdClosed();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        tracker.logEvent(tag, "RewardVid", "LeftApp");

    }

    @Override
    public void onRewardedVideoAdClosed() {
        tracker.logEvent(tag, "RewardVid", "Closed");
        if (closeListener != null)
            closeListener.onAdClosed();

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        tracker.logEvent(tag, "RewardVid", "LoadFail");
        if (loadStartTime > 0) {
            int time = (int)(System.currentTimeMillis() - loadStartTime);
            tracker.logEventValue(tag, "RewardVidTimeToFail", time);
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        tracker.logEvent(tag, "RewardVid", "Loaded");
        needsReload = false;
        if (loadStartTime > 0) {
            int time = (int)(System.currentTimeMillis() - loadStartTime);
            tracker.logEventValue(tag, "RewardVidTime", time);
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
        // Set on open rather than on completion, so a video dismissed early is still treated as
        // used.
        needsReload = true;
        tracker.logEvent(tag, "RewardVid", "Opened");
    }

    @Override
    public void onRewardedVideoStarted() {
        tracker.logEvent(tag, "RewardVid", "Started");
    }

    @Override
    public void onRewardedVideoCompleted() {

    }
}

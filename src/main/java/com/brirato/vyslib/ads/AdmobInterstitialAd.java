/*
 * Wraps a Google Mobile Ads interstitial as a FullScreenAd. init builds the ad and attaches a
 * listener that logs each load outcome and how long the load took, while load, isReady and show
 * drive the ad. The isShowing flag is set when the ad opens and cleared when a new one loads, so
 * it marks a loaded ad that has already been used. Such an ad is not reported ready and does not
 * block a reload. Closing the ad is forwarded to the registered close listener.
 */
package com.brirato.vyslib.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public final class AdmobInterstitialAd extends FullScreenAd {
    private final String tag = "FullScreenAdAdmobInterstitial";
    private InterstitialAd interstitialAd = null;
    /**
     * Stays 0 until the first load, so load time is logged only for requests this class started.
     */
    long loadStartTime = 0;
    boolean isShowing = false;

    @Override
    public void init(String adUnitId, Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                tracker.logEvent(tag, "IAdListener", "AdFailedLoad:" + errorCode);
                if (loadStartTime > 0) {
                    // Elapsed milliseconds; a load started at 1000 that fails at 3500 logs 2500.
                    int time = (int)(System.currentTimeMillis() - loadStartTime);
                    tracker.logEventValue(tag, "IAdLoadFailTime", time);
                }
            }

            @Override
            public void onAdLoaded() {
                tracker.logEvent(tag, "IAdListener", "AdLoaded");
                isShowing = false;
                if (loadStartTime > 0) {
                    int time = (int)(System.currentTimeMillis() - loadStartTime);
                    tracker.logEventValue(tag, "IAdLoadTime", time);
                }
            }

            @Override
            public void onAdOpened() {
                tracker.logEvent(tag, "IAdListener", "AdOpened");
                isShowing = true;
            }

            @Override
            public void onAdClosed() {
                tracker.logEvent(tag, "IAdListener", "AdClosed");
                if (closeListener != null)
                    closeListener.onAdClosed();

            }
        });
    }

    @Override
    public void load() {
        // Skips the request while one is in flight, or while an unused ad is waiting. When
        // isLoaded is true but isShowing is set, the used ad does not block a new request.
        if (interstitialAd.isLoading() || (interstitialAd.isLoaded() && !isShowing))
            return;
        AdRequest adRequest = new AdRequest.Builder().build();
        loadStartTime = System.currentTimeMillis();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public boolean isReady() {
        if (interstitialAd.isLoading())
            return false;

        // A loaded ad that has already opened is reported as not ready.
        return interstitialAd.isLoaded() && !isShowing;
    }

    @Override
    public void show() {
        interstitialAd.show();
    }

}

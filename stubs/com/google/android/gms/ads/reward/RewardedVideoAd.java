// Stand-in for the Google Mobile Ads SDK rewarded video (com.google.android.gms.ads.reward.RewardedVideoAd).
// There is no ad server here: loadAd ends in onRewardedVideoAdFailedToLoad with
// AdRequest.ERROR_CODE_NO_FILL, posted to the main looper, and the ad is never loaded. Only a
// test's call to fillForTest makes it loaded; show() of a loaded ad then posts
// onRewardedVideoAdOpened and onRewardedVideoAdClosed.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public final class RewardedVideoAd {

    private RewardedVideoAdListener listener;
    private boolean loading = false;
    private boolean loaded = false;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void resume(Context context) {}

    public void pause(Context context) {}

    public void destroy(Context context) {
        loading = false;
        loaded = false;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        loaded = false;
        loading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A fill by a test, or a destroy, after the request stands in place of the failure.
                if (!loading)
                    return;
                loading = false;
                if (listener != null)
                    listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public void show() {
        if (!loaded)
            return;
        loaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRewardedVideoAdOpened();
                    listener.onRewardedVideoAdClosed();
                }
            }
        });
    }

    /** For tests only: acts as a filled load. */
    public void fillForTest() {
        loading = false;
        loaded = true;
        if (listener != null)
            listener.onRewardedVideoAdLoaded();
    }
}

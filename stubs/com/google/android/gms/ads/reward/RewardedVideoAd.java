// Stand-in for the Google Mobile Ads SDK rewarded video
// (com.google.android.gms.ads.reward.RewardedVideoAd). There is no ad server here: loadAd ends in
// onRewardedVideoAdFailedToLoad with AdRequest.ERROR_CODE_NO_FILL, posted to the main looper, and
// the ad is never loaded, so show() does nothing. No screen of the app reaches it.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public final class RewardedVideoAd {

    private RewardedVideoAdListener listener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void resume(Context context) {}

    public void pause(Context context) {}

    public void destroy(Context context) {}

    public boolean isLoaded() {
        return false;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public void show() {}
}

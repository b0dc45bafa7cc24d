// Stand-in for the Google Mobile Ads SDK interstitial (com.google.android.gms.ads.InterstitialAd).
// There is no ad server here: loadAd ends in onAdFailedToLoad with AdRequest.ERROR_CODE_NO_FILL,
// posted to the main looper, and the ad is never loaded. Only a test's call to fillForTest makes
// it loaded; show() of a loaded ad then posts onAdOpened and onAdClosed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

    private AdListener adListener;
    private boolean loading = false;
    private boolean loaded = false;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {}

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        loaded = false;
        loading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A fill by a test after the request stands in place of the failure.
                if (!loading)
                    return;
                loading = false;
                if (adListener != null)
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    /**
     * Unlike the SDK, no full-screen ad is shown between the two callbacks.
     */
    public void show() {
        if (!loaded)
            return;
        loaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdOpened();
                    adListener.onAdClosed();
                }
            }
        });
    }

    /** For tests only: acts as a filled load. */
    public void fillForTest() {
        loading = false;
        loaded = true;
        if (adListener != null)
            adListener.onAdLoaded();
    }
}

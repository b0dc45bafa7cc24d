// Stand-in for the Google Mobile Ads SDK ad listener (com.google.android.gms.ads.AdListener).
// Callers override the callbacks they need; the rest do nothing.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {}

    public void onAdLoaded() {}

    public void onAdOpened() {}

    public void onAdClosed() {}
}

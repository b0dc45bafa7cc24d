// Stand-in for the Google Mobile Ads SDK content ad
// (com.google.android.gms.ads.formats.NativeContentAd). No ad is ever delivered here; beside
// NativeAd's assets it has the advertiser's logo.
package com.google.android.gms.ads.formats;

public abstract class NativeContentAd extends NativeAd {

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }

    public abstract NativeAd.Image getLogo();
}

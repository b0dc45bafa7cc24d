// Stand-in for the Google Mobile Ads SDK app install ad
// (com.google.android.gms.ads.formats.NativeAppInstallAd). No ad is ever delivered here; beside
// NativeAd's assets it has the app icon.
package com.google.android.gms.ads.formats;

public abstract class NativeAppInstallAd extends NativeAd {

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    public abstract NativeAd.Image getIcon();
}

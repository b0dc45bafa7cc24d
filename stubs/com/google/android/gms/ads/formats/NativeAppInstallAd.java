// Stand-in for the Google Mobile Ads SDK app install ad
// (com.google.android.gms.ads.formats.NativeAppInstallAd). No ad is ever delivered here; the
// assets are what the app's code reads from one.
package com.google.android.gms.ads.formats;

import java.util.List;

public abstract class NativeAppInstallAd extends NativeAd {

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    public abstract CharSequence getHeadline();

    public abstract CharSequence getBody();

    public abstract CharSequence getCallToAction();

    public abstract List<NativeAd.Image> getImages();

    public abstract NativeAd.Image getIcon();

    public abstract void destroy();
}

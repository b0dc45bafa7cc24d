// Stand-in for the Google Mobile Ads SDK native ad base (com.google.android.gms.ads.formats.NativeAd).
// No native ad is ever delivered here; these are the assets the app's code reads from one.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

import java.util.List;

public abstract class NativeAd {

    public abstract CharSequence getHeadline();

    public abstract CharSequence getBody();

    public abstract CharSequence getCallToAction();

    public abstract List<NativeAd.Image> getImages();

    public abstract void destroy();

    public abstract static class Image {

        public abstract Drawable getDrawable();
    }
}

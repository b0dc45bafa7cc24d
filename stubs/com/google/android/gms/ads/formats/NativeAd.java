// Stand-in for the Google Mobile Ads SDK native ad base (com.google.android.gms.ads.formats.NativeAd).
// No native ad is ever delivered here; this is only the type the app's code holds.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    public abstract static class Image {

        public abstract Drawable getDrawable();
    }
}

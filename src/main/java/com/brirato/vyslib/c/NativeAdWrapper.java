package com.brirato.vyslib.c;

import com.google.android.gms.ads.formats.NativeAd;

/**
 * Helper class for wrapping the elements to be added to the RecyclerView in order
 * to have a NativeAd and its NativeAdViewHolder.
 */
public final class NativeAdWrapper {

    /**
     * Null until an ad is loaded; with loaded set and no ad, the base adapter hides the card.
     */
    NativeAd nativeAd;
    NativeAdViewHolder viewHolder;
    boolean loaded;
}

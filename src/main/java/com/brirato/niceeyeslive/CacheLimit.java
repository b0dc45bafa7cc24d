/*
 * Returns the memory cache size reported by AndroidUtils, capped at 6000000; smaller values pass
 * through unchanged.
 */
package com.brirato.niceeyeslive;

import com.brirato.vyslib.AndroidUtils;

public final class CacheLimit {
    public static int getCappedValue() {
        int size = AndroidUtils.getMemoryCacheSize();
        if (size > 6000000) size = 6000000;
        return size;
    }
}

/*
 * Holds the text, icon resource and id of one internal ad row; NativeAdAdapter gives this class
 * view type 1.
 */
package com.brirato.vyslib.c;

public final class InternalAdItem {

    public String title, description, action;
    public int iconResId, cardId;

    public InternalAdItem(String title, String description, String action, int iconResId, int cardId) {

        this.title = title;
        this.description = description;
        this.action = action;
        this.iconResId = iconResId;
        this.cardId = cardId;
    }
}

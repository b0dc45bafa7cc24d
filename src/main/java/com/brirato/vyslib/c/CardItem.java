/*
 * Holds the text, icon resource and id of one card row, which NativeAdAdapter binds as view type
 * 0.
 */
package com.brirato.vyslib.c;

public final class CardItem {

    public String title, description, action;
    public int iconResId, cardId;

    public CardItem(String title, String description, String action, int iconResId, int cardId) {

        this.title = title;
        this.description = description;
        this.action = action;
        this.iconResId = iconResId;
        this.cardId = cardId;
    }
}

package com.brirato.vyslib;

import android.graphics.Bitmap;

/**
 * Pairs a bitmap with its position.
 */
public final class ImageSlot {

	public int position;
	public Bitmap bitmap;


}

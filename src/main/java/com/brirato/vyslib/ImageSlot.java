package com.brirato.vyslib;

import android.graphics.Bitmap;

/**
 * Pairs a bitmap with the result code of the load that made it.
 */
public final class ImageSlot {

	public int resultCode;
	public Bitmap bitmap;


}

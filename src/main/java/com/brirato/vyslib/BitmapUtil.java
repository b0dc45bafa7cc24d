/*
 * Decodes images into bitmaps that fit a pixel count, a byte budget and a 2047-pixel side limit.
 * decodeImageRect sends a null rect through decodeScaled to decodeSubsampled, and a valid rect
 * through decodeRegionAuto to decodeRegion, which falls back to decodeSubsampled plus a crop. Both
 * paths end in the same steps: EXIF rotation, conversion to the requested config and, when asked,
 * a mutable copy. Sizes and rects are handled in displayed orientation, and rotateRect maps them
 * back to stored pixels for the region decoder. rotateBitmap, copyBitmap and makeMutableCopy
 * recycle the bitmap they replace on success, so callers keep only the returned bitmap.
 */
package com.brirato.vyslib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Static helpers that decode files, assets and resources into bitmaps that fit size and memory
 * limits, reporting failures as numeric codes in ImageSlot.resultCode, where 1000 means success.
 */
public final class BitmapUtil
{
	/**
	 * The sample size is the shorter side divided by its own limit, rounded to the nearest
	 * integer, and 1 when both sides already fit. Example: 4000x3000 with 1000x1000 limits takes
	 * the height branch, giving round(3000/1000)=3, while 1500x1000 gives round(1000/1000)=1.
	 */
	private static int calcSampleSize(int width, int height, int maxWidth, int maxHeight)
	{
		int sampleSize=1;
		if ((height > maxHeight) || (width > maxWidth))
		{
			if (width > height) sampleSize = Math.round((float)height / (float)maxHeight);
			else sampleSize = Math.round((float)width / (float)maxWidth);
		}
		// Rounding can reach 0, for example 1200x300 against 1000x1000 gives round(300/1000)=0, so
		// the result is raised to 1, the smallest usable sample size.
		if (sampleSize <= 0) sampleSize = 1;
		return sampleSize;
	}
	

	/**
	 * Returns a power of two that brings the image under the pixel count, the byte budget and the
	 * 2047 side limit, halving both sides on each pass. The sides are floats, so odd sizes are not
	 * truncated. Any non-positive argument returns 1. Example: 4000x3000 ARGB_8888 with
	 * maxPixelCount 4,000,000 has 12,000,000 pixels, and one halving gives 2000x1500 = 3,000,000,
	 * which fits every limit, so the result is 2.
	 */
	private static int calcDownScale(int imageWidth, int imageHeight, int maxPixelCount, int maxMemoryByteCount, Bitmap.Config dstbmconfig)
	{	
		if ((imageWidth <= 0) || (imageHeight <= 0) || (maxPixelCount <= 0) || (maxMemoryByteCount <= 0))
		{
			return 1;
		}
		
		int scaleFactor=1;
		
		// Every config except RGB_565 is costed at 4 bytes per pixel, so the ARGB_8888 line only
		// restates the default.
		int bytesPerPixel=4;
		if (dstbmconfig==Bitmap.Config.RGB_565) bytesPerPixel=2;
		if (dstbmconfig==Bitmap.Config.ARGB_8888) bytesPerPixel=4;
	
		float imageFWidth = imageWidth;
		float imageFHeight = imageHeight;
		float imageFPixelcount = imageFWidth*imageFHeight;
		float imageFMemory = bytesPerPixel*imageFPixelcount;
		final int MAX_TEXTURE_DIMENSION=2047;
		while ((imageFPixelcount > maxPixelCount) || (imageFMemory > maxMemoryByteCount)
			|| (imageFWidth > MAX_TEXTURE_DIMENSION) || (imageFHeight > MAX_TEXTURE_DIMENSION))
		{
			scaleFactor *= 2;
			imageFWidth /= 2;
			imageFHeight /= 2;
			imageFPixelcount = imageFWidth*imageFHeight;
			imageFMemory = bytesPerPixel*imageFPixelcount;
		}
		
		//used for debugging:
		String sString=String.format("CalcDownScale_MemCPU: W:%d H:%d MaxPixels: %d MaxBytes: %d ScaleF:%d", 
			imageWidth, imageHeight, maxPixelCount, maxMemoryByteCount, scaleFactor);
		
		return scaleFactor;
	}

	
	/**
	 * Reads only the header, so no pixels are allocated, and returns the displayed size: with a 90
	 * or 270 degree EXIF rotation, a stored 4000x3000 image is reported as 3000x4000.
	 * BitmapFactory sets outWidth and outHeight to -1 when it cannot decode the file, which
	 * callers reject with their size <= 0 checks. Null comes only from an exception.
	 */
	public static Point getImageSize(String fullPath)
	{
		try
		{
			Point size = new Point(0, 0);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fullPath, options);
		
			int orientation = getExifRotation(fullPath);
			if ((orientation==90) || (orientation==270))
			{
				size.x = options.outHeight;
				size.y = options.outWidth;
			}
			else
			{
				size.x = options.outWidth;
				size.y = options.outHeight;
			}
		
			return size;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	

	/**
	 * Returns null if the asset cannot be opened. The stream is opened twice because the bounds
	 * pass consumes it.
	 */
	public static Bitmap loadAssetBitmap(Context context, String path, int maxWidth, int maxHeight, Bitmap.Config dstConfig)
	{
		InputStream ims;
		
		try
		{
			ims = context.getAssets().open(path);
		}
		catch (java.io.IOException ioe)
		{
			return null;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(ims, null, options);

		try
		{
			if (ims != null) ims.close();
			ims = context.getAssets().open(path);
		}
		catch (java.io.IOException ioe)
		{
			return null;
		}

		// The sample size comes from the bounds pass, and the reopened stream is decoded at that
		// reduced size. The result is null if the asset is not a decodable image.
		options.inSampleSize = calcSampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = dstConfig;
		options.inMutable = true; // EyeDatabase converts its base images to HSV in place
		Bitmap bitmap = BitmapFactory.decodeStream(ims, null, options);
		try
		{
			ims.close();
		}
		catch (java.io.IOException ioe)
		{
		}
		return bitmap;
	}
	

	/**
	 * Uses the same two-pass scheme as loadAssetBitmap, but decodeResource opens the resource
	 * itself on each pass. inScaled is off, so the bitmap is not rescaled for screen density and
	 * inSampleSize is the only size change.
	 */
	public static Bitmap loadResourceBitmap(Resources resources, int resID, int maxWidth, int maxHeight, Bitmap.Config dstConfig)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, resID, options);
		options.inSampleSize = calcSampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
		options.inJustDecodeBounds = false;
		options.inScaled = false;
		options.inPreferredConfig = dstConfig;
		return BitmapFactory.decodeResource(resources, resID, options);
	}
	
	
	/**
	 * Checks a path without keeping any pixels. It returns 1000 when the image is readable, or a
	 * 4000-range code: 4000 for a null or empty path, 4001 when no file exists, 4004 for an
	 * exception while reading the bounds, 4005 for bounds that do not decode, 4003 when the trial
	 * decode gives no bitmap, and 4002 for an exception during that decode.
	 */
	public static int checkImageFile(String sPath)
	{
		if ((sPath == null) || (sPath.length() <= 0))
			return 4000;
			
		if (!new File(sPath).exists())
			return 4001;
			
		Point size=getImageSize(sPath);
		if (null == size)
			return 4004;
		if ((size.x <= 0) || (size.y <= 0))
				return 4005;
			
		try
		{					
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 256 keeps the trial decode tiny while still proving the pixel data
			// can be decoded. The bitmap is then dropped.
			options.inSampleSize = 256;
			options.inJustDecodeBounds = false;
			Bitmap tempBitmap = BitmapFactory.decodeFile(sPath, options);
			if ((tempBitmap == null) || (tempBitmap.getWidth() <= 0) || (tempBitmap.getHeight() <= 0))
			{
				return 4003;
			}
		}
		catch (Exception e)
		{
			return 4002;
		}

		return 1000;
	}
	

	/**
	 * Decodes the whole image when rect is null, otherwise only rect, given in displayed
	 * coordinates. A non-positive pixel or byte limit means no limit and becomes
	 * Integer.MAX_VALUE. Result codes: 1000 on success, the 1000 and 20000 ranges from the
	 * decoders, and 2000 plus error bits for a bad rect.
	 */
	public static ImageSlot decodeImageRect(String path, Rect rect, int maxPixelCount, int maxMemoryByteCount, 
		Boolean bMutable, Bitmap.Config dstconfig)
	{
		if (null == rect)
		{
			return decodeScaled(path, (maxPixelCount<=0)? Integer.MAX_VALUE : maxPixelCount, (maxMemoryByteCount<=0)? Integer.MAX_VALUE : maxMemoryByteCount, 
				bMutable, dstconfig);
		}
		
		//each invalid property of the rect sets its own bit
		int errcode = 0;
		// The bits add up. Rect(10, 10, 5, 20) has width -5, which sets 1 and 2, and left > right,
		// which sets 16, giving result code 2019. A rect with width 0 and a valid height sets only
		// bit 2, giving 2002.
		if (rect.width() < 0) errcode += 1;
		if (rect.width() <= 0) errcode += 2;
		if (rect.height() < 0) errcode += 4;
		if (rect.height() <= 0)	errcode += 8;
		if (rect.left > rect.right) errcode += 16;
		if (rect.top > rect.bottom) errcode += 32;
		if (rect.left < 0) errcode += 64;
		if (rect.top < 0) errcode += 128;
		if (rect.right < 0) errcode += 256;
		if (rect.bottom < 0) errcode += 512;

		if (errcode > 0)
		{
			ImageSlot slot = new ImageSlot();
			slot.bitmap = null;
			slot.resultCode = 2000 + errcode;
			return slot;
		}
		
		return decodeRegionAuto(path, rect, (maxPixelCount<=0)? Integer.MAX_VALUE : maxPixelCount, (maxMemoryByteCount<=0)? Integer.MAX_VALUE : maxMemoryByteCount, 
			bMutable, dstconfig);
	}
	
	
	/**
	 * Full-image path: a missing or unreadable size gives 1001; otherwise the factor from
	 * calcDownScale is passed to decodeSubsampled.
	 */
	private static ImageSlot decodeScaled(String path, int maxPixelCount, int maxMemoryByteCount, 
		Boolean bMutable, Bitmap.Config dstconfig)
	{
		//Get full image dimensions
		Point size = getImageSize(path);
		if ((null==size) || (size.x<=0) || (size.y<=0))
		{
			ImageSlot slot = new ImageSlot();
			slot.bitmap = null;
			slot.resultCode = 1001;
			return slot;
		}
		
		int scale = calcDownScale(size.x, size.y, maxPixelCount, maxMemoryByteCount, dstconfig);
		if (scale <= 0) scale = 1;
		
		return decodeSubsampled(path, scale, bMutable, dstconfig);
	}
	

	/**
	 * Decodes the whole file at the given sample size, then applies the EXIF rotation, converts to
	 * dstconfig and makes the bitmap mutable when asked, each step replacing the previous bitmap.
	 * Codes: 1021 for out of memory and 1020 for other exceptions in the first decode, 1002 for no
	 * bitmap, 1004 for no bitmap on the retry, 1005 when rotation fails, 1003 when conversion
	 * fails, 1008 when the mutable copy fails, and 1007 for an exception in the later steps.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static ImageSlot decodeSubsampled(String path, int subSamplingScale, 
		Boolean bMutable, Bitmap.Config dstconfig)
	{
		ImageSlot slot = new ImageSlot();
		slot.bitmap = null;
		slot.resultCode = 1000;

		try
		{			
			if (subSamplingScale <= 0) subSamplingScale = 1;

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = dstconfig;
			options.inSampleSize = subSamplingScale;
			options.inJustDecodeBounds = false; //load pixels
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) options.inMutable = bMutable; //Honeycomb only
		
			Bitmap subSampledBitmap = null;
			try
			{
				subSampledBitmap = BitmapFactory.decodeFile(path, options);
			}
			catch(OutOfMemoryError e)
			{
				slot.bitmap = null;
				slot.resultCode = 1021;
				return slot;
			}
			catch (Exception e)
			{
				slot.bitmap = null;
				slot.resultCode = 1020;
				return slot;
			}
			if (null==subSampledBitmap)
			{
				slot.bitmap = null;
				slot.resultCode = 1002;
				return slot;
			}
			
			int MAX_TEXTURE_DIMENSION=2047;
			// When a side still exceeds 2047, the bitmap is recycled before the retry so that both
			// are not held at once. The file is then decoded one more time at double the sample
			// size.
			if ((subSampledBitmap.getWidth() > MAX_TEXTURE_DIMENSION) || (subSampledBitmap.getHeight() > MAX_TEXTURE_DIMENSION))
			{
				//recompute scale
				subSampledBitmap.recycle();
				System.gc();
				subSamplingScale *= 2;
				options.inSampleSize = subSamplingScale;
				subSampledBitmap = BitmapFactory.decodeFile(path, options);
				if (null == subSampledBitmap)
				{
					slot.bitmap = null;
					slot.resultCode = 1004;
					return slot;
				}
			}
			
			// Rotation happens after decoding because BitmapFactory does not apply EXIF
			// orientation. rotateBitmap recycles the unrotated bitmap when it returns a new one.
			int orientation = getExifRotation(path);
			if (orientation>0)
			{
				Bitmap sourceImageBitmap=subSampledBitmap; //can be recycled 
				subSampledBitmap = rotateBitmap(sourceImageBitmap, orientation);
				if (null==subSampledBitmap)
				{
					slot.bitmap = null;
					slot.resultCode = 1005;
					return slot;
				}
			}
			
			// copyBitmap recycles the old bitmap on success and returns it unchanged if the copy
			// fails.
			if (!isConfigMatch(subSampledBitmap, dstconfig))
			{
				subSampledBitmap = copyBitmap(subSampledBitmap, dstconfig, bMutable);
				if (null == subSampledBitmap)
				{
					slot.bitmap = null;
					slot.resultCode = 1003;
					return slot;
				}
			}
			// inMutable is only set from Honeycomb on, and a rotated bitmap is created immutable,
			// so mutability is checked on the final bitmap.
			if (bMutable && !subSampledBitmap.isMutable())
			{
				Bitmap ret = makeMutableCopy(subSampledBitmap);
				if (null==ret)
				{
					slot.bitmap = null;
					slot.resultCode = 1008;
					return slot;
				}
				else
				{
					slot.bitmap = ret;
					slot.resultCode = 1000;
					return slot;
				}
			}
		
			slot.bitmap = subSampledBitmap;
			slot.resultCode = 1000;
			return slot;
		}
		catch (Exception e)	
		{
			slot.bitmap = null;
			slot.resultCode = 1007;
			return slot;
		}
	}
	

	
	/**
	 * Probes by class name so the code runs on platform versions that lack BitmapRegionDecoder.
	 * The result is not cached, so each call repeats the lookup.
	 */
	private static boolean hasRegionDecoder()
	{
		boolean result;
		try
		{
			Class.forName("android.graphics.BitmapRegionDecoder");
			result=true;
		}
		catch(ClassNotFoundException e)
		{
			result=false;
		}
		return result;
	}
	

	/**
	 * Picks the sample size, then leaves the decoding to decodeRegion. With the region decoder
	 * only the rect's pixels are decoded, so the limits are checked against the rect in stored
	 * coordinates. Without it the whole image is decoded before cropping, so the full size is
	 * checked. Example: a 1000x800 rect with maxPixelCount 300,000 has 800,000 pixels and halves
	 * once to 500x400 = 200,000, giving scale 2.
	 */
	private static ImageSlot decodeRegionAuto(String path, Rect rect, int maxPixelCount, int maxMemoryByteCount, 
		boolean bMutable, Bitmap.Config dstconfig)
	{
		ImageSlot slot = new ImageSlot();
		slot.bitmap = null;
		slot.resultCode = 1000;
		
		Point size = getImageSize(path); //account for rotation
		if ((null==size) || (size.x<=0) || (size.y<=0))
		{
			slot.bitmap = null;
			slot.resultCode = 1009;
			return slot;
		}
		
		int width = size.x;
		int height = size.y;

		//Determine scale
		int scale=0;
		boolean bUseRegionDecoder=hasRegionDecoder();
		if (true==bUseRegionDecoder)
		{
			int orientation = getExifRotation(path);
			Rect buddyRect;
			if (orientation > 0)
			{
				// width and height are the displayed size, which is what rotateRect expects as w
				// and h.
				buddyRect = rotateRect(rect, orientation, width, height); 
			}
			else
			{
				buddyRect = rect;
			}
			scale = calcDownScale(buddyRect.width(), buddyRect.height(), maxPixelCount, maxMemoryByteCount, dstconfig);
		}
		else
		{
			scale = calcDownScale(width, height, maxPixelCount, maxMemoryByteCount, dstconfig);
		}
	
		return decodeRegion(path, rect, scale, bMutable, dstconfig);
	}
	
	
	/**
	 * Tries BitmapRegionDecoder on the rect mapped to stored pixels, then rotates the result to
	 * displayed orientation. If that decoder is missing or yields nothing, the whole image is
	 * decoded subsampled and then cropped. Codes: 1009 when there is no size, 1010 when neither
	 * path gives a region, 1012 when conversion fails, 1011 when the mutable copy fails, and 20000
	 * plus the decodeSubsampled code when the fallback decode fails, so 1002 becomes 21002.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static ImageSlot decodeRegion(String path, Rect rect, int subSamplingScale, 
		boolean bMutable, Bitmap.Config dstconfig)
	{
		ImageSlot slot = new ImageSlot();
		slot.bitmap = null;
		slot.resultCode = 1000;
		
		Point size = getImageSize(path); //account for rotation
		if ((null==size) || (size.x<=0) || (size.y<=0))
		{
			slot.bitmap = null;
			slot.resultCode = 1009;
			return slot;
		}	
		int width = size.x;
		int height = size.y;
		
		boolean bUseRegionDecoder=hasRegionDecoder();

		boolean bRegionMethodError=false;
		Bitmap region=null;
		if (true == bUseRegionDecoder)
		{
			BitmapRegionDecoder decoder=null;

			try
			{
				decoder = BitmapRegionDecoder.newInstance(path, false);
			}
			catch (IOException e)
			{
				decoder=null;
			}

			if (null == decoder)
			{
					bRegionMethodError=true;
			}
			else
			{
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = dstconfig;
					options.inSampleSize = subSamplingScale;
					options.inJustDecodeBounds = false; //load pixels
					if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) options.inMutable = bMutable; //Honeycomb only
				
					//apply orientation
					int orientation = getExifRotation(path);

					try
					{
						region = decoder.decodeRegion(orientation > 0 ? rotateRect(rect, orientation, width, height) : rect, options);
					}
					catch (IllegalArgumentException e)
					{
						region = null; // the rect lies outside the image
					}
					// The decoder is recycled right after its single decode. rotateBitmap returns
					// null for a null region, which leads into the fallback.
					decoder.recycle();
					if (orientation > 0) region = rotateBitmap(region, orientation);
							
					if (null==region)
					{
						bRegionMethodError=true;
					}
			}
			
			if (true == bRegionMethodError) bUseRegionDecoder=false; //try second options
		}
						
	
		// decodeSubsampled already applies the EXIF rotation, so rect in displayed coordinates can
		// be scaled straight onto its result. That result is decoded immutable because only the
		// crop is kept.
		if ((false==bUseRegionDecoder) || (null==region))
		{
			ImageSlot bufferbox = decodeSubsampled(path, subSamplingScale, false, dstconfig);
			if ((bufferbox.bitmap == null) || (bufferbox.resultCode != 1000))
			{
				bufferbox.resultCode += 20000;
				return bufferbox;
			}

			int subimagew=bufferbox.bitmap.getWidth();
			int subimageh=bufferbox.bitmap.getHeight();
			
			// The displayed width divided by the decoded width gives the shrink factor for both
			// axes. Example: 4000 displayed and 1000 decoded gives 4, so rect (400, 200, 1200,
			// 1000) becomes x 100, y 50, width 200, height 200. The minimum of 1 keeps very small
			// rects from shrinking to nothing.
			float vertscale = ((float)(size.x))/((float)(subimagew));

			int sampleboxx = (int)(rect.left/vertscale);
			int sampleboxy = (int)(rect.top/vertscale);
			int sampleboxw = Math.max(1, (int)(rect.right/vertscale)-sampleboxx);
			int sampleboxh = Math.max(1, (int)(rect.bottom/vertscale)-sampleboxy);		
			
			// The size is clipped to the bitmap so createBitmap does not throw; a rect that lies
			// outside the image gives no region.
			if ((sampleboxx + sampleboxw) > subimagew) sampleboxw = subimagew - sampleboxx;
			if ((sampleboxy + sampleboxh) > subimageh) sampleboxh = subimageh - sampleboxy;
			
			if ((sampleboxw > 0) && (sampleboxh > 0))
				region = Bitmap.createBitmap(bufferbox.bitmap, sampleboxx, sampleboxy, sampleboxw, sampleboxh);
			if (null != bufferbox.bitmap)
			{
				bufferbox.bitmap.recycle();
				bufferbox.bitmap = null;
			}
		}
		
		if (null==region)
		{
			slot.bitmap = null;
			slot.resultCode = 1010;
			return slot;
		}
		
		// This is the same tail as in decodeSubsampled: convert to dstconfig, then force
		// mutability when bMutable is set, each step recycling the bitmap it replaces.
		if (!isConfigMatch(region, dstconfig))
		{
			region = copyBitmap(region, dstconfig, bMutable);
			if (null == region)
			{
				slot.bitmap = null;
				slot.resultCode = 1012;
				return slot;
			}
		}
		if (bMutable && !region.isMutable())
		{
			region = makeMutableCopy(region);
			if (null==region)
			{
				slot.bitmap = null;
				slot.resultCode = 1011;
				return slot;
			}
		}

		slot.bitmap = region;
		slot.resultCode = 1000;
		return slot;
	}

	
	/**
	 * Maps a rect from displayed coordinates back to stored-image coordinates for the given
	 * rotation. w and h are the displayed size. The rect is normalised and clipped to the image on
	 * a copy, so the caller's rect stays as it was.
	 */
	private static Rect rotateRect(Rect rect, int orientation, int w, int h)
	{
		rect = new Rect(rect);
		//normalize and clip the source rect
		int t;
		if (rect.right<rect.left) { t=rect.left; rect.left=rect.right; rect.right=t; }
		if (rect.bottom<rect.top) { t=rect.bottom; rect.bottom=rect.top; rect.top=t; } 
		if (rect.left<0) rect.left=0;
		if (rect.top<0) rect.top=0;
		if (rect.bottom>h) rect.bottom=h;
		if (rect.right>w) rect.right=w;
		Rect newrect = new Rect(rect);
		//rotate rect
		if (orientation == 90) newrect = new Rect(rect.top, w - rect.right, rect.bottom , w - rect.left);
		if (orientation == 270) newrect = new Rect(h - rect.bottom, rect.left, h - rect.top, rect.right);
		if (orientation == 180) newrect = new Rect(w - rect.right,  h - rect.bottom, w - rect.left, h - rect.top);
		return newrect;
	}

	
		
	/**
	 * Turns the EXIF orientation tag into degrees. A null path, an unreadable file and every tag
	 * not listed give 0, and the transposed and flipped tags are reduced to the listed angles.
	 */
	private static int getExifRotation(String imagePath)
	{
		if (null == imagePath) return 0;
		ExifInterface exif;
		
		try {
			exif = new ExifInterface(imagePath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation)
			{
				case ExifInterface.ORIENTATION_ROTATE_90: return 90;
				case ExifInterface.ORIENTATION_ROTATE_180: return 180;
				case ExifInterface.ORIENTATION_ROTATE_270: return 270;
				case ExifInterface.ORIENTATION_TRANSPOSE: return 90; //upper left to the lower-rigt
				case ExifInterface.ORIENTATION_TRANSVERSE: return 270; //upper right to lower left
				case ExifInterface.ORIENTATION_FLIP_VERTICAL: return 180; //top-left to bottom-left and top-right to bottom-right 
				case ExifInterface.ORIENTATION_NORMAL:  
				case ExifInterface.ORIENTATION_UNDEFINED:
				default: return 0;
			}
		}
		catch (java.io.IOException ioe)
		{
			return 0;
		}
	}
	
	
	/**
	 * Returns source itself for an orientation <= 0. Otherwise it returns a rotated, filtered copy
	 * and recycles source when that copy is a different object, so the caller must use only the
	 * returned bitmap. Null in gives null out.
	 */
	@SuppressLint("NewApi")
	private static Bitmap rotateBitmap(Bitmap source, int orientation)
	{
		Bitmap ret=null;
		
		if (null==source) return null;
		
		if (orientation > 0) 
		{
			// setHasAlpha needs API 12 (HONEYCOMB_MR1), hence the version check.
			if ((source.getConfig() == Bitmap.Config.ARGB_8888) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1))
			{
				source.setHasAlpha(true);
			}
			
			Matrix matrix = new Matrix();
			matrix.postRotate((float)orientation);
			ret = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
			if (ret != source) source.recycle();
		}
		else ret=source;
		
		return ret;
	}

	
	/**
	 * A null bitmap never matches, which sends it on to copyBitmap, and copyBitmap returns null
	 * for it.
	 */
	private static boolean isConfigMatch(Bitmap bitmap, Bitmap.Config config)
	{
		if (null == bitmap) return false;
		return (bitmap.getConfig()==config);
	}

	
	/**
	 * Ownership moves to the returned bitmap. On success the original is recycled; if the copy
	 * fails, the original comes back unrecycled. So null is returned only for null input.
	 */
	private static Bitmap copyBitmap(Bitmap bitmap, Bitmap.Config config, boolean mutable)
	{
		if (null==bitmap) return null;
		
		Bitmap temp = bitmap.copy(config, mutable);
		if (null==temp) //copy not succeeded
		{
			return bitmap;
		}
		else
		{
			bitmap.recycle();
			return temp;
		}
	}
	

	/**
	 * Makes a mutable copy while holding only one full-size pixel buffer in memory. The pixels go
	 * into a memory-mapped temp file of getRowBytes() times height bytes, the source is recycled,
	 * and a new bitmap of the same config is filled from the file. On success the input has been
	 * recycled, so callers use only the return value.
	 */
	private static Bitmap makeMutableCopy(Bitmap bmimmutable)
	{//can modify the original
		Bitmap.Config config = bmimmutable.getConfig();
		FileChannel channel = null;
		MappedByteBuffer buffer;
		RandomAccessFile tempFile = null;
		File fTempFile = null;
		
		Bitmap mutableBitmap = null;
		
		try
		{
			// A new file in the app's own temp dir, so no other app reads the pixels and no other
			// call shares it.
			fTempFile=File.createTempFile("vatemp2", ".tmp");
			tempFile = new RandomAccessFile (fTempFile, "rw");
		
			int w=bmimmutable.getWidth();
			int h=bmimmutable.getHeight() ;
		
			channel = tempFile.getChannel();
			buffer = channel.map (FileChannel.MapMode.READ_WRITE, 0, bmimmutable.getRowBytes()*h);
		
			bmimmutable.copyPixelsToBuffer(buffer);
			bmimmutable.recycle();
			System.gc();
			mutableBitmap = Bitmap.createBitmap(w, h, config);
			if (mutableBitmap==null)			
			{
				return null;
			}
			else
			{
				// copyPixelsToBuffer moved the buffer position forward, so it is rewound before
				// the pixels are read back.
				buffer.position(0);
			}
		
			mutableBitmap.copyPixelsFromBuffer(buffer);
		}
		catch (Exception e)
		{
			//fall back to an in-memory copy of the newest bitmap
			Bitmap source = (mutableBitmap != null) ? mutableBitmap : bmimmutable;
			try
			{
				mutableBitmap = source.copy(config, true);
			}
			catch (Exception f)
			{
				return null;
			}
		}
		finally
		{
			// The temp file is closed and deleted on every path, the success path included.
			try
			{
				if (channel != null) channel.close();
				if (tempFile != null) tempFile.close();
			}
			catch (IOException e)
			{
			}
			if (fTempFile != null) fTempFile.delete();
		}

		return mutableBitmap;
	}
	
	
}

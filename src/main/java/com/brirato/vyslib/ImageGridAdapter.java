/*
 * Grid adapter for a list of asset images. The constructor loads every file at once through
 * BitmapUtil.loadAssetBitmap, with each side capped at 200 pixels, and getView shows the bitmap at
 * that position. The cell size comes from the given view size through AndroidUtils.dpToPx. Views
 * are reused through convertView.
 */
package com.brirato.vyslib;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public final class ImageGridAdapter extends BaseAdapter {

	private Context context;
	ImageView.ScaleType scaleType;
	private Bitmap[] bitmaps;
	private Bitmap[] overlays;
	int cellWidth;
	int cellHeight;
	int bitmapWidth;
	int bitmapHeight;

	public ImageGridAdapter(Context _context, String[] _filenames, int _viewWidth, int _viewHeight,
			ImageView.ScaleType _scaletype) {
		context = _context;
		scaleType = _scaletype;
		cellWidth = (int) AndroidUtils.dpToPx(_viewWidth, context.getResources());
		cellHeight = (int) AndroidUtils.dpToPx(_viewHeight, context.getResources());
		bitmapWidth = cellWidth;
		bitmapHeight = cellHeight;
		// The cap limits memory while the cell keeps its full size. A 300 by 150 cell loads a
		// bitmap at 200 by 150.
		if (bitmapWidth > 200) bitmapWidth = 200;
		if (bitmapHeight > 200) bitmapHeight = 200;
		// Null or empty filenames leave bitmaps null, which getCount reports as zero cells.
		if (_filenames != null && _filenames.length > 0) {
			int icount = _filenames.length;
			bitmaps = new Bitmap[icount];
			for (int i = 0; i < icount; i++) {
				// Bitmaps use RGB_565, which has no alpha channel and takes two bytes per pixel.
				bitmaps[i] = BitmapUtil.loadAssetBitmap(context, _filenames[i],
						bitmapWidth, bitmapHeight,
						Bitmap.Config.RGB_565);
			}
		}
	} /* ctor */

	@Override public int getCount() {
		if (bitmaps == null) return 0;
		return bitmaps.length;
	}

	@Override public Object getItem(int position) { return null; }

	@Override public long getItemId(int position) { return 0; }

	@Override
	public View getView(int i, View convertView, ViewGroup parent) {

		OverlayImageView iv;
		if (convertView == null) {
			// Padding, layout size and scale type are set only on a new view. Recycled views keep
			// them.
			int padding = (int) AndroidUtils.dpToPx(2, context.getResources());
			iv = new OverlayImageView(context);
			iv.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));
			iv.setScaleType(scaleType);
			iv.setPadding(padding, padding, padding, padding);
		} else {
			iv = (OverlayImageView)convertView;
		}			
		iv.setImageBitmap(bitmaps[i]);	
		// The bounds check allows overlays to be shorter than bitmaps. Positions past its end keep
		// whatever overlay the reused view already had.
		if (overlays != null && i < overlays.length)
			iv.setOverlay(overlays[i]);
	    return iv;
	}

} /* ImageGridAdapter */

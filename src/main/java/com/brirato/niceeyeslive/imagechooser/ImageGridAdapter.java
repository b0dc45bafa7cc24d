/*
 * Supplies the cells for one tab of the image chooser. The constructor loads every variant of that
 * tab from a new EyeDatabase at once, so the count is fixed and getView only looks up arrays.
 * Variants of kind NATURAL are shown as a solid tint colour, and all others as their thumbnail
 * bitmap. Views are reused through convertView, so each call resets the state that a different
 * cell may have left.
 */
package com.brirato.niceeyeslive.imagechooser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brirato.niceeyeslive.EyeDatabase;
import com.brirato.vyslib.AndroidUtils;
import com.brirato.vyslib.OverlayImageView;
import com.brirato.vyslib.HsvTint;

public final class ImageGridAdapter extends BaseAdapter {

	private final String tag = "AdapterEyeImageGrid";
	private Context context;
	private Bitmap[] thumbnails;
	private HsvTint[] backgrounds;
	int cellWidth;
	int cellHeight;
	int bitmapWidth;
	int bitmapHeight;
	ImageView.ScaleType scaleType;

	ImageGridAdapter(Context _context, int tab, int _viewWidth, int _viewHeight,
			ImageView.ScaleType _scaletype) {
		context = _context;
		scaleType = _scaletype;
		cellWidth = (int) AndroidUtils.dpToPx(_viewWidth, context.getResources());
		cellHeight = (int) AndroidUtils.dpToPx(_viewHeight, context.getResources());
		bitmapWidth = cellWidth;
		bitmapHeight = cellHeight;
		// Loaded bitmaps are capped at 100 pixels per side while the cell keeps its full size. A
		// 150-pixel cell loads a 100-pixel bitmap, and an 80-pixel cell loads an 80-pixel one.
		if (bitmapWidth > 100) bitmapWidth = 100;
		if (bitmapHeight > 100) bitmapHeight = 100;
		EyeDatabase ed = new EyeDatabase();
		// The tab must be a valid index into ed.variants. A tab with no variants gives zero-length
		// arrays and an empty grid.
		int icount = ed.variants.get(tab).size();
		thumbnails = new Bitmap[icount];
		backgrounds = new HsvTint[icount];
		// thumbnails and backgrounds are filled in step, so index i refers to the same variant in
		// both arrays.
		for (int i = 0; i < icount; i++) {
			thumbnails[i] = ed.loadVariant(context, tab, i, bitmapWidth, bitmapHeight, 1,
					Bitmap.Config.RGB_565).bitmap;
			// natural variants are shown as their first tint colour instead of a thumbnail
			backgrounds[i] = ed.variants.get(tab).get(i).kind != EyeDatabase.ResultKind.NATURAL
					? null
					: ed.variants.get(tab).get(i).tints[0];
		}
	} /* ctor */

	@Override
	public int getCount() {
		if (thumbnails == null)
			return 0;
		return thumbnails.length;
	}

	@Override
	public Object getItem(int position) {
		// Cells are identified only by their position, which the click listener receives directly,
		// so no item object or id is supplied.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		OverlayImageView iv;
		if (convertView == null) {
			// The 2-pixel-unit padding, the layout size and the scale type are set only on a new
			// view. A recycled view already carries them.
			int padding = (int) AndroidUtils.dpToPx(2, context.getResources());
			iv = new OverlayImageView(context);
			iv.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));
			iv.setScaleType(scaleType);
			iv.setPadding(padding, padding, padding, padding);
		} else {
			iv = (OverlayImageView) convertView;
		}
		// Tinted cells must clear the image and plain cells must reset the background, because a
		// recycled view may still carry the other kind. A plain cell with no thumbnail is left
		// empty.
		if (backgrounds[i] != null) {
			iv.setBackgroundColor(backgrounds[i].toColor());
			iv.setImageBitmap(null);
		} else {
			iv.setBackgroundColor(Color.TRANSPARENT);
			iv.setImageBitmap(thumbnails[i]);
		}
		// The overlay is set to null on every cell, recycled ones included.
		iv.setOverlay(null);
		return iv;
	}

} /* ImageGridAdapter */

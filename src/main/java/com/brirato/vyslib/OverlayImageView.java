/*
 * An ImageView that draws an extra bitmap over its normal content, in the bottom-right corner.
 */
package com.brirato.vyslib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

public final class OverlayImageView extends ImageView {
	Bitmap overlay = null;
	private Paint overlayPaint = new Paint();


	public OverlayImageView(Context context) {

		super(context);

	}


	/**
	 * Only stores the bitmap; it appears on the next onDraw.
	 */
	public final void setOverlay(Bitmap bitmap) {

		overlay = bitmap;

	}


	@Override
	protected final void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		if (overlay != null) {

			int w = overlay.getWidth();
			int h = overlay.getHeight();

			int margin = (int)AndroidUtils.dpToPx(5.0f, getResources());

			// Keeps a 5 dp gap from the right and bottom edges; an overlay larger than the canvas
			// is pinned to the left or top edge instead.
			int x = canvas.getWidth() - w - margin;
			int y = canvas.getHeight() - h - margin;

			if (x < 0) {

				x = 0;

			}

			if (y < 0) {

				y = 0;

			}

			canvas.drawBitmap(overlay, x, y, overlayPaint);

		}

	}


}

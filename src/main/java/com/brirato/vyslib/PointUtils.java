/*
 * Scales points and maps a point given relative to a rectangle into coordinates relative to an
 * overall size.
 */
package com.brirato.vyslib;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

public final class PointUtils {


	public static PointF scalePoint(PointF p, int factorX, int factorY) {

		return new PointF(p.x * factorX,
				p.y * factorY);

	}


	public static PointF mapPointToRect(PointF p, Rect r, Point size) {

		PointF result = new PointF();

		// Example: x 0.5, rect left 100 and width 200, size 400 gives (100 + 100) / 400 = 0.5.
		result.x = ((p.x * r.width() + r.left) / size.x);
		result.y = ((p.y * r.height() + r.top) / size.y);

		return result;

	}


}

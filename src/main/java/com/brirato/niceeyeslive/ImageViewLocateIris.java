/*
 * Shows a bitmap fitted and centred in the view and lets the user place an iris as a centre point
 * plus an edge point that sets the radius. Both points are stored as fractions of the image size.
 * Touches are mapped to image pixels through the inverse of the ImageView image matrix, and the
 * points are mapped back to view pixels for drawing. ACTION_DOWN picks the nearer point within a
 * radius, and ACTION_MOVE shifts it by the finger's movement. Dragging the centre carries the edge
 * along, and onDraw sizes the ring by the horizontal view distance between the two points.
 */
package com.brirato.niceeyeslive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.brirato.vyslib.AndroidUtils;

public class ImageViewLocateIris extends ImageView implements View.OnTouchListener {

	private int imageWidth, imageHeight;
	private Matrix imageMatrix = null;
	private Matrix inverseMatrix = null;
	
	private Paint irisPaint; 
	private Paint ringPaint; 
	private Paint highlightPaint;
	private Paint whiteStrokePaint;
	private Paint innerShadowPaint;
	private Paint outerShadowPaint;
	private Bitmap bitmap = null;
	
	/**
	 * Fractions of image width and height; the edge point sets the ring radius only through its
	 * horizontal offset from the centre.
	 */
	PointF irisCenter = null, irisEdge = null;

	private float lastTouchX, lastTouchY;
	/**
	 * At most one is set after ACTION_DOWN, since isNearPoint clears both when it finds a nearer
	 * point.
	 */
	private boolean irisCenterDragged = false, irisEdgeDragged = false;
	/**
	 * Reset before the two isNearPoint calls of each ACTION_DOWN.
	 */
	private double closestTouchDistance = Double.MAX_VALUE;

	public ImageViewLocateIris(Context context) {
		super(context);
		initView();
	}

	public ImageViewLocateIris(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		bitmap = null;
		irisCenter = new PointF(0.5f, 0.5f); // normalised
		irisEdge = new PointF(0.66f, 0.5f); // normalised
		// FIT_CENTER gives a uniform scale, which the touch radius scaling in onTouchEvent
		// assumes.
		this.setScaleType(ScaleType.FIT_CENTER);  
	}

	public final boolean setImage(Bitmap bitmap) {
		imageMatrix = null;
		inverseMatrix = null;
		this.bitmap = bitmap;
		if (this.bitmap != null) {
			imageWidth = this.bitmap.getWidth();
			imageHeight = this.bitmap.getHeight();
			super.setImageBitmap(this.bitmap);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Turn normalised coordinates into image pixel coordinates
	 **/
	private static PointF scalePoint(PointF normalisedPoint, int imageWidth, int imageHeight) {
		PointF r = new PointF();
		r.x = normalisedPoint.x * imageWidth;
		r.y = normalisedPoint.y * imageHeight;
		return r;
	}

	/**
	 * Turn image pixel coordinates into normalised coordinates
	 **/
	private static PointF unscalePoint(PointF pixelPoint, int imageWidth, int imageHeight) {
		PointF r = new PointF();
		r.x = pixelPoint.x / imageWidth;
		r.y = pixelPoint.y / imageHeight;
		return r;
	}

	/**
	 * Turn image coordinate system in view coordinate system using the image matrix
	 **/
	private PointF imageToView(PointF imagePoint) {
		float pts[] = new float[2];
		pts[0] = imagePoint.x;
		pts[1] = imagePoint.y;
		imageMatrix = this.getImageMatrix();
		imageMatrix.mapPoints(pts);
		return new PointF(pts[0], pts[1]);
	}

	/**
	 * Turn view coordinate system in image coordinate system using the image matrix
	 **/
	private PointF viewToImage(float x, float y) {
		imageMatrix = this.getImageMatrix();
		inverseMatrix = new Matrix();
		imageMatrix.invert(inverseMatrix);
		float pts[] = new float[2];
		pts[0] = x;
		pts[1] = y;
		inverseMatrix.mapPoints(pts);
		return new PointF(pts[0], pts[1]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a bitmap the gesture is consumed but ignored.
		if (bitmap == null) {
			return true;
		}
		float x = event.getX();
		float y = event.getY();
		PointF p; // image coordinate
		float distanceThresholdDp = 36; // convert dp to device-dependent pixels
		float distanceThreshold;
		PointF eye1, eye2;
		
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			// Remember where the motion event started
			p = viewToImage(x, y);
			lastTouchX = p.x;
			lastTouchY = p.y;
			
			StringBuilder sb = new StringBuilder();
			sb.append("Click: ");
			sb.append(x).append(",").append(y);
			sb.append("Click: ");
			sb.append(p.x).append(",").append(p.y);

			clearDragFlags();
			// The radius is multiplied by image pixels per view pixel along the axis that fills
			// the view; a 1080x1920 view with a 3000x4000 image gives 1080/1920*4000 = 2250 <
			// 3000, so the factor is 3000/1080, about 2.78.
			distanceThreshold = AndroidUtils.dpToPx(distanceThresholdDp, getResources());
			if (imageWidth > 0 && imageHeight > 0) {
				float wv = this.getWidth();
				float hv = this.getHeight();
				if (wv > 0 && hv > 0) {
					// consider threshold calculated from screen (device-independent pixel)
					if (wv / hv * imageHeight < imageWidth) {
						distanceThreshold *= ((float) imageWidth / wv);
					} else {
						distanceThreshold *= ((float) imageHeight / hv);
					}
				}
			}
			
			// define which point is controlled (closer to touch position)
			closestTouchDistance = Double.MAX_VALUE;
			eye1 = scalePoint(irisCenter, imageWidth, imageHeight);
			eye2 = scalePoint(irisEdge, imageWidth, imageHeight);

			// Both checks share closestTouchDistance, so a nearer edge point clears the centre's
			// flag; on an exact tie the centre keeps the drag.
			if (this.isNearPoint(lastTouchX, lastTouchY, eye1.x, eye1.y, distanceThreshold)) {
				irisCenterDragged = true;
			}
			if (this.isNearPoint(lastTouchX, lastTouchY, eye2.x, eye2.y, distanceThreshold)) {
				irisEdgeDragged = true;
			}
			
			invalidate();
			break;
			
		// Lifting the finger ends the drag.
		case MotionEvent.ACTION_UP:
			clearDragFlags();
			invalidate();
			break;
			
		case MotionEvent.ACTION_MOVE:
			if (irisCenterDragged || irisEdgeDragged) {
				// Uses the step since the last event, so the offset between finger and point set
				// at ACTION_DOWN is kept.
				p = viewToImage(x, y);
				
				// Calculate the distance moved in image coordinates
				float dx = p.x - lastTouchX;
				float dy = p.y - lastTouchY;
				lastTouchX = p.x;
				lastTouchY = p.y;
				
				if (irisCenterDragged) {
					eye1 = scalePoint(irisCenter, imageWidth, imageHeight);
					// Kept to measure how far the centre really moved after clamping.
					PointF originalEye1 = new PointF(eye1.x, eye1.y);
					eye1.x += dx;
					eye1.y += dy;
					// Clamped to [1, size-2] image pixels, as in the edge branch below.
					if (eye1.x < 1) {
						eye1.x = 1;
					}
					if (eye1.x >= imageWidth - 1) {
						eye1.x = imageWidth - 2;
					}
					if (eye1.y < 1) {
						eye1.y = 1;
					}
					if (eye1.y >= imageHeight - 1) {
						eye1.y = imageHeight - 2;
					}
					// The edge moves by the centre's clamped step, so the radius is unchanged even
					// when the centre stops at the border; the edge itself is not clamped in this
					// branch.
					float dx1 = eye1.x - originalEye1.x;
					float dy1 = eye1.y - originalEye1.y;
					eye2 = scalePoint(irisEdge, imageWidth, imageHeight);
					eye2.x += dx1;
					eye2.y += dy1;
					irisEdge = unscalePoint(eye2, imageWidth, imageHeight);
					irisCenter = unscalePoint(eye1, imageWidth, imageHeight);
				}
				if (irisEdgeDragged) {
					eye2 = scalePoint(irisEdge, imageWidth, imageHeight);
					// Only the horizontal step is applied, because the ring radius comes from the
					// horizontal offset alone; the vertical clamp below still acts on the edge's
					// existing y.
					eye2.x += dx;
					if (eye2.x < 1) {
						eye2.x = 1;
					}
					if (eye2.x >= imageWidth - 1) {
						eye2.x = imageWidth - 2;
					}
					if (eye2.y < 1) {
						eye2.y = 1;
					}
					if (eye2.y >= imageHeight - 1) {
						eye2.y = imageHeight - 2;
					}
					irisEdge = unscalePoint(eye2, imageWidth, imageHeight);
				}
			}
			invalidate();
			break;
		}
		return true;
	}
	
	private void clearDragFlags() {
		irisCenterDragged = false;
		irisEdgeDragged = false;
	}
	
	/**
	 * Tests a square of side 2*threshold, then the true distance. It returns true only when the
	 * point is nearer than any earlier match in this ACTION_DOWN, and clears both flags so only
	 * the caller's flag ends up set.
	 */
	private boolean isNearPoint(float x, float y, float xp, float yp, float distanceThreshold) {
		PointF p = new PointF(xp, yp);
		if (x > p.x - distanceThreshold
			&& x < p.x + distanceThreshold
			&& y > p.y - distanceThreshold
			&& y < p.y + distanceThreshold) {
			float dx = x - p.x;
			float dy = y - p.y;
			double d = Math.sqrt(dx * dx + dy * dy);
			if (d < closestTouchDistance) {
				closestTouchDistance = d;
				clearDragFlags();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		// Passes the event to ImageView's own touch handling, bypassing the override above.
		return super.onTouchEvent(e);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Paints are created on the first draw and reused for later frames.
		if (irisPaint == null) {
			irisPaint = new Paint();
			irisPaint.setStyle(Paint.Style.FILL);
			irisPaint.setColor(getResources().getColor(R.color.primary));
		}
		if (ringPaint == null) {
			ringPaint = new Paint();
			ringPaint.setStrokeWidth(AndroidUtils.dpToPx(3, getResources())); // device-independent pixels
			ringPaint.setStyle(Paint.Style.STROKE);
			ringPaint.setColor(getResources().getColor(R.color.primary));
		}
		if (highlightPaint == null) {
			highlightPaint = new Paint();
			highlightPaint.setStyle(Paint.Style.FILL);
			highlightPaint.setARGB(255, 255, 255, 255);
		}
		if (whiteStrokePaint == null) {
			whiteStrokePaint = new Paint();
			whiteStrokePaint.setStrokeWidth(AndroidUtils.dpToPx(1, getResources())); // device-independent pixels
			whiteStrokePaint.setStyle(Paint.Style.STROKE);
			whiteStrokePaint.setARGB(255, 255, 255, 255);
		}
		if (outerShadowPaint == null) {
			outerShadowPaint = new Paint();
			outerShadowPaint.setStrokeWidth(AndroidUtils.dpToPx(6, getResources())); // device-independent pixels
			outerShadowPaint.setStyle(Paint.Style.STROKE);
			outerShadowPaint.setARGB(255, 50, 50, 50);
		}
		if (innerShadowPaint == null) {
			innerShadowPaint = new Paint();
			innerShadowPaint.setStrokeWidth(AndroidUtils.dpToPx(2, getResources())); // device-independent pixels
			innerShadowPaint.setStyle(Paint.Style.STROKE);
			innerShadowPaint.setARGB(255, 50, 50, 50);
		}

		if (bitmap != null) {
			PointF pe1 = scalePoint(irisCenter, imageWidth, imageHeight);
			PointF pe2 = scalePoint(irisEdge, imageWidth, imageHeight);
			
			PointF pe1v = imageToView(pe1);
			PointF pe2v = imageToView(pe2);
			
			// Radius in view pixels from the horizontal distance only; with the centre at x=400
			// and the edge at x=460, the ring radius is 60 whatever their vertical positions.
			Float ringRadius = Math.abs(pe2v.x - pe1v.x);
			
			canvas.drawCircle(pe1v.x, pe1v.y, ringRadius, ringPaint);
			// The 1 dp white stroke drawn over the 3 dp primary stroke leaves a white line along
			// the middle of the ring.
			canvas.drawCircle(pe1v.x, pe1v.y, ringRadius, whiteStrokePaint);

			// Fixed on-screen dot size, independent of the image scale.
			int r = (int) AndroidUtils.dpToPx(5, getResources()); // convert dp to pixels

			// centre point
			canvas.drawCircle(pe1v.x, pe1v.y, r, irisPaint);
			canvas.drawCircle(pe1v.x, pe1v.y, r, whiteStrokePaint);
			
			// radius point
			canvas.drawCircle(pe2v.x, pe2v.y, r, irisPaint);
			canvas.drawCircle(pe2v.x, pe2v.y, r, whiteStrokePaint);
		}
	}
}

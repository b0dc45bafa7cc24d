/*
 * Shows a bitmap fitted and centred in the view and lets the user drag two eye markers over it.
 * Eye positions are kept as fractions of the image size in firstEye and secondEye. Touches are
 * mapped from view to image pixels through the inverse of the ImageView image matrix, and markers
 * are mapped back through the matrix for drawing. ACTION_DOWN picks the marker nearest the finger
 * within a radius and sets its drag flag, ACTION_MOVE shifts that marker by the finger's movement,
 * and onDraw reads the same flags to draw a magnified crop around the dragged marker. Until
 * setImage supplies a bitmap, touches are ignored and no markers are drawn.
 */
package com.brirato.niceeyeslive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.brirato.vyslib.AndroidUtils;

public class ImageViewLocateEyes extends ImageView implements View.OnTouchListener {

	public ImageViewLocateEyes(Context context) {
		super(context);
		initView();
	}

	public ImageViewLocateEyes(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * Pixel size of the current bitmap, used to convert between normalised eye positions and image
	 * pixels.
	 */
	int imageWidth, imageHeight;
	private Matrix imageMatrix = null;
	private Matrix inverseMatrix = null;
	
	private Rect cropSourceRect = new Rect();
	private RectF cropTargetRect = new RectF();
	private RectF cropBounds = null;
	
	private Paint primaryPaint; 
	private Paint whiteFillPaint;
	private Paint frameStrokePaint;
	private Paint innerShadowPaint;
	private Paint outerShadowPaint;
	private Paint labelPaint;
	private Bitmap bitmap = null;
	
	/**
	 * Eye positions as fractions of image width and height, so they stay valid at any display
	 * scale; setImage does not reset them.
	 */
	PointF firstEye = null, secondEye = null;

	private int touchState = 0;
	/**
	 * Finger position of the last processed event in image pixels; ACTION_MOVE takes the
	 * difference from it as the drag step.
	 */
	private float lastTouchX, lastTouchY;
	/**
	 * At most one is true after ACTION_DOWN, because isNearPoint clears both whenever it finds a
	 * nearer marker.
	 */
	private boolean firstEyeDragged = false, secondEyeDragged = false;
	/**
	 * Smallest marker distance found so far in the current ACTION_DOWN; it must be reset to
	 * Double.MAX_VALUE before the isNearPoint calls.
	 */
	private double closestTouchDistance = Double.MAX_VALUE;

	private void initView() {
		bitmap = null;
		firstEye = new PointF(0.3f, 0.3f); // normalised
		secondEye = new PointF(0.6f, 0.3f); // normalised
		// FIT_CENTER gives a uniform scale plus a centring offset, which the touch radius scaling
		// in onTouchEvent assumes.
		this.setScaleType(ScaleType.FIT_CENTER);  
	}

	public final boolean setImage(Bitmap bitmap) {
		// Cached mapping data belongs to the previous image, so it is dropped here while the
		// fractional eye positions are kept.
		cropBounds = null;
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
	static PointF scalePoint(PointF p, int w, int h) {
		PointF r = new PointF();
		r.x = p.x * w;
		r.y = p.y * h;
		return r;
	}

	/**
	 * Turn image pixel coordinates into normalised coordinates
	 **/
	private static PointF unscalePoint(PointF p, int w, int h) {
		PointF r = new PointF();
		r.x = p.x / w;
		r.y = p.y / h;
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
		// The matrix is read again on every call, so the mapping follows any layout or image
		// change.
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
		// Without a bitmap the gesture is still consumed but ignored.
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
			// The 36 dp radius is multiplied by image pixels per view pixel along the axis that
			// fills the view. Example: a 1000x1000 view with a 4000x2000 image gives
			// 1000/1000*2000 = 2000 < 4000, so width fills the view and the factor is 4000/1000 =
			// 4.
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
			
			// define which eye is controlled (closer to touch position)
			closestTouchDistance = Double.MAX_VALUE;
			eye1 = scalePoint(firstEye, imageWidth, imageHeight);
			eye2 = scalePoint(secondEye, imageWidth, imageHeight);

			// Both checks share closestTouchDistance, so if the second eye is nearer, its check
			// clears the first flag and sets its own; on an exact tie the first eye keeps the
			// drag.
			if (this.isNearPoint(lastTouchX, lastTouchY, eye1.x, eye1.y, distanceThreshold)) {
				firstEyeDragged = true;
			}
			if (this.isNearPoint(lastTouchX, lastTouchY, eye2.x, eye2.y, distanceThreshold)) {
				secondEyeDragged = true;
			}
			
			invalidate();
			break;
			
		// Releasing or cancelling ends any drag, which also hides the magnified crop on the next
		// redraw.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			clearDragFlags();
			invalidate();
			break;
			
		case MotionEvent.ACTION_MOVE:
			if (firstEyeDragged || secondEyeDragged) {
				// The marker moves by the finger's step rather than jumping to the finger, so the
				// offset between finger and marker set at ACTION_DOWN is kept.
				p = viewToImage(x, y);
				
				// Calculate the distance moved in image coordinates
				float dx = p.x - lastTouchX;
				float dy = p.y - lastTouchY;
				lastTouchX = p.x;
				lastTouchY = p.y;
				
				eye1 = scalePoint(firstEye, imageWidth, imageHeight);
				eye2 = scalePoint(secondEye, imageWidth, imageHeight);
				
				if (firstEyeDragged) {
					eye1.x += dx;
					eye1.y += dy;
					// Keeps the eye inside [1, size-2] image pixels; for a 100-pixel-wide image an
					// x of 99.5 becomes 98 and -3 becomes 1.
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
					// Stored back as fractions, the only form kept between events.
					firstEye = unscalePoint(eye1, imageWidth, imageHeight);
				}
				if (secondEyeDragged) {
					eye2.x += dx;
					eye2.y += dy;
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
					secondEye = unscalePoint(eye2, imageWidth, imageHeight);
				}
			}
			invalidate();
			break;
		}
		return true;
	}
	
	private void clearDragFlags() {
		firstEyeDragged = false;
		secondEyeDragged = false;
	}
	
	/**
	 * Tests a square of side 2*threshold first, then the true distance. It returns true only when
	 * the point is nearer than every earlier match in this gesture, and clears all drag flags so
	 * the caller's flag ends up the only one set.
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
		// Passes the event to ImageView's own touch handling, bypassing the eye-dragging override
		// above.
		return super.onTouchEvent(e);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Paints are created lazily on the first draw and reused for every later frame.
		if (primaryPaint == null) {
			primaryPaint = new Paint();
			primaryPaint.setStrokeWidth(AndroidUtils.dpToPx(3, getResources())); // device-independent pixels
			primaryPaint.setStyle(Paint.Style.STROKE);
			primaryPaint.setColor(getResources().getColor(R.color.primary));
		}
		if (whiteFillPaint == null) {
			whiteFillPaint = new Paint();
			whiteFillPaint.setStyle(Paint.Style.FILL);
			whiteFillPaint.setARGB(255, 255, 255, 255);
		}
		if (frameStrokePaint == null) {
			frameStrokePaint = new Paint();
			frameStrokePaint.setStrokeWidth(AndroidUtils.dpToPx(3, getResources())); // device-independent pixels
			frameStrokePaint.setStyle(Paint.Style.STROKE);
			frameStrokePaint.setARGB(255, 255, 255, 255);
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
		if (labelPaint == null) {
			labelPaint = new Paint();
			labelPaint.setARGB(255, 255, 255, 255);
			labelPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.helpFontSize));
		}

		if (bitmap != null) {
			PointF pe1 = scalePoint(firstEye, imageWidth, imageHeight);
			PointF pe2 = scalePoint(secondEye, imageWidth, imageHeight);
			
			// Markers are drawn in view pixels, so the dot radius and stroke widths stay the same
			// on screen at any image scale.
			PointF pe1v = imageToView(pe1);
			PointF pe2v = imageToView(pe2);
			
			String label = getResources().getString(R.string.label_eye);
			float labelWidth = labelPaint.measureText(label, 0, label.length());
			float labelHeight = labelPaint.descent() - labelPaint.ascent();
			int r = (int) AndroidUtils.dpToPx(5, getResources()); // convert dp to pixels

			// first eye
			canvas.drawCircle(pe1v.x, pe1v.y, r, whiteFillPaint);
			// Each marker is a white dot with a dark outline inside a ring of radius 4r; the 3 dp
			// primary stroke drawn over the 6 dp dark stroke leaves a dark border on both sides.
			canvas.drawCircle(pe1v.x, pe1v.y, r, innerShadowPaint);
			canvas.drawCircle(pe1v.x, pe1v.y, 4*r, outerShadowPaint);
			canvas.drawCircle(pe1v.x, pe1v.y, 4*r, primaryPaint);
			// drawText takes the baseline, so the label is centred horizontally with its baseline
			// r + labelHeight above the eye centre.
			canvas.drawText(label, pe1v.x - labelWidth/2, pe1v.y - r - labelHeight, labelPaint);

			// second eye
			canvas.drawCircle(pe2v.x, pe2v.y, r, whiteFillPaint);
			canvas.drawCircle(pe2v.x, pe2v.y, r, innerShadowPaint);
			canvas.drawCircle(pe2v.x, pe2v.y, 4*r, outerShadowPaint);
			canvas.drawCircle(pe2v.x, pe2v.y, 4*r, primaryPaint);
			canvas.drawText(label, pe2v.x - labelWidth/2, pe2v.y - r - labelHeight, labelPaint);
			
			if (bitmap != null) {
				PointF topLeftView = imageToView(new PointF(0, 0));
				PointF topRightView = imageToView(new PointF(imageWidth-1, 0));
				PointF bottomLeftView = imageToView(new PointF(0, imageHeight-1));
				// Screen rectangle covered by the displayed image, built from the mapped top-left,
				// top-right and bottom-left corners.
				cropBounds = new RectF(topLeftView.x, topLeftView.y, topRightView.x, bottomLeftView.y);
			} else {
				cropBounds = null;
			}
			// magnified crop around the dragged eye
			float cropSize = 0.3f * cropBounds.width();
			// The crop window is 30% of the displayed image width on screen and shows a square
			// about 20% of the image width in source pixels; for a 1000-pixel-wide image the
			// source square is 200 by 200 pixels around the eye.
			float cropSizeImage = 0.2f * imageWidth;
			boolean drawCrop = false;
			PointF cropPosView = null;
			if (firstEyeDragged) {
				cropPosView = pe1v;
				drawCrop = true;
			}
			if (secondEyeDragged) {
				cropPosView = pe2v;
				drawCrop = true;
			}
			if (drawCrop) {
				// The window is centred horizontally on the eye, with its bottom edge half a
				// window above it so the finger does not cover it; left and top are clamped to 0
				// and the window keeps its size.
				float cropLeft = cropPosView.x - 0.5f * cropSize;
				if (cropLeft < 0) {
					cropLeft = 0;
				}
				float cropTop = cropPosView.y - 1.5f * cropSize;
				if (cropTop < 0) {
					cropTop = 0;
				}
				float cropRight = cropLeft + cropSize;
				float cropBottom = cropTop + cropSize;
				this.cropTargetRect.set(cropLeft, cropTop, cropRight, cropBottom);
				// define pixel range (coordinate in the full-size bitmap)
				float xib = (cropPosView.x - cropBounds.left) / cropBounds.width() * imageWidth;
				float yib = (cropPosView.y - cropBounds.top) / cropBounds.height() * imageHeight;

				int offset = (int) (cropSizeImage / 2);
				cropSourceRect.set((int) xib - offset, (int) yib - offset, (int) xib + offset, (int) yib + offset);
				
				canvas.drawBitmap(bitmap, cropSourceRect, cropTargetRect, null);
				canvas.drawRect(cropTargetRect, frameStrokePaint);
				int crossSize = (int) AndroidUtils.dpToPx(10, getResources());
				// A white dot marks the window centre, which corresponds to the eye position.
				canvas.drawCircle(cropLeft + (cropRight - cropLeft) / 2, cropTop + (cropBottom - cropTop) / 2, crossSize, whiteFillPaint);
			}
		}
	}
}

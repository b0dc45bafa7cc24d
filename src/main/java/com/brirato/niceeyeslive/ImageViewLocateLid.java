/*
 * Image view that lets the user place four draggable handles (left, right, top, bottom) on a
 * bitmap and draws two lid curves through them. Handle positions are stored as fractions of the
 * bitmap's width and height. Touches are mapped through the inverse of the view's image matrix
 * into bitmap pixels, and drawing maps handle pixels forward through that matrix into view
 * coordinates. A touch-down picks the nearest handle within a scaled radius, and moves shift it by
 * the finger's delta in bitmap pixels. onDraw renders the upper curve through left, top and right
 * and the lower curve through left, bottom and right, plus labelled circles.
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

public class ImageViewLocateLid extends ImageView implements View.OnTouchListener {
 	
	/**
	 * Refreshed from getImageMatrix on every mapping call, since that matrix depends on the view
	 * size and the bitmap.
	 */
	private Matrix imageMatrix = null, inverseMatrix = null;
	private Bitmap bitmap = null;
	
	/**
	 * Handle positions as fractions of the bitmap size; for example, (0.3, 0.5) is 30% across and
	 * halfway down.
	 */
	PointF leftHandle = null;
	PointF rightHandle = null;
	PointF topHandle = null;
	PointF bottomHandle = null;

	//size of original image
	private int imageWidth;
	private int imageHeight;

	private Paint primaryFillPaint;
	private Paint primaryStrokePaint;
	private Paint whiteFillPaint;
	private Paint whiteStrokePaint;
	private Paint shadowPaint;
	private Paint thinShadowPaint;
	private Paint labelPaint;

	/**
	 * Last touch position in bitmap pixels; each move adds only the difference from it to the
	 * dragged handle.
	 */
	private float lastTouchX;
	private float lastTouchY;

	/**
	 * After a touch-down at most one of these is true, because picking a nearer handle clears the
	 * others.
	 */
	private boolean leftDragging = false;
	private boolean rightDragging = false;
	private boolean topDragging = false;
	private boolean bottomDragging = false;
	
	/**
	 * Smallest touch-to-handle distance accepted during the current touch-down; reset to the
	 * maximum before each pass over the handles.
	 */
	private double closestDistance = Double.MAX_VALUE;

	public ImageViewLocateLid(Context context) {
		super(context);
		initHandles();
	}
	public ImageViewLocateLid(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHandles();
	}

	/**
	 * The default handles form a diamond around the image centre, 0.2 of the width or height away
	 * from it. FIT_CENTER is the scaling that the grab-radius calculation in onTouchEvent assumes.
	 */
	private void initHandles() {
		bitmap = null;
		leftHandle = new PointF(0.3f, 0.5f); //fractions of original image
		rightHandle = new PointF(0.7f, 0.5f); //fractions of original image
		topHandle = new PointF(0.5f, 0.3f); //fractions of original image
		bottomHandle = new PointF(0.5f, 0.7f); //fractions of original image
		setScaleType(ScaleType.FIT_CENTER);
	}

	/**
	 * On null, false is returned and the view then ignores touches and draws no overlay. The
	 * handle fractions are kept, so they apply to the new bitmap's size; the cached matrices are
	 * dropped because the image matrix changes with the bitmap.
	 */
	public final boolean loadBitmap(Bitmap newBitmap) {
		imageMatrix = null;
		inverseMatrix = null;
		bitmap = newBitmap;
		if (bitmap != null) {
			imageWidth = bitmap.getWidth();
			imageHeight = bitmap.getHeight();
			super.setImageBitmap(bitmap);
			return true;
		}
		else
			return false;
	}


	/**
	 * Multiplies a fractional point by the bitmap size; for example, (0.3, 0.5) on a 4000x3000
	 * bitmap gives (1200, 1500). toNormalized divides back.
	 */
	private static PointF toPixels(PointF fractionPoint, int imageWidth, int imageHeight) {
		PointF result = new PointF();
		result.x = fractionPoint.x * imageWidth;
		result.y = fractionPoint.y * imageHeight;
		return result;
	}
	private static PointF toNormalized(PointF pixelsPoint, int imageWidth, int imageHeight) {
		PointF result = new PointF();
		result.x = pixelsPoint.x / imageWidth;
		result.y = pixelsPoint.y / imageHeight;
		return result;
	}

	/**
	 * Maps bitmap pixels to view coordinates through the current image matrix.
	 */
	private PointF mapToView(PointF imageF) {
        float[] dst = new float[] {imageF.x, imageF.y};
        imageMatrix = getImageMatrix();
        imageMatrix.mapPoints(dst);
        return new PointF(dst[0],dst[1]);
    }

	/**
	 * Maps view touch coordinates to bitmap pixels by inverting the image matrix.
	 */
	private PointF mapToImage(float touchX, float touchY) {
        imageMatrix = getImageMatrix();
        inverseMatrix = new Matrix();
        imageMatrix.invert(inverseMatrix);
        float[] dst = new float[] { touchX, touchY };
        inverseMatrix.mapPoints(dst);
        return new PointF(dst[0],dst[1]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a bitmap the touch is still consumed, but nothing can be dragged.
		if (bitmap == null)
			return true;
		
		//current position of touch
		float touchX = event.getX();
		float touchY = event.getY();

		switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN: {
	
				//Map touch point to source image
				PointF imageF = mapToImage(touchX, touchY);
				lastTouchX = imageF.x;
				lastTouchY = imageF.y;
				
	
				//Check to see if the tap is near any of our handles, and if so, start dragging that
				clearDragState();
				// The grab radius starts as 36dp in screen pixels and is then scaled into bitmap
				// pixels, the units in which touches and handles are compared.
				float handleWidth = AndroidUtils.dpToPx(36f, getResources());
				
				//scale larger handle width?
				{
					//get scale we're displaying image at
					float scale = 0.0f;
					// Under FIT_CENTER the limiting side sets how many bitmap pixels one view
					// pixel spans. Example: a 1000x500 view and a 4000x3000 bitmap give
					// aspectWidth 2*3000 = 6000, not below 4000, so scale = 3000/500 = 6, and a
					// 72px radius becomes 432 bitmap pixels.
					if (imageWidth > 0 && imageHeight > 0) {
						float w = getWidth();
						float h = getHeight();
						if (w > 0 && h > 0) {
							float aspectWidth = (w / h) * imageHeight;
							if (aspectWidth < imageWidth)
								scale = imageWidth / w;
							else
								scale = imageHeight / h;
						}
					}
					if (scale > 0)
						handleWidth *= scale;
				}
				
				//touch is nearest which handle?
				closestDistance = Double.MAX_VALUE;
				PointF leftHandleInPixelUnits = toPixels(leftHandle, imageWidth, imageHeight);
				PointF rightHandleInPixelUnits = toPixels(rightHandle, imageWidth, imageHeight);
				PointF topHandleInPixelUnits = toPixels(topHandle, imageWidth, imageHeight);
				PointF bottomHandleInPixelUnits = toPixels(bottomHandle, imageWidth, imageHeight);

				if (isNearHandle(lastTouchX, lastTouchY, leftHandleInPixelUnits.x, leftHandleInPixelUnits.y, handleWidth))
					leftDragging = true;
				if (isNearHandle(lastTouchX, lastTouchY, rightHandleInPixelUnits.x, rightHandleInPixelUnits.y, handleWidth))
					rightDragging = true;
				if (isNearHandle(lastTouchX, lastTouchY, topHandleInPixelUnits.x, topHandleInPixelUnits.y, handleWidth))
					topDragging = true;
				if (isNearHandle(lastTouchX, lastTouchY, bottomHandleInPixelUnits.x, bottomHandleInPixelUnits.y, handleWidth))
					bottomDragging = true;

				invalidate();
				
				break;
			}

			// Lifting the finger ends every drag.
			case MotionEvent.ACTION_UP: {
				
				//release touch
				clearDragState();
				
				invalidate();
				
				break;
			}
			
			case MotionEvent.ACTION_MOVE: {

				// A move with no handle grabbed only triggers a redraw.
				boolean isDragging = (leftDragging || rightDragging || topDragging || bottomDragging);
		
				if (isDragging) {
					//Map touch point to source image
					PointF imageF = mapToImage(touchX, touchY);
		
					//calc translation in units of source image
					float deltaX = imageF.x - lastTouchX;
					// The deltas are in bitmap pixels, so the handle follows the finger at any
					// display scale.
					float deltaY = imageF.y - lastTouchY;
					lastTouchX = imageF.x;
					lastTouchY = imageF.y;
		
					if (leftDragging) {
						leftHandle = moveHandle(leftHandle, deltaX, deltaY);
					}
					if (rightDragging) {
						rightHandle = moveHandle(rightHandle, deltaX, deltaY);
					}
					if (topDragging) {
						topHandle = moveHandle(topHandle, deltaX, deltaY);
					}
					if (bottomDragging) {
						bottomHandle = moveHandle(bottomHandle, deltaX, deltaY);
					}
				}
				
				invalidate();
				
				break;
			}
		}
	
		return true;
	}

	private void clearDragState() {
		leftDragging = false;
		rightDragging = false;
		topDragging = false;
		bottomDragging = false;
	}

	/**
	 * Accepts points inside a square of half-side nearWidth around the handle. The handle is kept
	 * only if it is closer than any handle accepted so far in this touch-down, and keeping it
	 * clears the other drag flags.
	 */
	private boolean isNearHandle(float x, float y, float handleX, float handleY, float nearWidth) {
		PointF handle = new PointF(handleX, handleY);
		if (x > handle.x - nearWidth && x < handle.x + nearWidth
				&& y > handle.y - nearWidth && y < handle.y + nearWidth) {
			float dx = x - handle.x;
			float dy = y - handle.y;
			double d = Math.sqrt(dx * dx + dy * dy);
			if (d < closestDistance) {
				closestDistance = d;
				clearDragState();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Delegates to ImageView's own touch handling rather than the handle logic in
		// onTouchEvent.
		return super.onTouchEvent(event);
	}
	
	/**
	 * Shifts a fractional handle by a bitmap-pixel delta and clamps it inside a one-pixel margin,
	 * so x stays within 1..imageWidth-2 and y likewise. Example: on a width of 100, a handle at
	 * 0.97 (97px) moved by +3 reaches 100, is clamped to 98 and is returned as 0.98.
	 */
	private PointF moveHandle(PointF handle, float deltaX, float deltaY) {
		PointF edge = toPixels(handle, imageWidth, imageHeight);
		edge.x += deltaX;
		edge.y += deltaY;
		if (edge.x < 1)
			edge.x = 1;
		if (edge.x >= imageWidth - 1)
			edge.x = imageWidth - 2;
		if (edge.y < 1)
			edge.y = 1;
		if (edge.y >= imageHeight - 1)
			edge.y = imageHeight - 2;
		//back into normalized coords
		edge = toNormalized(edge, imageWidth, imageHeight);
		return edge;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

        // Paints are built on the first draw and reused afterwards.
        if (primaryFillPaint == null) {
        	primaryFillPaint = new Paint();
        	primaryFillPaint.setStyle(Paint.Style.FILL); 
        	primaryFillPaint.setColor(getResources().getColor(R.color.primary));
        }
        if (primaryStrokePaint == null) {
        	primaryStrokePaint = new Paint();
        	primaryStrokePaint.setStrokeWidth(AndroidUtils.dpToPx(3f, getResources()));
        	primaryStrokePaint.setStyle(Paint.Style.STROKE); 
        	primaryStrokePaint.setColor(getResources().getColor(R.color.primary));
        }
        if (whiteFillPaint == null) {
        	whiteFillPaint = new Paint();
        	whiteFillPaint.setStyle(Paint.Style.FILL); 
        	whiteFillPaint.setARGB(255, 255, 255, 255);
        }
        if (whiteStrokePaint == null) {
        	whiteStrokePaint = new Paint();
        	whiteStrokePaint.setStrokeWidth(AndroidUtils.dpToPx(1f, getResources()));
        	whiteStrokePaint.setStyle(Paint.Style.STROKE); 
        	whiteStrokePaint.setARGB(255, 255, 255, 255);
        }
        if (shadowPaint == null) {
        	shadowPaint = new Paint();
        	shadowPaint.setStrokeWidth(AndroidUtils.dpToPx(6f, getResources()));
        	shadowPaint.setStyle(Paint.Style.STROKE); 
        	shadowPaint.setARGB(255, 50, 50, 50);
        }
        if (thinShadowPaint == null) {
        	thinShadowPaint = new Paint();
        	thinShadowPaint.setStrokeWidth(AndroidUtils.dpToPx(2f, getResources()));
        	thinShadowPaint.setStyle(Paint.Style.STROKE); 
        	thinShadowPaint.setARGB(255, 50, 50, 50);
        }
        if (labelPaint == null) {
        	labelPaint = new Paint();
        	labelPaint.setARGB(255, 255, 255, 255); 
        	labelPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.helpFontSize));
        }

		//draw lids and handles over the image
		if (bitmap != null) {
			
			//Convert image percentages to view pixels
			PointF leftHandleInViewPixelUnits = mapToView(toPixels(leftHandle, imageWidth, imageHeight));
			PointF rightHandleInViewPixelUnits = mapToView(toPixels(rightHandle, imageWidth, imageHeight));
			PointF topHandleInViewPixelUnits = mapToView(toPixels(topHandle, imageWidth, imageHeight));
			PointF bottomHandleInViewPixelUnits = mapToView(toPixels(bottomHandle, imageWidth, imageHeight));
			
			//draw lid curves
			drawLid(leftHandleInViewPixelUnits, topHandleInViewPixelUnits, rightHandleInViewPixelUnits, true, canvas);
			// The upper lid runs through the left, top and right handles; the lower lid reuses the
			// corners with the bottom handle in the middle.
			drawLid(leftHandleInViewPixelUnits, bottomHandleInViewPixelUnits, rightHandleInViewPixelUnits, false, canvas);

			//measure handle labels
			int handleRadius = (int) AndroidUtils.dpToPx(5f, getResources());
			String s;
			float textWidth_top = -1.0f;
			float textHeight_top = -1.0f;
			float textWidth_left = -1.0f;
			float textWidth_right = -1.0f;
			float textWidth_bottom = -1.0f;
			
			s = getResources().getString(R.string.label_lid_top);
			textWidth_top = labelPaint.measureText(s, 0, s.length()); 
			textHeight_top = labelPaint.descent() - labelPaint.ascent();
			
			s = getResources().getString(R.string.label_lid_left);
			textWidth_left = labelPaint.measureText(s, 0, s.length());
			
			s = getResources().getString(R.string.label_lid_right);
			textWidth_right = labelPaint.measureText(s, 0, s.length()); 
			
			s = getResources().getString(R.string.label_lid_bottom);
			textWidth_bottom = labelPaint.measureText(s, 0, s.length());
			
			//DRAW HANDLES
			canvas.drawCircle(leftHandleInViewPixelUnits.x, leftHandleInViewPixelUnits.y, handleRadius, primaryFillPaint);
			canvas.drawCircle(leftHandleInViewPixelUnits.x, leftHandleInViewPixelUnits.y, handleRadius, whiteStrokePaint);
			canvas.drawText(
					getResources().getString(R.string.label_lid_left), 
					leftHandleInViewPixelUnits.x - (textWidth_left / 2), 
					leftHandleInViewPixelUnits.y - handleRadius - (0.6f * textHeight_top), 
					labelPaint);
			
			canvas.drawCircle(rightHandleInViewPixelUnits.x, rightHandleInViewPixelUnits.y, handleRadius, primaryFillPaint);
			canvas.drawCircle(rightHandleInViewPixelUnits.x, rightHandleInViewPixelUnits.y, handleRadius, whiteStrokePaint);
			canvas.drawText(
					getResources().getString(R.string.label_lid_right), 
					rightHandleInViewPixelUnits.x - (textWidth_right / 2), 
					rightHandleInViewPixelUnits.y - handleRadius - (0.6f * textHeight_top), 
					labelPaint);
			
			canvas.drawCircle(topHandleInViewPixelUnits.x, topHandleInViewPixelUnits.y, handleRadius, primaryFillPaint);
			canvas.drawCircle(topHandleInViewPixelUnits.x, topHandleInViewPixelUnits.y, handleRadius, whiteStrokePaint);
			canvas.drawText(
					getResources().getString(R.string.label_lid_top), 
					topHandleInViewPixelUnits.x - (textWidth_top / 2), 
					topHandleInViewPixelUnits.y - handleRadius - (0.6f * textHeight_top), 
					labelPaint);
			
			canvas.drawCircle(bottomHandleInViewPixelUnits.x, bottomHandleInViewPixelUnits.y, handleRadius, primaryFillPaint);
			canvas.drawCircle(bottomHandleInViewPixelUnits.x, bottomHandleInViewPixelUnits.y, handleRadius, whiteStrokePaint);
			// The bottom label's baseline sits 1.2 text heights below its circle, while the other
			// labels sit 0.6 text heights above theirs.
			canvas.drawText(
					getResources().getString(R.string.label_lid_bottom), 
					bottomHandleInViewPixelUnits.x - (textWidth_bottom / 2), 
					bottomHandleInViewPixelUnits.y + handleRadius + (1.2f * textHeight_top), 
					labelPaint);
		}
	}
	/**
	 * Builds a lid from two curve segments, left to top and top to right, each of which needs an
	 * extra neighbour point at its outer end. These neighbours sit directly below the corners for
	 * the upper lid and above them for the lower lid. They are offset by 0.3 of the
	 * corner-to-corner distance, which sets how steeply the curve leaves each corner. Example:
	 * corners (100,200) and (300,200) give a width of 200, so the upper lid's neighbours are at y
	 * 260.
	 */
	private void drawLid(PointF left, PointF top, PointF right, boolean topLid, Canvas canvas) {
		//calc our controlPoints as a function of the length of the lid so that the shape of the lid matches that of the eye
		float dX = right.x - left.x;
		float dY = right.y - left.y;
		float lidWidth = (float) Math.sqrt((dX * dX) + (dY * dY));

		float controlHeight = lidWidth;
		if (!topLid)
			controlHeight = -1 * controlHeight;
		
		PointF controlLeft = new PointF();
		PointF controlRight = new PointF();
		controlLeft.x = left.x;
		controlLeft.y = left.y +  (0.3f * controlHeight);
		controlRight.x = right.x;
		controlRight.y = right.y +  (0.3f * controlHeight);

		//draw the lid
		drawCurve(controlLeft, left, top, right, canvas);
		drawCurve(left, top, right, controlRight, canvas);
	}

	/**
	 * Evaluates the Catmull-Rom segment from p1 to p2, with p0 and p3 as its outer neighbours, at
	 * 101 evenly spaced t values. Each value is plotted as a 2px dot, so the lid appears as a
	 * dotted line. The formula gives p1 at t = 0 and p2 at t = 1.
	 */
	private void drawCurve(PointF p0, PointF p1, PointF p2, PointF p3, Canvas canvas) {
		//pieces of arc
		//place multiple points on line
		for (int i = 0; i <= 100; i++) {
			float t = (float)i / 100f;
			PointF point = new PointF();
			float t2 = t * t;
			float t3 = t * t2;
			point.x = 0.5f * (
					(2*p1.x) + 
					((p2.x - p0.x) * t) +
					((2*p0.x - 5*p1.x + 4*p2.x - p3.x)*t2) +
					((3*p1.x - p0.x - 3*p2.x + p3.x)*t3));
			point.y = 0.5f * (
					(2*p1.y) + 
					((p2.y - p0.y) * t) +
					((2*p0.y - 5*p1.y + 4*p2.y - p3.y)*t2) +
					((3*p1.y - p0.y - 3*p2.y + p3.y)*t3));
			canvas.drawCircle(point.x, point.y, 2f, primaryFillPaint);
		}
	}
}

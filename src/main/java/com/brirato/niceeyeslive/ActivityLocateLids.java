/*
 * Lets the user place lid handles around each eye. On resume, a background task builds a rectangle
 * around each eye from the centre and edge points in the launching intent, decodes those parts of
 * the image file, and hands the bitmaps and rectangles to onImagesReady, which loads them into the
 * two ImageViewLocateLid canvases. A timer shows a spinner dialog only if decoding takes longer
 * than half a second, and the static progressDialog is shared between that timer and the
 * activity's dismissal path. When Done is tapped, each canvas's handles are mapped back through
 * its rectangle into image coordinates and sent with the eye points to ActivityPhotoEditor.
 */
package com.brirato.niceeyeslive;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.brirato.vyslib.AndroidUtils;
import com.brirato.vyslib.BitmapUtil;
import com.brirato.vyslib.ImageSlot;
import com.brirato.vyslib.PointUtils;
import com.brirato.vyslib.TipDialogFragment;

import java.lang.ref.WeakReference;

public class ActivityLocateLids extends BaseAdActivity
{
	/**
	 * Static so the task's timer callback can reach it. dismissProgressDialog dismisses it and sets it
	 * to null whether dismissal succeeds or throws.
	 */
	static ProgressDialog progressDialog;

	private final String logTag = "ActivityLocateLids";

	private String imageFile = null;
	/**
	 * Eye points from the intent; they go unchanged to the task and are copied as pointOne and
	 * pointTwo into the EyePoints sent on Done.
	 */
	private PointF leftEyeCenter = null, rightEyeCenter = null;
	private PointF leftEyeEdge = null, rightEyeEdge = null;

	/**
	 * Set only by onImagesReady, so Done does nothing until a decode has been delivered.
	 */
	private Rect roiLeft, roiRight;
	private ImageViewLocateLid leftCanvas = null, rightCanvas = null;
	/**
	 * Cleared when a result is delivered or fails, so every later onResume starts a fresh decode.
	 */
	private LocateLidsTask locateTask = null;

	private DialogFragment tipsDialog = null;

	@Override
	protected final int getLayoutResource() {return R.layout.activity_locate_lids;}

	@Override
	protected final String getScreenName() {return logTag;}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		showHelpMenu = true;
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Toolbar mToolbar = (Toolbar) this.findViewById(R.id.toolbar_bottom_lidloc);
		mToolbar.inflateMenu(R.menu.menu_activity_locatelids);
		LinearLayout layoutAdBanner = (LinearLayout) findViewById(R.id.adPlaceHolder);
		loadNativeAd(getString(R.string.google_ads_id_nativeadv_locators), layoutAdBanner);
		leftCanvas = (ImageViewLocateLid) findViewById(R.id.canvas_left);
		rightCanvas = (ImageViewLocateLid) findViewById(R.id.canvas_right);
		if (leftCanvas == null) tracker.logError(screenName, "OnCreateCanvasNullL", 0);
		if (rightCanvas == null) tracker.logError(screenName, "OnCreateCanvasNullR", 0);
		Intent activityIn = getIntent();
		imageFile = activityIn.getStringExtra("iin_imfile");
		leftEyeCenter = activityIn.getParcelableExtra("iin_leyepc");
		rightEyeCenter = activityIn.getParcelableExtra("iin_reyepc");
		leftEyeEdge = activityIn.getParcelableExtra("iin_leyepedge");
		rightEyeEdge = activityIn.getParcelableExtra("iin_reyepedge");
		// Missing extras are only logged; setup continues and the task receives whatever is null.
		if (imageFile == null || imageFile.equals("")) tracker.logError(screenName, "OnCreateIntentNullFile", 0);
		if (leftEyeCenter == null) tracker.logError(screenName, "OnCreateIntentNullEyeLC", 0);
		if (rightEyeCenter == null) tracker.logError(screenName, "OnCreateIntentNullEyeRC", 0);
		if (leftEyeEdge == null) tracker.logError(screenName, "OnCreateIntentNullEyeLE", 0);
		if (rightEyeEdge == null) tracker.logError(screenName, "OnCreateIntentNullEyeRE", 0);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Only a RUNNING task blocks a restart; a null, PENDING or finished task is replaced by a
		// new one.
		boolean bStartTask = true;
		if (locateTask != null)
		{
			if (locateTask.getStatus().equals(AsyncTask.Status.RUNNING)) bStartTask = false;
			else if (locateTask.getStatus().equals(AsyncTask.Status.PENDING)) {;}
		}
		if (bStartTask)
		{
			// Screen size feeds the pixel cap applied in doInBackground.
			Point dispSize = AndroidUtils.getScreenSize(this);
			locateTask = new LocateLidsTask(this);
			locateTask.setParams(imageFile, dispSize.x, dispSize.y, leftEyeCenter, rightEyeCenter,
					leftEyeEdge, rightEyeEdge);
			locateTask.execute();
		}
	}

	@Override
	public void onPause()
	{
		if (locateTask != null)
		{
			// Cancelling leads to onCancelled on the UI thread, which stops the timer and
			// dismisses the dialog; clearing the field makes the next onResume start over.
			if (locateTask.getStatus().equals(AsyncTask.Status.RUNNING)) {locateTask.cancel(true); locateTask = null;}
		}
		// Dialogs are dismissed here so none stays attached to a paused activity.
		if (tipsDialog != null) tipsDialog.dismissAllowingStateLoss();
		dismissProgressDialog();
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// Each bitmap is detached from its view before being recycled, so the view never draws a
		// recycled bitmap; the cast assumes the drawable is a BitmapDrawable.
		if (leftCanvas != null)
		{
			BitmapDrawable bmpDraw = (BitmapDrawable)(leftCanvas.getDrawable());
			if (bmpDraw != null)
			{
				Bitmap bmpToRecycle = bmpDraw.getBitmap();
				leftCanvas.setImageDrawable(null);
				leftCanvas.setImageBitmap(null);
				if (bmpToRecycle != null) bmpToRecycle.recycle();
			}
		}
		if (rightCanvas != null)
		{
			BitmapDrawable bmpDraw = (BitmapDrawable)(rightCanvas.getDrawable());
			if (bmpDraw != null)
			{
				Bitmap bmpToRecycle = bmpDraw.getBitmap();
				rightCanvas.setImageDrawable(null);
				rightCanvas.setImageBitmap(null);
				if (bmpToRecycle != null) bmpToRecycle.recycle();
			}
		}
		super.onDestroy();
	}

	@Override
	public final void onHelpClicked()
	{
		int[] tips = new int[1];
		tips[0] = R.drawable.help_lids;
		String[] descriptions = new String[1];
		descriptions[0] = getString(R.string.help_lids);
		int[] overlayTypes = new int[1];
		overlayTypes[0] = 0;
		tipsDialog = TipDialogFragment.newInstance(tips, descriptions, overlayTypes);
		FragmentTransaction tipsDialogTransaction = getFragmentManager().beginTransaction();
		tipsDialogTransaction.add(tipsDialog, "fragment_lidloctips");
		// commitAllowingStateLoss avoids an IllegalStateException when this runs from the task
		// callback after state has been saved.
		tipsDialogTransaction.commitAllowingStateLoss();
	}

	public void ButtonDoneOnClick(MenuItem item)
	{
		if (leftCanvas == null || rightCanvas == null) {tracker.logError(screenName, "DoneClickCanvasNull", 0); return;}
		if (roiLeft == null || roiRight == null) {tracker.logError(screenName, "DoneClickROINull", 0); return;}
		// The full image size is read again so handle positions can be mapped from rectangle space
		// into whole-image coordinates.
		Point imSize = BitmapUtil.getImageSize(imageFile);
		if (imSize == null || imSize.x <= 0 || imSize.y <= 0)
		{
			tracker.logError(screenName, "DoneClickGetImSizeFail", 0);
			return;
		}
		EyePoints eyePtsUnscaled = new EyePoints();
		eyePtsUnscaled.leftEye.pointOne = leftEyeCenter;
		eyePtsUnscaled.leftEye.pointTwo = leftEyeEdge;
		// Points three to six are the left, right, top and bottom handles, each mapped through its
		// own eye's rectangle.
		eyePtsUnscaled.leftEye.pointThree = PointUtils.mapPointToRect(leftCanvas.leftHandle, roiLeft, imSize);
		eyePtsUnscaled.leftEye.pointFour = PointUtils.mapPointToRect(leftCanvas.rightHandle, roiLeft, imSize);
		eyePtsUnscaled.leftEye.pointFive = PointUtils.mapPointToRect(leftCanvas.topHandle, roiLeft, imSize);
		eyePtsUnscaled.leftEye.pointSix = PointUtils.mapPointToRect(leftCanvas.bottomHandle, roiLeft, imSize);
		eyePtsUnscaled.rightEye.pointOne = rightEyeCenter;
		eyePtsUnscaled.rightEye.pointTwo = rightEyeEdge;
		eyePtsUnscaled.rightEye.pointThree = PointUtils.mapPointToRect(rightCanvas.leftHandle, roiRight, imSize);
		eyePtsUnscaled.rightEye.pointFour = PointUtils.mapPointToRect(rightCanvas.rightHandle, roiRight, imSize);
		eyePtsUnscaled.rightEye.pointFive = PointUtils.mapPointToRect(rightCanvas.topHandle, roiRight, imSize);
		eyePtsUnscaled.rightEye.pointSix = PointUtils.mapPointToRect(rightCanvas.bottomHandle, roiRight, imSize);
		Intent intent = new Intent(this, ActivityPhotoEditor.class);
		intent.putExtra("iin_imfile", imageFile);
		intent.putExtra("iin_eyepts", eyePtsUnscaled);
		intent.putExtra("iin_sample", false);
		startActivity(intent);
	}

	/**
	 * Runs on the UI thread from onPostExecute; every early return also clears locateTask, so the
	 * next onResume retries the decode.
	 */
	public final void onImagesReady(Bitmap leftBmp, Bitmap rightBmp, Rect roiLeft, Rect roiRight)
	{
		if (leftBmp == null || rightBmp == null)
			{tracker.logError(screenName, "ThreadCompleteBitmapNull", 0); locateTask=null; return;}
		if (roiLeft == null || roiRight == null)
			{tracker.logError(screenName, "ThreadCompleteROINull", 0); locateTask=null; return;}
		if (leftCanvas == null || rightCanvas == null)
		{
			tracker.logError(screenName, "ThreadCompleteImageCanvasNull", 0);
			locateTask=null;
			return;
		}
		this.roiLeft = roiLeft;
		this.roiRight = roiRight;
		if (!leftCanvas.loadBitmap(leftBmp)) tracker.logError(screenName, "ThreadCompletesetImageleftnull", 0);
		if (!rightCanvas.loadBitmap(rightBmp)) tracker.logError(screenName, "ThreadCompletesetImagerightnull", 0);
		locateTask = null;
		// Show help dialog if needed
		SharedPreferences settings = getSharedPreferences(NiceEyesLiveApp.getDefaultPrefsName(), Context.MODE_PRIVATE);
		// The flag is written false before the help is shown, so the tips appear automatically
		// only once per stored preferences.
		boolean bFirstTime = settings.getBoolean("bLocLidsFirstTime", true);
		if (bFirstTime)
		{
			settings.edit().putBoolean("bLocLidsFirstTime", false).apply();
			onHelpClicked();
		}
	}

	/**
	 * Dismisses and clears the shared progress dialog.
	 */
	private void dismissProgressDialog()
	{
		if (progressDialog != null)
		{
			try
			{
				// Dismissing after the window is gone can throw; the finally clause clears the
				// field either way.
				if (progressDialog.isShowing()) progressDialog.dismiss();
			}
			catch (IllegalArgumentException e)
				{tracker.logError(screenName, "DismissProgressDialogIAEx", 0);}
			catch (Exception e)
				{tracker.logError(screenName, "DismissProgressDialogEx", 0);}
			finally {progressDialog = null;}
		}
	}

	/**
	 * Static, holding the activity only through a WeakReference, so a running decode does not keep
	 * a destroyed activity alive.
	 */
	static final class LocateLidsTask extends AsyncTask<Void, Void, Void>
	{
		private final String logTag = "ActivityLocateLids";

		WeakReference<ActivityLocateLids> activityRef;
		CountDownTimer spinnerTimer;
		private Bitmap leftBmp = null, rightBmp = null;
		Rect roiLeft, roiRight;
		String imageFile;
		int width, height;
		PointF leftEyeCenter = null, rightEyeCenter = null;
		PointF leftEyeEdge = null, rightEyeEdge = null;

		public LocateLidsTask(ActivityLocateLids activity)
		{
			activityRef = new WeakReference<ActivityLocateLids>(activity);
			// The interval is longer than the 500 ms duration, so no tick runs and only onFinish
			// fires; if the task ends first, cancel stops the dialog from appearing.
			spinnerTimer = new CountDownTimer(500, 501)
			{
				@Override public void onTick(long millisUntilFinished) {;}
				@Override
				public final void onFinish()
				{
					ActivityLocateLids activity = activityRef.get();
					if (activity == null || activity.isFinishing()) return;
					// An already showing dialog is reused rather than stacked.
					if (progressDialog == null || !progressDialog.isShowing())
					{
						progressDialog = new ProgressDialog(activity);
						progressDialog.setTitle(activity.getString(R.string.dialog_progress_title_openimage));
						progressDialog.setMessage(activity.getString(R.string.dialog_progress_msg_openimage));
						progressDialog.setIndeterminate(true);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setCancelable(true);
						progressDialog.setIndeterminate(true);
						progressDialog.show();
					}
				}
			};
		}

		public void setParams(String filename, int width, int height,
							  PointF leftEyeCenter, PointF rightEyeCenter,
							  PointF leftEyeEdge, PointF rightEyeEdge)
		{
			this.imageFile = filename; this.width = width; this.height = height;
			this.leftEyeCenter = leftEyeCenter; this.rightEyeCenter = rightEyeCenter;
			this.leftEyeEdge = leftEyeEdge; this.rightEyeEdge = rightEyeEdge;
		}

		private void logError(String name, int value)
		{
			// Errors are dropped once the task is cancelled.
			if (this.isCancelled()) return;
			String strVal = String.valueOf(value);
			ActivityLocateLids activity = activityRef.get();
			if (activity != null) {activity.tracker.logError(logTag, name, strVal); return;}
		}

		@Override
		protected final void onPreExecute()
		{
			spinnerTimer.start();
			super.onPreExecute();
		}

		@Override
		protected final void onCancelled(Void result)
		{
			spinnerTimer.cancel();
			ActivityLocateLids activity = activityRef.get();
			if (activity != null)
			{
				activity.dismissProgressDialog();
			}
		}

		@Override
		protected final void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			spinnerTimer.cancel();
			// A cancelled task never delivers bitmaps, even if it finished decoding.
			if (this.isCancelled()) return;
			ActivityLocateLids activity = activityRef.get();
			if (activity != null)
			{
				activity.dismissProgressDialog();
				activity.onImagesReady(leftBmp, rightBmp, roiLeft, roiRight);
			}
			else logError("activityRefNULL", 0);
		}

		@Override
		protected final Void doInBackground(Void... ignore)
		{
			if (this.isCancelled()) return null;
			final Bitmap.Config bmpConfig = Bitmap.Config.RGB_565;
			if (this.isCancelled()) return null;
			if (this.isCancelled()) return null;
			// Example: a 1080×1920 screen gives 2,073,600 pixels, under the 2,250,000 cap; a
			// 1600×2560 screen is cut to 2,250,000.
			int maxPixels = width * height;
			if (maxPixels > 1500*1500) maxPixels = 1500*1500;
			int maxLinear = CacheLimit.getCappedValue();
			Point imSize = BitmapUtil.getImageSize(imageFile);
			// Non-positive sizes are only logged; only a null size stops the task, leaving both
			// bitmaps null.
			if (imSize == null || imSize.x <= 0 || imSize.y <= 0) logError("BadImageSize", 0);
			if (imSize == null) return null;
			int maxX = imSize.x; int maxY = imSize.y;
			PointF leftEyeCenterScaled = PointUtils.scalePoint(leftEyeCenter, maxX, maxY);
			PointF rightEyeCenterScaled = PointUtils.scalePoint(rightEyeCenter, maxX, maxY);
			PointF leftEyeEdgeScaled = PointUtils.scalePoint(leftEyeEdge, maxX, maxY);
			PointF rightEyeEdgeScaled = PointUtils.scalePoint(rightEyeEdge, maxX, maxY);
			/* Multiplier to determine size of image ROI */
			final float imRoiMulti = 8.0f;
			final float imRoiAspect = 0.666f;
			// Each eye's radius is the distance from its centre to its edge point.
			final float xDiffLeft = leftEyeCenterScaled.x - leftEyeEdgeScaled.x;
			final float yDiffLeft = leftEyeCenterScaled.y - leftEyeEdgeScaled.y;
			final float radiusLeft = (float)(Math.sqrt(xDiffLeft*xDiffLeft+yDiffLeft*yDiffLeft));
			final float xDiffRight = rightEyeCenterScaled.x - rightEyeEdgeScaled.x;
			final float yDiffRight = rightEyeCenterScaled.y - rightEyeEdgeScaled.y;
			// ROI size from the mean eye radius of both eyes
			final float roiSize = (radiusLeft + (float)(Math.sqrt(xDiffRight*xDiffRight+yDiffRight*yDiffRight))) / 2.0f * imRoiMulti;
			// Example: radii 20 and 30 give a mean of 25, so roiSize is 200, halfwidth 100 and
			// halfheight (int)66.6 = 66, a 200×132 box around each centre.
			int halfwidth = (int)(roiSize / 2.0f);
			int halfheight = (int)(imRoiAspect * roiSize / 2.0f);
			roiLeft = new Rect();
			roiLeft.left = (int)leftEyeCenterScaled.x - halfwidth;
			roiLeft.right = (int)leftEyeCenterScaled.x + halfwidth;
			roiLeft.top = (int)leftEyeCenterScaled.y - halfheight;
			roiLeft.bottom = (int)leftEyeCenterScaled.y + halfheight;
			if (roiLeft.left < 0) roiLeft.left = 0;
			if (roiLeft.top < 0) roiLeft.top = 0;
			// The pre-decrements run on every pass, turning maxX and maxY into the last valid
			// pixel index; the right-eye clamps below depend on these values.
			if (roiLeft.right > --maxX) roiLeft.right = maxX;
			if (roiLeft.bottom > --maxY) roiLeft.bottom = maxY;
			roiRight = new Rect();
			roiRight.left = (int)rightEyeCenterScaled.x - halfwidth;
			roiRight.right = (int)rightEyeCenterScaled.x + halfwidth;
			roiRight.top = (int)rightEyeCenterScaled.y - halfheight;
			roiRight.bottom = (int)rightEyeCenterScaled.y + halfheight;
			if (roiRight.left < 0) roiRight.left = 0;
			if (roiRight.top < 0) roiRight.top = 0;
			if (roiRight.right > maxX) roiRight.right = maxX;
			if (roiRight.bottom > maxY) roiRight.bottom = maxY;
			// Decode the bitmaps from the adjusted rectangle
			String rsl;
			rsl = String.valueOf(roiLeft.width()) + "-" + String.valueOf(roiLeft.height());
			rsl = String.valueOf(roiRight.width()) + "-" + String.valueOf(roiRight.height());
			// Both regions use the same pixel cap and the RGB_565 config, which halves memory
			// compared with ARGB_8888.
			ImageSlot imageSlotRight = BitmapUtil.decodeImageRect(imageFile, roiRight,
					maxPixels, maxLinear, false, bmpConfig);
			ImageSlot imageSlotLeft = BitmapUtil.decodeImageRect(imageFile, roiLeft,
					maxPixels, maxLinear, false, bmpConfig);
			leftBmp = imageSlotLeft.bitmap;
			rightBmp = imageSlotRight.bitmap;
			// A result code other than 1000 is treated as a degraded decode and logged with its
			// value, but the bitmap is still delivered.
			if (leftBmp == null || imageSlotLeft.resultCode != 1000)
				logError("NullBmpLeft", imageSlotLeft.resultCode);
			if (rightBmp == null || imageSlotRight.resultCode != 1000)
				logError("NullBmpRight", imageSlotRight.resultCode);
			return null;
		}
	}

}

/*
 * Lets the user mark both eyes on a photo before going on to iris placement. onResume starts a
 * LoadImageTask that decodes the image named by the "iin_imfile" extra off the UI thread, capped
 * by screen pixel count and a cache byte limit. The task hands the bitmap to ImageViewLocateEyes
 * through onImageLoaded. A CountDownTimer shows a shared static ProgressDialog only when loading
 * takes longer than half a second. onPause cancels the task, so each resume starts a fresh load.
 * ButtonDoneOnClick checks the two marked points and passes them on to ActivityLocateIris.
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
import com.brirato.vyslib.TipDialogFragment;

import java.lang.ref.WeakReference;

public class ActivityLocateEyes extends BaseAdActivity {

	private final String logTag = "ActivityLocateEyes";
	private String imagePath = null;
	private ImageViewLocateEyes locateCanvas = null;
	private LoadImageTask loadTask = null;
	private DialogFragment tipsFragment = null;

	/**
	 * Static, so the timer callback can reach it without holding the activity.
	 * dismissProgressDialog always resets it to null.
	 */
	static ProgressDialog progressDialog;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		showHelpMenu = true;
		super.onCreate( savedInstanceState );

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		final Toolbar bottom_toolbar = (Toolbar) findViewById(R.id.toolbar_bottom_eyeloc);
		bottom_toolbar.inflateMenu(R.menu.menu_activity_locateeyes);
		
		LinearLayout adTemplate = (LinearLayout) this.findViewById(R.id.adPlaceHolder );
		loadNativeAd( getString(R.string.google_ads_id_nativeadv_locators), adTemplate );
		
		locateCanvas = (ImageViewLocateEyes) findViewById( R.id.canvas );
		Intent intent = this.getIntent();
		imagePath = intent.getStringExtra( "iin_imfile" );
	}

	@Override
	public void onResume(){
		super.onResume();
		boolean startTask = true;
		if( loadTask != null ){
			// Only a task still RUNNING suppresses a new load. A finished task, or none at all,
			// leads to a new LoadImageTask.
			if( loadTask.getStatus().equals(AsyncTask.Status.RUNNING) )
				startTask = false;
		}
		if( startTask ){
			Point screenSize = AndroidUtils.getScreenSize( this );
			loadTask = new LoadImageTask(this);
			// This final copy lets the timer's anonymous class capture the task. The timer then
			// reaches the activity only through the task's weak reference.
			final LoadImageTask task = loadTask;

			loadTask.imagePath = imagePath;
			loadTask.viewWidth = screenSize.x;
			loadTask.viewHeight = screenSize.y;

			loadTask.showDelayTimer =
					new CountDownTimer( 500, 501 ) {
				@Override
				public final void onTick(long millisUntilFinished) {}
				@Override
				public final void onFinish(){
					// when timer finished, show the progress thingy
					final ActivityLocateEyes activity = task.activityRef.get();
					if( activity != null && !activity.isFinishing() ){
						// No second dialog is created while one is already showing.
						if( ActivityLocateEyes.progressDialog == null || !ActivityLocateEyes.progressDialog.isShowing() ){
							ActivityLocateEyes.progressDialog = new ProgressDialog(activity);
							ActivityLocateEyes.progressDialog.setTitle( activity.getString( R.string.dialog_progress_title_openimage ) );
							ActivityLocateEyes.progressDialog.setMessage(  activity.getString( R.string.dialog_progress_msg_openimage ) );
							ActivityLocateEyes.progressDialog.setIndeterminate(true);
							ActivityLocateEyes.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							ActivityLocateEyes.progressDialog.setCancelable(true);
							ActivityLocateEyes.progressDialog.setIndeterminate(true);
							ActivityLocateEyes.progressDialog.show();
						}
					}
				}
			};

			loadTask.execute();
		}
	}

	@Override
	public void onPause(){
		if( loadTask != null ){
			if( loadTask.getStatus().equals(AsyncTask.Status.RUNNING) ){
				loadTask.cancel(true);
			}
		}
		// Clearing the field means the next onResume always starts a new load.
		loadTask = null;
		if( this.tipsFragment != null )
			tipsFragment.dismissAllowingStateLoss();
		dismissProgressDialog();

		super.onPause();
	}

	@Override
	public void onDestroy(){
		if( locateCanvas != null ){
			// The view is cleared before the bitmap is recycled so that it never draws a recycled
			// bitmap. Recycling then frees the pixel memory at once.
			BitmapDrawable drawable = (BitmapDrawable) locateCanvas.getDrawable();
			if( drawable != null ){
				Bitmap bitmap = drawable.getBitmap();
				locateCanvas.setImageDrawable(null);
				locateCanvas.setImageBitmap(null);
				if( bitmap != null ){
					bitmap.recycle();
				}
			}
		}
		super.onDestroy();
	}


	@Override
	protected final String getScreenName(){
		return "ActivityLocateEyes";
	}

	@Override
	protected final int getLayoutResource(){
		return R.layout.activity_locate_eyes;
	}

	@Override
	public final void onHelpClicked(){
		tipsFragment =
				TipDialogFragment.newInstance(
					new int[] {R.drawable.help_eyes}, new String[] {this.getString(R.string.help_eyes)}, new int[] {0} );
			FragmentTransaction tipsTran = getFragmentManager().beginTransaction();
			tipsTran.add( tipsFragment, "fragment_eyeloctips" );
			tipsTran.commitAllowingStateLoss();
	}

	public void ButtonDoneOnClick( MenuItem item ) {
		if( locateCanvas == null ){
			tracker.logError(screenName, "DoneClickCanvasNull", 0);
			return;
		}
		PointF leftEye = locateCanvas.firstEye;
		PointF rightEye = locateCanvas.secondEye;
		if( leftEye == null || rightEye == null ){
			tracker.logError(screenName, "DoneClickEyesNull", 0);
		}
		else{
			// Orders the pair so that leftEye has the smaller x, whichever order the user tapped
			// them in.
			if( leftEye.x > rightEye.x ){
				PointF temp = leftEye;
				leftEye = rightEye;
				rightEye = temp;
			}

			boolean eyesTooClose = false;
			// If the image size is unknown (not positive), the distance check is skipped and the
			// points go through.
			if( locateCanvas.imageWidth > 0 && locateCanvas.imageHeight > 0 ){
				// The distance uses the canvas fields directly, and the swap above does not change
				// it. Example: points 6 apart in x and 8 in y give exactly 10, which counts as too
				// close.
				PointF le = ImageViewLocateEyes.scalePoint(locateCanvas.firstEye, locateCanvas.imageWidth, locateCanvas.imageHeight);
				PointF re = ImageViewLocateEyes.scalePoint(locateCanvas.secondEye, locateCanvas.imageWidth, locateCanvas.imageHeight);
				double dist =
						Math.sqrt((le.x-re.x)*(le.x-re.x) + (le.y-re.y)*(le.y-re.y));
				// Written as !(dist > 10) so that a NaN distance also counts as too close.
				if( !(dist > 10.0) )
					eyesTooClose = true;
			}
			
			if( eyesTooClose ){
				String info = "";
				// Logged as "lx,rx,ly,ry" after the swap.
				info += leftEye.x + "," + rightEye.x;
				info += "," + leftEye.y + "," + rightEye.y;
				tracker.logError(screenName, "DoneClickEyeDist", info);
				AndroidUtils.showToast( this.getString(R.string.err_eyedist), 2, this );
			}
			else{
				Intent intent = new Intent( this, ActivityLocateIris.class );
				intent.putExtra( "iin_imfile", imagePath );
				intent.putExtra( "iin_leyept", leftEye );
				intent.putExtra( "iin_reyept", rightEye );
				startActivity( intent );
			}
		}
	}

	final static class LoadImageTask extends AsyncTask<Void, Integer, Bitmap> {

		private final String logTag = "ActivityLocateEyes";

		String imagePath;
		int viewWidth, viewHeight;
		WeakReference<ActivityLocateEyes> activityRef;
		CountDownTimer showDelayTimer;

		public LoadImageTask( ActivityLocateEyes activity ) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		protected final void onPreExecute() {
			// only show a UI if this takes a long time
			showDelayTimer.start();
			super.onPreExecute();
		}

		/**
		 * Nothing is logged once the task is cancelled, and the error is dropped if the activity
		 * has already been collected.
		 */
		private void logError( String tag, Integer code ) {
			if( isCancelled() )
				return;
			ActivityLocateEyes activity = activityRef.get();
			if( activity != null ){
				activity.tracker.logError(logTag, tag, code);
			}
		}

		@Override
		protected final void onCancelled(Bitmap value) {
			showDelayTimer.cancel();

			ActivityLocateEyes activity = activityRef.get();
			if( activity != null ){
				// clear the ProgressDialog
				activity.dismissProgressDialog();
			}
		}

		@Override
		protected final Bitmap doInBackground(Void... sources){
			if( isCancelled() ){
				return null;
			}

			int screenWidth = viewWidth;
			int screenHeight = viewHeight;

			// cap the decoded size at 2.25 megapixels (unless image is smaller than that)
			int maxPixels = 2250000;
			// Example: 1080 by 2340 is 2,527,200 pixels, over the cap, so the dimensions become
			// 2,250,000 by 1 and maxSize is the cap itself. 1080 by 1920 gives 2,073,600 and is
			// kept. Only the product is used later.
			if( screenWidth * screenHeight > maxPixels ){
				screenWidth = maxPixels;
				screenHeight = 1;
			}
			
			// RGB_565 stores two bytes per pixel with no alpha, half the memory of ARGB_8888.
			Bitmap.Config config = Bitmap.Config.RGB_565;
			if( isCancelled() ){
				return null;
			}

			if( isCancelled() ){
				return null;
			}
			int maxSize = screenWidth * screenHeight;
			int capbytes = CacheLimit.getCappedValue();
			Boolean bMutable = false;
			// The decoder gets both the pixel cap and the byte cap from CacheLimit, and is asked
			// for an immutable bitmap.
			ImageSlot imageSlot = BitmapUtil.decodeImageRect(imagePath, null, maxSize, capbytes, bMutable, config );
			// Result code 1000 marks success. A null bitmap is still passed on, and onImageLoaded
			// logs and handles it.
			if( imageSlot.bitmap == null || imageSlot.resultCode != 1000 )
				logError( "NullBmp", imageSlot.resultCode );

			return imageSlot.bitmap;
		}

		@Override
		protected final void onPostExecute( Bitmap result )
		{
			super.onPostExecute( result );
			showDelayTimer.cancel();
			// A cancelled task leaves the activity alone here. onCancelled has already dismissed
			// the dialog.
			if( isCancelled() )
				return;

			ActivityLocateEyes activity = activityRef.get();
			if( activity != null ){
				// clear the ProgressDialog
				activity.dismissProgressDialog();

				activity.onImageLoaded( result );
			} else {
				// With the activity gone, logError also finds no activity, so this is dropped.
				logError( "activityRefNULL", 0 );
			}
		}
	}

	private void dismissProgressDialog(){
		try{
			if( ActivityLocateEyes.progressDialog != null && ActivityLocateEyes.progressDialog.isShowing() )
				ActivityLocateEyes.progressDialog.dismiss();
		} catch( IllegalArgumentException ex ){
			tracker.logError(screenName, "DismissProgressDialogIAEx", 0);
		} catch( Exception ex ){
			tracker.logError(screenName, "DismissProgressDialogEx", 0);
		} finally{
			// The static reference is cleared even when dismiss throws.
			ActivityLocateEyes.progressDialog = null;
		}
	}

	public final void onImageLoaded(Bitmap bitmap) {
		if(bitmap == null) {
			tracker.logError(screenName, "ThreadCompleteBMPNull", 0);
			// Every path out of this method clears loadTask, so the next onResume can start a new
			// load.
			loadTask = null;
			return;
		}

		if(locateCanvas == null){
			tracker.logError(screenName, "ThreadCompleteImCanvasNull", 0);
			loadTask = null;
			return;
		}

		// A false result is only logged, and the screen stays open.
		if(!locateCanvas.setImage(bitmap))
			tracker.logError(screenName, "ThreadCompleteSetImNull", 0);

		loadTask = null;
		
		SharedPreferences prefs =
				this.getSharedPreferences( NiceEyesLiveApp.getDefaultPrefsName(), Context.MODE_PRIVATE );
		// The help tips open automatically only on the first image load ever, tracked by a flag in
		// the default preferences.
		if( prefs.getBoolean( "bLocEyeFirstTime", true ) ){
			prefs.edit().putBoolean( "bLocEyeFirstTime", false ).apply();
			onHelpClicked();
		}
	}

}

/*
 * Runs a live camera screen: frames from a CameraController arrive in onFrame, go to native code
 * that draws them on the preview surface, and can be captured to a JPEG or encoded into a
 * temporary MP4 through AvRecorder. onCreate loads the saved per-camera resolutions and facing,
 * wires the surface and orientation callbacks and loads the native face tracker models. onResume
 * opens the camera; onPause closes it or ends a recording; onStop writes the resolutions back. The
 * needResize flag is set on surface creation, on camera restarts and on 180-degree display turns,
 * and it makes the next frame recompute rotation, mirroring and preview size and reinitialise
 * native rendering. Capture requests are flags read on the frame callback, so they take effect on
 * the following frame, and subclasses supply the screen name, layout and per-frame native
 * processing.
 */
package com.brirato.niceeyeslive;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brirato.niceeyeslive.recorder.AvRecorder;
import com.brirato.vyslib.AndroidUtils;
import com.brirato.vyslib.BitmapUtil;
import com.brirato.vyslib.ImageSlot;
import com.brirato.vyslib.StorageUtils;
import com.brirato.vyslib.b.CameraController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses must provide processFrame, getScreenName and getLayoutResource; the class passes
 * itself to the CameraController it creates in onCreate and receives preview frames through
 * onFrame.
 */
public abstract class ActivityLiveBase
		extends BaseAdActivity
		implements CameraController.FrameListener
{
	static
	{
		// Loaded once when the class is initialised, before any native method below can run; if
		// the library cannot be loaded, the class cannot be used at all.
		System.loadLibrary("niceeyeslive");
	}
	private final boolean initialized = false;
	/**
	 * Replaced in onCreate by the subclass's screen name, which then tags every tracker log from
	 * this class.
	 */
	protected String logTag = "ActivityLiveBase";

	//NDK JNI Native function imports--------------------------------------------------------------//

	//Face landmark NDK descriptor
	abstract int processFrame(byte[] frameData, Surface previewSurface, boolean videoRecording);
	/**
	 * Called when a recording starts, with the recorder's colour format; a nonzero result is only
	 * logged.
	 */
	private static native int SetEncoderPixelFormat(int pixelFormat);
	/**
	 * Called from onFrame on each resize with the frame size, display width, rotation in degrees,
	 * a 0/1 mirror flag, the preview surface and the watermark bitmap; a nonzero result is logged.
	 */
	private static native int NDKInit(int frameW, int frameH, int surfW, int frameRot, int enableFlip, Surface previewOut, Bitmap watermark);
	protected static native int NeonType();
	/**
	 * Fills the given bitmap, which onFrame sizes to the rotated frame; 0 means success.
	 */
	private static native int CaptureImage(Bitmap target);
	/**
	 * Chooses which overlay visibility rule onFrame applies; it is false unless a subclass sets
	 * it.
	 */
	protected boolean faceTrackingEnabled = false;
	private final String detectionModelPath = "facetracking/fd20160621.model";
	private final String landmarkModelPath = "facetracking/fa20160614.model";
	/**
	 * Loads the detection and landmark models from the APK assets in onCreate; a nonzero result is
	 * logged and startup continues.
	 */
	private static native int jniFaceTrackerInitAsset(String regModelPath, String shapeModelPath, AssetManager assetManager);
	/**
	 * Its result is read on every frame to decide whether the overlay image is shown.
	 */
	private static native int TrackingFace();

	//ImageViews
	ImageView videoIcon;
	ImageView overlayView;

	//Surface Views for drawing
	protected SurfaceView previewView;

	//Buttons/Menus
	RelativeLayout videoTile;
	RelativeLayout cameraTile;
	RelativeLayout eyeColorTile;

	//Inherited classes redefine below functions
	@Override
	abstract String getScreenName();
	@Override
	abstract int getLayoutResource();

	//Camera facing and camera alerts
	boolean frontCamera = true;
	/**
	 * Holds the most recent camera error dialog so that onStop can dismiss it.
	 */
	private AlertDialog cameraAlertDialog = null;

	//Capture stuff
	private String capturedImagePath = null;

	//Video recording
	private int recordLimitSeconds = 300;
	/**
	 * System.nanoTime() when recording started; each frame's time is compared with it to apply
	 * recordLimitSeconds.
	 */
	private long recordStartTime= 0;
	/**
	 * Read by the orientation listener, the frame callback and the menu handlers; while true,
	 * resizes, camera switches and resolution changes are all suppressed.
	 */
	protected Boolean recording = false;
	private AvRecorder recorder = null;
	/**
	 * Always the same tmp.mp4 under the app's "videos" directory; it is cleared before each
	 * recording and handed to the playback screen.
	 */
	private String tmpVideoPath;

	//Camera and frame processor
	private CameraController camera;
	/**
	 * Set by surfaceCreated, by restartCamera and by the orientation listener; onFrame clears it
	 * and does the resize work once.
	 */
	private boolean needResize;
	/**
	 * Set in surfaceChanged and cleared in onDestroy; onFrame skips frame processing while it is
	 * null.
	 */
	private SurfaceHolder surfaceHolder;
	/**
	 * The preview size the camera actually opened with, which may differ from the requested size.
	 */
	int frameWidth, frameHeight, displayWidth;
	/**
	 * Degrees (0, 90, 180 or 270) computed on resize; at 90 or 270 the capture bitmap and the
	 * recorder use swapped width and height.
	 */
	protected int frameRotation;
	private int previewDrawWidth, previewDrawHeight;

	//Camera resolution
	private final int defaultBackWidth = 1280;
	private final int defaultBackHeight = 720;
	private final int defaultFrontWidth = 1280;
	private final int defaultFrontHeight = 720;
	/**
	 * Requested sizes per camera; startCamera overwrites them with the size actually opened, and
	 * onStop persists them.
	 */
	int camFrontWidth = 1280, camFrontHeight = 720, camBackWidth = 1280, camBackHeight = 720;

	//Class object for handling UI rotation
	private OrientationEventListener orientationListener = null;

	//Settings Persist
	private final String prefKeyBackWidth= "cambackW";
	private final String prefKeyBackHeight= "cambackH";
	private final String prefKeyFrontWidth= "camfrontW";
	private final String prefKeyFrontHeight= "camfrontH";
	private final String prefKeyDirection= "camdirection";

	private AlertDialog resolutionDialog = null;
	/**
	 * Set by the camera button and consumed by the next onFrame call, which does the capture on
	 * the frame thread.
	 */
	boolean captureRequested = false;

	/**
	 * Reused across captures while the size is unchanged; it is kept after capture so it can be
	 * saved once write permission is granted.
	 */
	Bitmap capturedBitmap=null;

	/**
	 * Request code that onRequestPermissionsResult checks to recognise its own storage permission
	 * request.
	 */
	private final int permissionRequestWrite = 10201;

	/**
	 * Display rotation constant at the last resize, -1 before the first one; the orientation
	 * listener compares against it.
	 */
	int lastRotation = -1;
	/**
	 * Only changes in processFrame's error code are logged, so an error that repeats every frame
	 * is logged once until a different code appears.
	 */
	int lastNdkError = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set before the base onCreate runs, because this class inflates its own layout below with
		// getLayoutResource.
		skipLayout = true;
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this call has
		// to come first.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		logTag = getScreenName();

		//Inflate from resource layout file.
		setContentView(getLayoutResource());

		//Sets up majority of GUI elements.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		Drawable d = new ColorDrawable(ContextCompat.getColor(this, R.color.primary_vtrans));
		actionBar.setBackgroundDrawable(d);

		videoTile = (RelativeLayout) findViewById(R.id.imagetileVideo);
		videoIcon = (ImageView) findViewById(R.id.ivVideo);
		cameraTile = (RelativeLayout) findViewById(R.id.imagetileCamera);
		eyeColorTile = (RelativeLayout) findViewById(R.id.imagetileEyeColor);

		//Read the settings for camera's last user requested resolution.
		SharedPreferences prefs = getSharedPreferences(NiceEyesLiveApp.getPrefsName(this), Context.MODE_PRIVATE);
		// Missing keys fall back to 1280x720 for both cameras, and to the front camera for the
		// facing.
		camBackWidth = prefs.getInt(prefKeyBackWidth, defaultBackWidth);
		camBackHeight = prefs.getInt(prefKeyBackHeight, defaultBackHeight);
		camFrontWidth = prefs.getInt(prefKeyFrontWidth, defaultFrontWidth);
		camFrontHeight = prefs.getInt(prefKeyFrontHeight, defaultFrontHeight);
		frontCamera = prefs.getBoolean(prefKeyDirection, true);

		//Setup orientation listener, requests a resize when the display flips by 180 degrees
		orientationListener = new OrientationEventListener(this)
		{
			int lastOrientation = -1;
			@Override
			public final void onOrientationChanged(int orientation)
			{
				// Orientation is locked while recording, so no resize is requested then.
				if(recording)
					return;

				// The sensor reports degrees often; an unchanged value is ignored.
				if(orientation == lastOrientation)
					return;

				lastOrientation = orientation;

				int currentRotation = getWindowManager().getDefaultDisplay().getRotation();


				// Surface rotation constants are 0 to 3 for 0, 90, 180 and 270 degrees, so a
				// difference of 2 is a half turn, e.g. ROTATION_90 (1) to ROTATION_270 (3) gives
				// 2; the frame rotation must then be recomputed.
				if(Math.abs(currentRotation-lastRotation)==2)
				{
					needResize = true;
				}
			}
		};

		//--Setup Camera video view and its callbacks
		//Camera Preview
		camera = new CameraController(this);
		overlayView = (ImageView)findViewById(R.id.surfaceViewOverlay);
		needResize = false;
		previewView = (SurfaceView) findViewById(R.id.surfaceViewPreview);
		previewView.getHolder().addCallback(new SurfaceHolder.Callback()
		{
			//method is called when a change in the size of the surface view occurs.
			@Override
			public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
			{
				// The holder is kept so its surface can be passed to native code on each frame.
				surfaceHolder = holder;
			}

			@Override
			public final void surfaceCreated(SurfaceHolder holder)
			{
				// The orientation listener runs only while the preview surface exists.
				if(orientationListener != null)
					orientationListener.enable();

				// A new surface has no native renderer bound yet, so the next frame must call
				// NDKInit.
				needResize = true;
			}

			@Override
			public final void surfaceDestroyed(SurfaceHolder holder)
			{
				if(orientationListener != null)
					orientationListener.disable();
			}
		});

		//Create the video file recorder.
		recorder = new AvRecorder();

		// The value NeonType returns is reported as a user property when analytics is available.
		int neonType = NeonType();
		if(tracker.analytics != null)
			tracker.analytics.setUserProperty("NeonType", Integer.toString(neonType));

		int ret = jniFaceTrackerInitAsset(detectionModelPath, landmarkModelPath, getResources().getAssets());
		if(ret != 0)
			tracker.logErrorValue(logTag, "jniFaceTrackerInitAsset", ret);

		// Resolves tmpVideoPath at startup and deletes any leftover tmp.mp4.
		prepareTmpVideoFile();
	} //end onCreate()

	@Override
	public void onResume()
	{
		super.onResume();
		// onPause releases the camera, so it is reopened each time the activity resumes.
		startCamera();
		updateThumbnail();
	}

	@Override
	public void onPause()
	{
		// stopRecording also stops the camera; passing true keeps it from opening the playback
		// screen while pausing.
		if(recording)
			stopRecording(true);
		else
			stopCamera();
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		surfaceHolder = null;
		super.onDestroy();
	}

	@Override
	public void onStop()
	{
		//Save the camera's last resolution for the next time
		SharedPreferences prefs = getSharedPreferences(NiceEyesLiveApp.getPrefsName(this), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(prefKeyBackWidth, camBackWidth);
		editor.putInt(prefKeyBackHeight, camBackHeight);
		editor.putInt(prefKeyFrontWidth, camFrontWidth);
		editor.putInt(prefKeyFrontHeight, camFrontHeight);
		editor.putBoolean(prefKeyDirection, frontCamera);
		editor.apply();

		//Clean up dialogs
		if(cameraAlertDialog != null)
			cameraAlertDialog.dismiss();
		if(resolutionDialog != null)
			resolutionDialog.dismiss();
		super.onStop();
	}

	/**
	 * Toggles between the front and back cameras and reopens the camera.
	 */
	private void switchCamera()
	{
		//Switch between front and back camera
		frontCamera = !frontCamera;
		// restartCamera reopens with the other facing's saved resolution.
		restartCamera();
	}

	/**
	 * Used after a facing or resolution change; needResize makes the next frame reinitialise
	 * native rendering with the new frame size.
	 */
	final void restartCamera()
	{
		stopCamera();
		startCamera();
		needResize = true;
	}

	/**
	 * Opens the camera with the saved size for the current facing. A locked camera or a missing
	 * camera for the chosen facing shows a dialog and returns; any other failure status is only
	 * logged, and the method goes on to read the preview size and start the preview.
	 */
	private void startCamera()
	{
		int w,h;

		//Determine the camera resolution to be used based on the camera type and previous user settings
		if(frontCamera)
		{
			w = camFrontWidth;
			h = camFrontHeight;
		}
		else
		{
			w = camBackWidth;
			h = camBackHeight;
		}

		// The controller may pick a different size than requested, so the actual preview size is
		// read from it afterwards.
		CameraController.CameraStatus camOpenStatus = camera.open(w, h, frontCamera);

		if(camOpenStatus != CameraController.CameraStatus.Success)
		{
			tracker.logError(logTag, "CamStartInitFailed", camOpenStatus.toString());
			if(camOpenStatus == CameraController.CameraStatus.CamLocked)
			{
				// The dialog only informs; its button does nothing beyond closing it.
				cameraAlertDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.alert_camlocked_title)
						.setMessage(R.string.alert_camlocked_msg)
						.setCancelable(true)
						.setNegativeButton(R.string.alert_camlocked_btn, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
							}
						}).show();
				return;
			}
		}

		// The positive button flips the facing through switchCamera and retries with the other
		// camera; the dialog cannot be cancelled.
		if(frontCamera && (camOpenStatus == CameraController.CameraStatus.NoFrontCamera))
		{
			tracker.logErrorCode(logTag, "CamStartNoFrontCam", 0);
			cameraAlertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.alert_nocameraFront_title)
					.setMessage(R.string.alert_nocameraFront_msg)
					.setCancelable(false)
					.setPositiveButton(R.string.alert_nocameraFront_pos, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							//fallback to using back camera
							switchCamera();
						}
					})
					.setNegativeButton(R.string.alert_nocameraFront_neg, null).show();
			return;
		}
		else if(!frontCamera && (camOpenStatus == CameraController.CameraStatus.NoBackCamera))
		{
			tracker.logErrorCode(logTag, "CamStartNoBackCam", 0);
			cameraAlertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.alert_nocameraBack_title)
					.setMessage(R.string.alert_nocameraBack_msg)
					.setCancelable(false)
					.setPositiveButton(R.string.alert_nocameraBack_pos, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							//fallback to using front camera
							switchCamera();
						}
					})
					.setNegativeButton(R.string.alert_nocameraBack_neg, null).show();
			return;
		}
		// Frame sizes come from the opened preview, not from the request.
		frameWidth = camera.previewWidth;
		frameHeight = camera.previewHeight;
		displayWidth = frameWidth;

		// Storing the actual size lets the resolution dialog preselect it and onStop persist it.
		if(frontCamera)
		{
			camFrontWidth = frameWidth;
			camFrontHeight = frameHeight;
		}
		else
		{
			camBackWidth = frameWidth;
			camBackHeight = frameHeight;
		}

		CameraController.CameraStatus  camStartStatus = camera.startPreview();
		if(camStartStatus != CameraController.CameraStatus.Success)
			tracker.logError(logTag, "CamStartFailed", camStartStatus.toString());
	}

	/**
	 * Stops the preview before releasing the camera; NullCamera counts as success, so stopping a
	 * camera that never opened logs nothing.
	 */
	private void stopCamera()
	{
		CameraController.CameraStatus camStopStatus = camera.stopPreview();
		if(!(camStopStatus == CameraController.CameraStatus.Success || camStopStatus == CameraController.CameraStatus.NullCamera))
			tracker.logError(logTag, "CamStopFail", camStopStatus.toString());

		CameraController.CameraStatus camReleaseStatus = camera.release();
		if(!(camReleaseStatus == CameraController.CameraStatus.Success || camReleaseStatus == CameraController.CameraStatus.NullCamera))
			tracker.logError(logTag, "CamStopReleaseFail", camReleaseStatus.toString());
	}

	//Called to inflate the menu.
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_activity_live, menu);

		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id = item.getItemId();
		if(id == R.id.action_switchcam)
		{
			// The recorder was started with the current frame size, so switching is refused with a
			// toast while recording.
			if(recording)
			{
				AndroidUtils.showToast(getString(R.string.err_notwhilerecording), 1, this);
				return false;
			}
			switchCamera(); //switch camera
			return true;
		}
		else if(id == R.id.action_videosize)
		{
			//Cannot chage while video is being recorded.
			if(recording)
			{
				AndroidUtils.showToast(getString(R.string.err_notwhilerecording), 1, this);
				return false;
			}

			//User wants to choose a video resolution
			List<CharSequence> entries = new ArrayList<>();
			int selItem = 0;
			//fill with video size options
			if(camera == null)
			{
				tracker.logErrorCode(logTag, "CamResNullCam", 0);
				return true;
			}
			// Supported preview sizes as reported by the controller for the open camera; the
			// dialog lists them in this order.
			final List<Camera.Size> sizes = camera.previewSizes;
			if(sizes == null || sizes.size() <= 0)
			{
				tracker.logErrorCode(logTag, "CamResNull", 0);
				return true;
			}
			// Builds one "WxH" label per size and preselects the one matching the current facing's
			// saved size. With more than one size, the first gets the cam_slowest suffix and the
			// last the cam_fastest suffix, e.g. three sizes give "1920x1080 (…)", "1280x720",
			// "640x480 (…)".
			for(int i=0;i<sizes.size();i++)
			{
				final int currentW = sizes.get(i).width;
				final int currentH = sizes.get(i).height;
				if((frontCamera && ((currentW == camFrontWidth) && (currentH == camFrontHeight))) ||
						(!frontCamera && ((currentW == camBackWidth) && (currentH == camBackHeight))))
					selItem =i;
				String curRes = currentW + "x" + currentH;
				if(sizes.size() > 1)
				{
					if(i == 0)
						curRes += " (" + getString(R.string.cam_slowest) + ")";
					else if(i == (sizes.size()-1))
						curRes += " (" + getString(R.string.cam_fastest) + ")";
				}
				entries.add(curRes);
			}

			//Prepare a dialog box for user to choose a resolution
			DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int item)
				{
					// One listener serves both list taps, whose indexes are 0 or more, and the
					// cancel button, whose BUTTON_NEGATIVE constant is negative, so the two cannot
					// clash.
					if(item == DialogInterface.BUTTON_NEGATIVE)
					{
						//do nothing
					}
					else
					{
						//resolution changed
						boolean resChanged = false;
						// The tapped index addresses sizes directly, since entries were built in
						// the same order.
						Camera.Size selSize = sizes.get(item);
						if(frontCamera)
						{
							if((camFrontHeight != selSize.height) || (camFrontWidth != selSize.width))
								resChanged = true;
							camFrontHeight = selSize.height;
							camFrontWidth = selSize.width;
						}
						else
						{
							if((camBackHeight != selSize.height) || (camBackWidth != selSize.width))
							resChanged = true;
							camBackHeight = selSize.height;
							camBackWidth = selSize.width;
						}
						dialog.dismiss();
						// The camera is reopened only when the size really changed.
						if(resChanged)
							restartCamera();
					}
				}
			};
			//Display the video resolution selection dialog box.
			CharSequence[] entriesCS = entries.toArray(new CharSequence[entries.size()]);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_resolutions_title);
			builder.setSingleChoiceItems(entriesCS, selItem, dialogListener);
			builder.setNegativeButton(R.string.dialog_btn_cancel, dialogListener);
			builder.setCancelable(true);
			resolutionDialog = builder.create();
			// Removing the dim keeps the live preview visible behind the dialog.
			resolutionDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			resolutionDialog.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Per-frame pipeline: optional resize and native reinit, native drawing, pending capture,
	 * overlay visibility, then video encoding or auto-stop.
	 */
	@Override
	public final void onFrame(byte[] frameData)
	{
		long startNS = System.nanoTime();
		if(needResize)
		{
			needResize = false;
			if(previewView == null)
				tracker.logErrorCode(logTag, "ResizeSurfaceNull", 0);

			if(frameWidth <= 0 || frameHeight <= 0)
				tracker.logErrorCode(logTag, "ResizeSurfaceBadSize", 0);

			// Stored so the orientation listener can detect a later half turn against this value.
			lastRotation = getWindowManager().getDefaultDisplay().getRotation();
			//Camera orientation: (orientationl) of the camera module w.r.t the natural orientation of device in the given camera-facing (cameraDir)
			int deviceRotation=0;
			switch (lastRotation)
			{
				case Surface.ROTATION_90:
				{
					deviceRotation = 90;
				}
				break;

				case Surface.ROTATION_180:
					deviceRotation = 180;
					break;

				case Surface.ROTATION_270:
					deviceRotation = 270;
					break;
			}

			int enableMirror;


			int finalDirection = camera.orientation;

			// Front camera: (sensor orientation + device rotation) mod 360, then 0 and 180 are
			// swapped because the image is mirrored. E.g. orientation 270 with ROTATION_90 gives
			// (270+90)%360=0, remapped to 180. Back camera: (orientation - device + 360) mod 360,
			// e.g. 90 with ROTATION_270 gives (90-270+360)%360=180.
			if(camera.frontFacing)
			{
				//Mirror
				enableMirror = 1;
				//rotate
				frameRotation = (finalDirection + deviceRotation) % 360;

				//Front cam is displayed mirrored, remap 0 to 180
				if(frameRotation == 0)
					frameRotation = 180;
				else if(frameRotation == 180) //and remap 180 to 0
					frameRotation = 0;

			}
			else
			{
				//Use direct orientation w.r.t the device.
				frameRotation = (finalDirection - deviceRotation + 360) % 360;
				enableMirror = 0;
			}


			//Frame gets rotated before rendering hence approx. has to be rotated ok here as well.
			float aspectRatio = (float) frameWidth / frameHeight;

			if(frameRotation == 90 || frameRotation == 270)
				aspectRatio = (float)frameHeight/frameWidth;

			final DisplayMetrics dm = getResources().getDisplayMetrics();
			int maxW = dm.widthPixels;
			int maxH = dm.heightPixels;

			// Fills the screen height first, then caps the width. On a 1080x2340 screen with ratio
			// 0.5625: width 2340*0.5625=1316 > 1080, so width becomes 1080 and height
			// 1080/0.5625=1920.
			previewDrawHeight = maxH;
			previewDrawWidth = (int) ((float)previewDrawHeight * aspectRatio);

			if(previewDrawWidth > maxW)
			{
				previewDrawWidth = maxW;
				previewDrawHeight = (int) ((float) previewDrawWidth / aspectRatio);
			}

			// The watermark is decoded on every resize and passed to NDKInit even when decoding
			// returned null; the null result is only logged.
			Bitmap watermarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);
			if(watermarkBitmap == null)
				tracker.logErrorCode(logTag, "ResizeSurfaceBmpWMNull", 0);

			int ndkInitResult = NDKInit(frameWidth, frameHeight, displayWidth, frameRotation, enableMirror, surfaceHolder.getSurface(), watermarkBitmap);

			if(ndkInitResult != 0)
				tracker.logErrorValue(logTag, "NDKInit", ndkInitResult);

			// The SurfaceView is resized to the computed box and centred, so the drawn frame keeps
			// its aspect ratio.
			RelativeLayout.LayoutParams canvasParams = new RelativeLayout.LayoutParams(previewDrawWidth, previewDrawHeight);
			canvasParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			previewView.setLayoutParams(canvasParams);
		}

		// Without a surface or frame data, this frame skips drawing, capture, overlay updates and
		// encoding.
		if((surfaceHolder == null) || (frameData == null))
			return;


		//Call NDK function to process the frame and draw on the preview surface provided.

		int processFrameRV = processFrame(frameData, surfaceHolder.getSurface(), recording);
		if(processFrameRV != 0)
		{
			if (lastNdkError != processFrameRV)
			{
				lastNdkError = processFrameRV;
				tracker.logErrorValue(logTag, "NDKProcessImage", processFrameRV);
			}
		}

		//Capture requested from the UI
		if(captureRequested)
		{
			captureRequested=false;

			// The bitmap takes the rotated frame's dimensions, e.g. 1280x720 at rotation 90
			// becomes 720x1280.
			int bw = frameWidth;
			int bh = frameHeight;
			if(frameRotation == 90 || frameRotation == 270)
			{
				bw = frameHeight;
				bh = frameWidth;
			}

			// The bitmap is only reallocated when the required size changes.
			if(capturedBitmap == null || capturedBitmap.getWidth() != bw || capturedBitmap.getHeight() != bh)
			{
				capturedBitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
			}

			int captureRV = CaptureImage(capturedBitmap);
			if(captureRV != 0)
			{
				tracker.logErrorValue(logTag, "NDKCaptureImage", captureRV);
				AndroidUtils.showToast(getString(R.string.capturefail), 2, this);
			}
			else
			{
				//Check if save file permission has been obtained
				boolean saveFileNow = false;
				// From Android M, writing needs a runtime grant; when it is requested,
				// onRequestPermissionsResult saves the bitmap already captured here.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
					{
						if(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
							AndroidUtils.showToast(getString(R.string.needwritepermission2_photo), 2, this);
						requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestWrite);
					}
					else
						saveFileNow = true;
				}
				else
					saveFileNow = true; //Permission is granted at install time before Android M
				if(saveFileNow)
					saveCapturedImage();
			}

		}

		//Show or hide the overlay image depending on the face tracking result and recording state.
		if(overlayView != null)
		{
			// TrackingFace is called on every frame whether or not tracking is enabled.
			int faceTrackResult = TrackingFace();

			// With tracking enabled, results 0 and 1 show the overlay when not recording, and
			// results above 1 hide it; while recording, a result of 1 or less leaves visibility
			// unchanged. With tracking disabled, a result of 0 or less shows it when not
			// recording, and anything else hides it.
			if(faceTrackingEnabled)
			{
				if(faceTrackResult <= 1)
				{

					if((faceTrackResult == 0) && !recording)
					{
						overlayView.setVisibility(View.VISIBLE);
					}
					else if(faceTrackResult == 1 && !recording)
					{
						overlayView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					overlayView.setVisibility(View.GONE);
				}
			}
			else
			{
				if(faceTrackResult <= 0 && !recording)
					overlayView.setVisibility(View.VISIBLE); //face tracking not enabled, show the overlay image
				else
					overlayView.setVisibility(View.GONE);
			}
		}

		if(recording)
		{
			// The limit in nanoseconds: 300 s gives 3.0e11 ns; beyond it, recording stops and
			// playback opens.
			double time_diff_permitted = 1000000000.0 * recordLimitSeconds; //SECONDS

			if((startNS - recordStartTime) > time_diff_permitted)
				stopRecording(false);
			else
				recorder.encodeVideoFrame(frameData, startNS);
		}
	}//END of public final void onFrame(byte[] frameData)

	//reloads the captured image thumbnail
	private void updateThumbnail()
	{
		ImageView capturethumb = (ImageView)findViewById(R.id.capturethumb);
		if(capturethumb != null)
		{
			if(capturedImagePath != null)
			{
				// The thumbnail is decoded from the saved file, so it reflects what was written to
				// storage.
				int w= (int) AndroidUtils.dpToPx(100.0f, this.getResources());
				// A w*w pixel budget keeps the thumbnail near 100dp square. A result code other than
				// 1000 is treated as a failed decode and hides the thumbnail.
				ImageSlot slot = BitmapUtil.decodeImageRect(capturedImagePath, null, w*w, -1, Boolean.FALSE, Bitmap.Config.RGB_565);
				if((slot == null) || (slot.resultCode != 1000) || (slot.bitmap == null))
				{
					capturedImagePath = null;
					capturethumb.setImageBitmap(null);
					capturethumb.setVisibility(View.GONE);
				}
				else
				{
					capturethumb.setImageBitmap(slot.bitmap);
					capturethumb.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				capturethumb.setImageBitmap(null);
				capturethumb.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Opens the image viewer with the last saved image path under the "inimfile" extra.
	 */
	public void OnThumbClick(View v)
	{
		Intent intent = new Intent(this, ActivityImageViewer.class);
		intent.putExtra("inimfile", capturedImagePath);
		startActivity(intent);
	}


	/**
	 * Capture is deferred: the next onFrame call sees the flag and grabs the rendered frame; if
	 * the camera is not open, it is started first.
	 */
	public void buttonCameraOnClick(View v)
	{
		tracker.logSelectContent(logTag, "CaptureImageOrVideo", "Image");
		if(camera == null || !camera.isOpen())
		{
			tracker.logErrorCode(logTag, "CamButtonCaptureNotStarted", 0);
			startCamera();
		}

		captureRequested = true;
	}

	/**
	 * Reached from onFrame when write permission is present, or from onRequestPermissionsResult
	 * after it is granted.
	 */
	private void saveCapturedImage()
	{
		if(capturedBitmap == null)
		{
			tracker.logErrorCode(logTag, "SaveBitmapCapturedBmpNull", 0);
			return;
		}
		File f = StorageUtils.getPictureFile(this, getString(R.string.app_name));

		if(f == null)
		{
			tracker.logErrorCode(logTag, "SaveBitmapNullFile", 0);
			AndroidUtils.showToast(getString(R.string.capturefailsd), 3, this);
		}
		else
		{
			try
			{
				// The stream is closed before the compression result is checked, so a failure
				// still releases the file.
				FileOutputStream out = new FileOutputStream(f);
				boolean compressed = capturedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				// A failed compression, e.g. on a full storage, is a failed save.
				if(!compressed)
					throw new Exception("JPEG compression failed");
				AndroidUtils.showToast(getString(R.string.capturesuccess) + " (" + f.getAbsolutePath() + ")", 3, this);
				// The media scanner broadcast makes the new JPEG visible to gallery apps.
				Uri fileUri = Uri.fromFile(f);
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
				sendBroadcast(mediaScanIntent);
				// Remembering the path lets updateThumbnail and OnThumbClick use the new image.
				capturedImagePath = f.getAbsolutePath();
				updateThumbnail();
			}
			catch(Exception ex)
			{
				tracker.logErrorCode(logTag, "SaveBitmapEx", 0);
				AndroidUtils.showToast(getString(R.string.capturefailsd), 3, this);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults)
	{
		// Only the storage request made in onFrame is handled here.
		if(requestCode != permissionRequestWrite)
		{
			tracker.logErrorCode(logTag, "PermissionResultBadCB", 0);
			return;
		}
		boolean resultMissing = false;
		if((grantResults == null) || (grantResults.length <= 0))
		{
			tracker.logErrorCode(logTag, "PermissionResultGrantResultNull", 0);
			resultMissing = true;
		}
		// A missing grant result counts as denied, so nothing is saved.
		if(resultMissing || grantResults[0] != PackageManager.PERMISSION_GRANTED)
		{
			AndroidUtils.showSnackbar(findViewById(R.id.root), getString(R.string.needwritepermission_photo));
			return;
		}
		saveCapturedImage();
	}

	/**
	 * Ends a recording: stops the camera and the recorder and restores the button tiles; the
	 * camera stays closed until onResume or a capture button reopens it. With silent false, the
	 * playback screen opens on the finished file.
	 */
	private void stopRecording(boolean silent)
	{
		if(recording)
		{
			recording = false;
			stopCamera();
			videoTile.setBackgroundResource(R.drawable.button_round);
			videoIcon.setImageResource(R.drawable.ic_videocam);
			cameraTile.setVisibility(View.VISIBLE);
			eyeColorTile.setVisibility(View.VISIBLE);
			if(recorder != null)
			{
				// The recorder is stopped before playback opens, so the player receives the
				// completed tmp.mp4.
				recorder.stop();
				if(!silent)
					openVideoPlayback();
			}
			else
				tracker.logErrorCode(logTag, "StopRecVidRecNullOnStop", 0);
			// Releases the orientation lock applied when recording started.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

	}

	/**
	 * Toggles recording: a press while recording stops it, otherwise it opens the camera if
	 * needed, starts the recorder and locks the orientation.
	 */
	public void buttonVideoOnClick(View v)
	{
		if(recorder == null)
		{
			tracker.logErrorCode(logTag, "VidButtonClickRecNull", 0);
			recorder = new AvRecorder();
		}
		if(recording)
		{
			stopRecording(false);
			return;
		}
		tracker.logSelectContent(logTag, "CaptureImageOrVideo", "Video");
		// The start time is taken before the camera start and file preparation, and it is the
		// reference for the 300-second limit.
		recordStartTime = System.nanoTime();

		//Just in case the video button is clicked even before the camera could initialize
		if(camera == null || !camera.isOpen())
		{
			tracker.logErrorCode(logTag, "StartRecCamNotStarted", 0);
			startCamera();
		}

		// Deletes the previous tmp.mp4, so each recording reuses the same path from an empty file.
		prepareTmpVideoFile();

		if(frameWidth<=0 || frameHeight <=0)
		{
			tracker.logErrorCode(logTag, "StartRecVidRecBadSize", 0);
			return;
		}

		if(recorder != null)
		{
			int initResult;
			//Record with the size of the rotated frame
			if(frameRotation == 90 || frameRotation == 270)
				initResult = recorder.start(frameHeight, frameWidth, tmpVideoPath);
			else
				initResult = recorder.start(frameWidth, frameHeight, tmpVideoPath);

			if(initResult != 0)
			{
				tracker.logErrorCode(logTag, "StartRecInitFail", initResult);
				return;
			}

			//change the surface pixel format
			int videoColorFormat = recorder.videoColorFormat;

			int frmtResult = SetEncoderPixelFormat(videoColorFormat);
			if(frmtResult != 0)
				tracker.logErrorValue(logTag, "EncoderPixelFormatBad", videoColorFormat);

			// recording is set even when the pixel format call failed; that result is only logged.
			// A failed start returned above.
			recording = true;

			//Lock current orientation.
			Display display = getWindowManager().getDefaultDisplay();
			// Maps the current rotation and screen shape to a fixed requested orientation, so the
			// screen cannot rotate mid-recording; the orientation listener also ignores changes
			// while recording.
			int rotation = display.getRotation();

			int width;
			int height;
			// Before HONEYCOMB_MR2 the display size comes from the older getWidth/getHeight calls,
			// later from getSize.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
			{
				width = display.getWidth();
				height = display.getHeight();
			}
			else
			{
				Point size = new Point();
				display.getSize(size);
				width = size.x;
				height = size.y;
			}

			switch(rotation)
			{
				case Surface.ROTATION_90:
					if(width <= height) // Device default landscape
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					else // Device default portrait
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				case Surface.ROTATION_180:
					if(height > width) // Device default portrait
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					else // Device default landscape
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					break;
				case Surface.ROTATION_270:
					if(width > height) // Device default portrait
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					else // Device default landscape
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				default:
					if(height > width) // Device default portrait
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					else // Device default Landscape
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
			}

			// The video tile shows the stop icon, and the camera and eye-colour tiles are hidden
			// until stopRecording restores them.
			videoTile.setBackgroundResource(R.drawable.button_roundaccent);
			videoIcon.setImageResource(R.drawable.ic_videostop);
			cameraTile.setVisibility(View.GONE);
			eyeColorTile.setVisibility(View.GONE);
		}
		else
			tracker.logErrorCode(logTag, "StartRecVidRecNull", 0);
	}

	/**
	 * If the videos directory is unavailable, tmpVideoPath keeps its previous value, which is null
	 * on the first call.
	 */
	private void prepareTmpVideoFile()
	{
		File path = StorageUtils.getAppSubDirectory("videos", this);
		if(path == null)
		{
			tracker.logErrorCode(logTag, "ResetTmpVidFileNull", 0);
			return;
		}
		File tmpmp4 = new File(path, "tmp.mp4");
		if(tmpmp4.exists())
			tmpmp4.delete();

		tmpVideoPath = tmpmp4.getAbsolutePath();
	}

	/**
	 * Passes the temporary video path under the "iin_vidfile" extra to the playback screen.
	 */
	private void openVideoPlayback()
	{
		Intent intent = new Intent(this, ActivityVideoPlayBack.class);
		intent.putExtra("iin_vidfile", tmpVideoPath);
		startActivity(intent);
	}
}

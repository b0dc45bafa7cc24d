/*
 * Live camera screen that recolors the user's eyes in every preview frame through native code. The
 * chosen eye variant and the blend strength live in an EyeParams that is loaded from shared
 * preferences in onCreate and saved back in onStop. A seek bar maps linearly onto the blend value.
 * Picking a new color in ActivityChooserEyeColor sets pendingEyeChange, so the next processFrame
 * call pushes that color to the native side before processing the frame.
 */
package com.brirato.niceeyeslive;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.widget.SeekBar;

import com.brirato.vyslib.AndroidUtils;
import com.brirato.vyslib.ImageSlot;

public class ActivityLive extends ActivityLiveBase {

	private final String logTag2 = "ActivityLive";
	EyeDatabase eyeDatabase;
	protected EyeParams settings;
	/**
	 * Starts true so the first frame sends the stored eye color to native code. processFrame
	 * clears it and onActivityResult sets it again.
	 */
	private boolean pendingEyeChange = true;

	// parameters for eye blend
	private final float minBlend = 0.15f;
	private final float maxBlend = 1.f;
	int blendProgress = 0;
	/**
	 * Progress 0..100 maps linearly onto 0.15..1.0, so progress 50 gives 0.15 + 0.85 * 0.5 =
	 * 0.575.
	 */
	private final int maxProgress = 100;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		settings = new EyeParams();
		SharedPreferences prefs = getSharedPreferences( NiceEyesLiveApp.getPrefsName(this), Context.MODE_PRIVATE );
		if( settings == null )
			settings = new EyeParams();
		settings.load( prefs, true );

		// setup the SeekBar for alpha values
		SeekBar bar = (SeekBar) findViewById( R.id.seekbar_blend );
		bar.setMax( maxProgress );
		// This is the inverse of the onProgressChanged mapping: a stored eyeBlend of 0.575 gives
		// (0.425 / 0.85) * 100 = 50. The int cast truncates, so a round trip can lose one step.
		blendProgress = (int) (((settings.eyeBlend-minBlend) / (maxBlend - minBlend)) * (maxProgress-0));
		bar.setProgress( blendProgress );
		bar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch( SeekBar seekBar ) {
			}

			@Override
			public void onStartTrackingTouch( SeekBar seekBar ) {
			}

			@Override
			public void onProgressChanged( SeekBar seekBar, int progress, 
					boolean fromUser ) {
					blendProgress = progress;
					// Runs on every change, whether from the user or set in code, and processFrame
					// reads the new value on its next call.
					settings.eyeBlend = minBlend + (maxBlend - minBlend)*( ((float) blendProgress) / (maxProgress-0));
			}
		});

		eyeDatabase = new EyeDatabase();
	}

	@Override
	protected final String getScreenName(){
		return "ActivityLive";
	}
	
	@Override
	protected final int getLayoutResource(){
		return R.layout.activity_live;
	}

	@Override
	public void onStop(){
		// save preferences
		SharedPreferences prefs = getSharedPreferences( NiceEyesLiveApp.getPrefsName(this), Context.MODE_PRIVATE );
		SharedPreferences.Editor ed = prefs.edit();
		if( settings != null )
			settings.save( ed, true );
		ed.apply();

		super.onStop();
	}

	@Override
	protected final int processFrame(byte[] data, Surface orientedSurface, boolean videoRecording){
		if( pendingEyeChange ){
			pendingEyeChange = false;
			// Variants are indexed by eye set, then by eye id. Only the left eye's pair is read,
			// since onActivityResult writes the same pair to both eyes.
			EyeDatabase.EyeVariant variant = eyeDatabase.variants.get(settings.leftEye[0]).get(settings.leftEye[1]);
			if( variant.kind == EyeDatabase.ResultKind.COPY ){
				try {
					// The variant image is decoded at 300 by 300 in ARGB_8888 and recycled as soon
					// as jniSetEyeColorBitmap returns.
					ImageSlot slot = eyeDatabase.loadVariant( this, settings.leftEye[0], settings.leftEye[1], 300, 300, 0, Bitmap.Config.ARGB_8888 );
					if( slot.resultCode != 1000 )
						tracker.logError(logTag2, "ProcImBmpErr", slot.resultCode);
					if( slot.bitmap == null )
						tracker.logError(logTag2, "ProcImagempNull", slot.resultCode);
					Bitmap b = slot.bitmap;
					int res = ActivityLive.jniSetEyeColorBitmap( b, variant.preserveOriginal );
					if( res != 0 )
						tracker.logErrorValue(logTag2, "jniSetEyeColorBitmap", res );
					if( b != null )
						b.recycle();
				}
				catch(Exception e){
					// The flag was already cleared above, so a failed load is not retried until
					// another color is chosen.
					tracker.logError(logTag2, "ProcImBmpOpenEx", 0);
				}
			} else if( variant.kind == EyeDatabase.ResultKind.NATURAL ){
				// NATURAL variants use only their first tint, passed as hue, saturation and value.
				int res = ActivityLive.jniSetEyeColorHSV( variant.tints[0].hue, variant.tints[0].saturation, variant.tints[0].value, variant.preserveOriginal );
				if( res != 0 )
					tracker.logErrorValue(logTag2, "jniSetEyeColorHSV", res );
			} else if( variant.kind == EyeDatabase.ResultKind.NOCHANGE ){
				int res = ActivityLive.jniSetEyeColorNone();
				if( res != 0 )
					tracker.logErrorValue(logTag2, "jniSetEyeColorNone", res );
			}
		}
		// The last argument is 1 while recording: the native side then writes the frame for the
		// encoder back into data. The native result is returned unchanged to the caller.
		return ActivityLive.jniProcessFrame( data, orientedSurface, settings.eyeBlend, videoRecording ? 1 : 0 );
	}

	public void buttonEyeColorOnClick( View view ){
		// Changing color during recording is refused with a toast.
		if( recording == true )
			AndroidUtils.showToast( getString(R.string.err_notwhilerecording), 1, this );
		else{
			// Let the user choose an eye color
			Intent intent = new Intent( this, ActivityChooserEyeColor.class );
			// Request code 322 ties the chooser's reply to the check in onActivityResult.
			startActivityForResult( intent, 322 );
		}
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );

		if( requestCode == 322 ){
			if( resultCode == RESULT_OK ){
				if( data != null ){

					// accept the data
					Integer row = data.getIntExtra( "eyeset", 1 );
					// Missing extras fall back to eye set 1 and eye id 8.
					Integer col = data.getIntExtra( "eyeid", 8 );

					// Integer is unboxed against the int array elements, so this compares values,
					// not references. A setup still pending from onCreate stays pending.
					if( pendingEyeChange || settings.leftEye[0] != row || settings.leftEye[1] != col ){
						settings.leftEye[0] = row;
						settings.leftEye[1] = col;
						settings.rightEye[0] = row;
						settings.rightEye[1] = col;
						pendingEyeChange = true;
					}
					else // if the settings didn't actually change, don't re-initialize
						pendingEyeChange = false;
				}
			}
		}
	}

	private static native int jniProcessFrame(byte[] fromYUVBuf, Surface toSurface, float eyeBlend, int recording);
	private static native int jniSetEyeColorBitmap( Bitmap bitmap, boolean preserveOriginal );
	private static native int jniSetEyeColorHSV( int hue, float saturation, float brightness, boolean preserveOriginal );
	private static native int jniSetEyeColorNone();
}

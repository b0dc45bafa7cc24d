/*
 * Shows a full-screen prompt built from intent extras: a title, a text, an image resource and a
 * URL. The result goes back to the caller when the user answers. Yes returns RESULT_OK with the
 * URL under "iout_url", and No returns RESULT_CANCELED with no data. onResume hides the system
 * bars and the action bar every time the screen comes to the front.
 */
package com.brirato.vyslib;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirato.niceeyeslive.R;

public class ActivityFullScreenAd extends AppCompatActivity {

	private String text, title;
	private String url;
	private int imageResId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullscreenad);
		Intent in = this.getIntent();
		title = in.getStringExtra("iin_title");
		text = in.getStringExtra("iin_text");
		// A missing image extra gives resource id 0.
		imageResId = in.getIntExtra("iin_image", 0);
		url = in.getStringExtra("iin_url");
		
		TextView titleView = (TextView) findViewById(R.id.tvTitle);
		TextView textView = (TextView) findViewById(R.id.tvDesc);
		ImageView imageView = (ImageView) findViewById(R.id.ivImage);

		titleView.setText(title);
		textView.setText(text);
		imageView.setImageResource(imageResId);	
	} // /onCreate(Bundle)

	@Override
	public void onResume() {
		// The immersive-sticky flag exists only from KitKat onward, so older versions keep their
		// system bars. The flags are set here rather than in onCreate so they are applied again
		// after each resume.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View decorView = getWindow().getDecorView();
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
		} // API19

		ActionBar actionBar = getActionBar();
		// The null check covers themes that have no platform action bar.
		if (actionBar != null) actionBar.hide();

		super.onResume();
	} // /onResume()

	/**
	 * The View parameter gives the signature an android:onClick handler needs. The URL read in
	 * onCreate is passed back unchanged.
	 */
	public void YesOnClick(View v) {
		Intent i = new Intent();
		i.putExtra("iout_url", url);
		this.setResult(Activity.RESULT_OK, i);
		finish();
	} // /YesOnClick(View)

	public void NoOnClick(View v) {
		this.setResult(Activity.RESULT_CANCELED);
		finish();
	} 
	
} // /class ActivityFullScreenAd

/*
 * Full-screen viewer for one image file whose path arrives in the "inimfile" intent extra.
 * onCreate decodes the file into an ImageView wrapped by a PhotoViewAttacher for pinch zoom and
 * pan. Decode failures are reported through the tracker and are not shown to the user. The action
 * bar menu lets the user go back, delete the file along with its MediaStore entry, share it
 * through a send chooser, or see its path in a dialog.
 */
package com.brirato.niceeyeslive;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brirato.vyslib.AndroidUtils;
import com.brirato.vyslib.BitmapUtil;
import com.brirato.vyslib.ImageSlot;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ActivityImageViewer extends BaseAdActivity {

	String imagePath;
	private ImageView imageView;
	PhotoViewAttacher zoomHelper;
	private final String logTag = "ActivityImageViewer";

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		LinearLayout adTemplate = (LinearLayout) this.findViewById(R.id.adPlaceHolder );
		loadNativeAd( getString(R.string.google_ads_id_nativeadv_imageviewer), adTemplate );
		
		Intent intent = getIntent();
		imagePath = intent.getStringExtra( "inimfile" );
		imageView = (ImageView) this.findViewById(R.id.imZoomPan);
		// The attacher wraps the view before any bitmap is set, so zoomHelper.update() is called
		// below once the decoded image is in place to re-fit it with FIT_CENTER.
		zoomHelper = new PhotoViewAttacher(imageView);
		zoomHelper.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		if(imageView != null){
			// Decodes at full size, since -1 is passed for both limits; success is signalled by
			// result code 1000, and any other value is logged as the error code.
			ImageSlot slot = BitmapUtil.decodeImageRect(imagePath, null, -1, -1, false, Bitmap.Config.RGB_565 );
			if( slot != null && slot.bitmap != null && slot.resultCode == 1000 ){
				if( imageView != null ){
					imageView.setImageBitmap(slot.bitmap);
				}
				if( zoomHelper != null )
					zoomHelper.update();
			}
			else if( slot != null )
				tracker.logError(screenName, "LoadImBmpErr", slot.resultCode );
			else
				tracker.logError(screenName, "LoadImBmpNull", 0 );
		}
		else
			tracker.logError(screenName, "NullImViewOnLoad", 0 );
	}

	@Override
	public void onDestroy(){
		zoomHelper.cleanup();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate( R.menu.menu_activity_imageviewer, menu );

		return true;
	}

	@Override
	protected final String getScreenName(){
		return "ActivityImageViewer";
	}

	@Override
	protected final int getLayoutResource(){
		return R.layout.activity_imageviewer;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		// Handle item selection
		switch (item.getItemId()) {
		// The up arrow only finishes this activity, returning to whatever launched it.
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_deleteimage:
			// Deletion runs only after confirmation. With cancelable set to false, the dialog
			// closes only through one of its two buttons.
			AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this)
			.setTitle( R.string.dialog_deleteim_title )
			.setMessage( R.string.dialog_deleteim_msg )
			.setCancelable( false )
			.setPositiveButton( R.string.dialog_deleteim_pos, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if( imagePath != null ){
						File image = new File( imagePath );
						if( image.exists() ){
							// The lookup below matches MediaStore rows whose DATA column equals
							// the file's absolute path. Only the first matching row is deleted,
							// through its ID-based content URI, so the media index stops listing
							// the removed file.
							image.delete();
						    // also remove the image from the media store
						    Context inContext = ActivityImageViewer.this;
						    String pathToDelete = image.getAbsolutePath();
							String[] projection = new String[] { MediaStore.Images.Media._ID };
							String selection = MediaStore.Images.Media.DATA + " = ?";
							String[] selectionArgs = new String[] { pathToDelete };
						    ContentResolver cr = inContext.getContentResolver();
						    Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						    Cursor imagecursor = cr.query( queryUri, projection, selection, selectionArgs, null );
						    if (imagecursor.moveToFirst()) {
						        long image_id = imagecursor.getLong(imagecursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
						        Uri uri = ContentUris.withAppendedId(    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,    image_id);
						        cr.delete(uri, null, null);
						    }
						    imagecursor.close();
							// The viewer closes only when a file existed at imagePath. Otherwise
							// the dialog just closes and the activity stays open.
							finish();
						}
					}
				}
			})
			.setNegativeButton( R.string.dialog_deleteim_neg, null );

			deleteDialog.create().show();
			return true;
		case R.id.action_shareimage:
			Uri uri;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				uri = FileProvider.getUriForFile(this, "com.brirato.niceeyeslive.provider", new File(imagePath));
			} else {
				uri = Uri.fromFile(new File(imagePath));
			}

			Intent intent = new Intent( Intent.ACTION_SEND );
			// The MIME type is set to image/jpeg whatever the file's actual format.
			intent.setType("image/jpeg");
			intent.putExtra( Intent.EXTRA_STREAM, uri );
			// If no installed app handles this ACTION_SEND, a snackbar reports it instead of
			// opening an empty chooser.
			if( !AndroidUtils.isIntentResolvable( intent, this ) ){
				AndroidUtils.showSnackbar( this.findViewById((R.id.root)), getString( R.string.error_imageshare_nointent ) );
			}
			else{
				startActivity( Intent.createChooser(intent, getString(R.string.dialog_imageshare_title)));
			}
			return true;
		case R.id.action_info:
			// The message is the localized label followed by the full file path. The close
			// button's listener is empty, so pressing it only dismisses the dialog.
			String msg = getString(R.string.dialog_imageinfo_msg) + " " + imagePath;
			AlertDialog.Builder infoDialog = new AlertDialog.Builder(this)
			.setCancelable( true )
			.setTitle(R.string.dialog_imageinfo_title)
			.setMessage(msg)
			.setNegativeButton( R.string.dialog_imageinfo_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});

			infoDialog.create().show();

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}

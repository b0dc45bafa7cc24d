/*
 * Robolectric tests for the two screens reached from live mode: the image viewer opened from the
 * capture thumbnail, and video playback opened after a recording. Each test starts from a live
 * screen opened with LiveModeTest's setup, capture and record helpers. The MediaScanner shadow
 * replaces media scanning and posts each answer to the main looper with the fixed SCANNED uri.
 * Work that finishes off the main thread is awaited with waitFor, which sleeps and idles the
 * looper until a condition holds.
 */
package com.brirato.niceeyeslive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.media.MediaCodecInfo;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.VideoView;

import com.brirato.vyslib.AssetUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The screens live mode leads to: the image viewer (photo thumbnail) and video playback (video tile). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp", shadows = LiveMediaTest.MediaScanner.class)
public class LiveMediaTest {
	/**
	 * The uri that every scan reports; the video share check expects exactly this as the sent
	 * stream.
	 */
	static final Uri SCANNED = Uri.parse("content://media/external/video/media/7");

	/** The device's media scanner: answers each scan, on its own time, with the file's media uri. */
	@Implements(MediaScannerConnection.class)
	public static class MediaScanner {
		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
			// Posting instead of calling at once keeps the answer asynchronous, so the code under
			// test only sees it after the main looper is idled. Only the first path is reported.
			new Handler(Looper.getMainLooper()).post(() -> callback.onScanCompleted(paths[0], SCANNED));
		}
	}

	@Before
	public void setUp() {
		LiveModeTest.setUpDevices();
	}

	/**
	 * Tries up to 500 times, 10 ms apart (about 5 seconds), idling the main looper after each
	 * sleep so callbacks posted by background work can run. The final assert fails the test if the
	 * condition never became true.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Sends a down and then an up 50 ms later at (100, 100), straight to the view with no looper
	 * involved. Two taps 150 ms apart form a double tap.
	 */
	static void tap(ImageView view, long time) {
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	@Test
	public void thumbnailOpensViewerThatZoomsSharesShowsInfoAndDeletes() throws Exception {
		ActivityLive live = LiveModeTest.openLive().get();
		File photo = LiveModeTest.capture(live);
		live.findViewById(R.id.capturethumb).performClick();
		// The viewer is built from the intent that the thumbnail click started, and idling lets
		// work posted during setup run.
		ActivityImageViewer viewer = Robolectric.buildActivity(ActivityImageViewer.class, shadowOf(live).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();

		ImageView image = viewer.findViewById(R.id.imZoomPan);
		// Capture saves the frame turned to portrait, so the decoded image is H (480) pixels wide.
		assertEquals(LiveModeTest.H, image.getDrawable().getIntrinsicWidth());
		float[] before = new float[9], after = new float[9];
		image.getImageMatrix().getValues(before);
		long now = SystemClock.uptimeMillis();
		tap(image, now);
		tap(image, now + 150);
		// Runs messages posted within the next second, so a timed zoom can reach its end before
		// the matrix is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		image.getImageMatrix().getValues(after);
		// The double tap must more than scale the image by 1.5 on the x axis.
		assertTrue(after[Matrix.MSCALE_X] > before[Matrix.MSCALE_X] * 1.5f);

		assertTrue(shadowOf(viewer).clickMenuItem(R.id.action_shareimage));
		// The started activity is a chooser, and the real send intent travels inside it as
		// EXTRA_INTENT.
		Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.brirato.niceeyeslive.provider", stream.getAuthority());
		// Reading through the content resolver proves that the provider uri leads back to the
		// captured file, byte for byte.
		try (InputStream in = viewer.getContentResolver().openInputStream(stream)) {
			assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
		}

		assertTrue(shadowOf(viewer).clickMenuItem(R.id.action_info));
		assertEquals("File: " + photo.getAbsolutePath(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// the device's media store, which holds no row for the photo
		shadowOf(viewer.getContentResolver()).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new BaseCursor() {
			// Returning false from moveToFirst models a query that finds no row. Deletion must
			// still remove the file and close the viewer.
			@Override public boolean moveToFirst() { return false; }
			@Override public void close() {}
		});
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.action_deleteimage));
		// The menu item only opens a confirmation, so the viewer stays open until the positive
		// button is pressed.
		assertFalse(viewer.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(photo.exists());
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void videoTileLeadsToPlaybackThatPlaysSavesSharesAndAsksBeforeLeaving() throws Exception {
		// Recording needs an encoder that takes semi-planar input, or no video file is written.
		LiveModeTest.addEncoder(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		Intent intent = LiveModeTest.record(LiveModeTest.openLive().get());
		File video = new File(intent.getStringExtra("iin_vidfile"));
		ActivityVideoPlayBack playback = Robolectric.buildActivity(ActivityVideoPlayBack.class, intent).setup().get();
		// The loading dialog stays up until the player reports it is prepared.
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // loading
		// Robolectric's VideoView takes the path; the player then reports it is prepared
		ShadowVideoView view = Shadow.extract(playback.findViewById(R.id.video_view));
		assertEquals(video.getPath(), view.getVideoPath());
		view.getOnPreparedListener().onPrepared(new MediaPlayer());
		// Once prepared, the loading dialog is gone and the video is playing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(((VideoView) playback.findViewById(R.id.video_view)).isPlaying());

		playback.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Video not saved", shadowOf(exit).getTitle().toString());
		// While the video is unsaved, back asks first; the negative button keeps the screen open.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(playback.isFinishing());

		File movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Eye Editor");
		assertTrue(shadowOf(playback).clickMenuItem(R.id.action_savevideo));
		// The copy is done off the main thread, so this waits until exactly one file of the
		// video's length appears in the folder.
		waitFor(() -> movies.list() != null && movies.list().length == 1 && new File(movies, movies.list()[0]).length() == video.length());
		assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(movies.listFiles()[0].toPath()));
		assertNotEquals(0, AssetUtils.copyFile(video.getPath(), "/dev/full")); // a full disk fails the copy

		// another app that takes videos
		ComponentName other = new ComponentName("com.example.share", "com.example.share.Send");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(other);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "video/mp4");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(other, filter);
		// Sharing goes through the media scan. The chooser starts only after the posted scan
		// answer runs, which is why waitFor is needed.
		assertTrue(shadowOf(playback).clickMenuItem(R.id.action_sharevideo));
		waitFor(() -> shadowOf(playback).peekNextStartedActivity() != null);
		Intent send = shadowOf(playback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("video/mp4", send.getType());
		assertEquals(SCANNED, send.getParcelableExtra(Intent.EXTRA_STREAM));

		// After saving, back finishes the screen at once, with no dialog.
		playback.onBackPressed();
		assertTrue(playback.isFinishing());
	}
}

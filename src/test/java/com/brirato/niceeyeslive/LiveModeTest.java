/*
 * Robolectric tests for live mode, plus static helpers that LiveMediaTest also calls. The helpers
 * set up the devices, open the live screen through home, feed synthetic NV21 frames, capture a
 * photo, record a video and register a pass-through H.264 encoder. Frames go in through the shadow
 * camera's preview callback, followed by idling the main looper, so each capture or recording step
 * finishes inside the test's own call. Saved JPEGs are decoded and checked for which quarter is
 * white, which reveals the rotation and mirroring applied. setUpDevices must run before openLive,
 * because it registers the cameras and grants the permissions the screen needs.
 */
package com.brirato.niceeyeslive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Live mode from the start: home -> Live card, with Robolectric's cameras feeding NV21 frames. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp")
public class LiveModeTest {
	/**
	 * The fed frames are 640x480. That is one of the registered preview sizes, and it is the one
	 * checked first in the resolution dialog.
	 */
	static final int W = 640, H = 480;

	@Before
	public void setUp() {
		setUpDevices();
	}

	/**
	 * Each camera is opened only so that its shadow parameters can be given preview sizes. It is
	 * then released so the activity can open it.
	 */
	static void setUpDevices() {
		// camera 0 faces back (sensor at 90 degrees), camera 1 front (270), as on most phones
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			info.orientation = id == 0 ? 90 : 270;
			ShadowCamera.addCameraInfo(id, info);
			Camera c = Camera.open(id);
			ShadowCamera.ShadowParameters p = Shadow.extract(c.getParameters());
			p.initSupportedPreviewSizes();
			// The sizes are added in no order, so any largest-first order in the dialog comes from
			// the app. The resolution test expects 1280x718 and 176x144 not to be listed.
			for (int[] s : new int[][]{{320, 240}, {640, 368}, {1280, 718}, {176, 144}, {640, 480}, {352, 288}})
				p.addSupportedPreviewSize(s[0], s[1]);
			c.release();
		}
		// All three permissions are granted here; captureWaitsForTheWritePermission takes one back
		// afterwards.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// the public folders (Pictures, Movies) under the external storage, as on a device
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		// FileProvider keeps the roots it read first in a static cache, which outlives a test's folders
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}

	/** Home -> Live card -> the started live screen, its preview surface created as a window would. */
	static ActivityController<ActivityLive> openLive() {
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		// Idling lets the card list lay out its children, so the second card (index 1) exists when
		// it is clicked.
		ShadowLooper.idleMainLooper();
		((RecyclerView) home.findViewById(R.id.cardList)).getChildAt(1).performClick();
		// The live screen is built from the intent that the card click started.
		ActivityController<ActivityLive> c = Robolectric.buildActivity(ActivityLive.class, shadowOf(home).getNextStartedActivity()).setup();
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(c.get().findViewById(R.id.surfaceViewPreview))).getFakeSurfaceHolder();
		// Each registered callback is told the surface exists before the 720x1280 size change, the
		// order a real surface follows.
		for (SurfaceHolder.Callback cb : holder.getCallbacks())
			cb.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 720, 1280);
		return c;
	}

	static Camera camera(Activity live) {
		// Reads the activity's private field camera, then that object's own field camera, which
		// holds the android Camera.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(live, "camera"), "camera");
	}

	/** A W x H NV21 frame: bright top-left quarter, dark elsewhere; chroma V 200, U 60. */
	static byte[] frame() {
		// NV21 holds W*H luma bytes followed by W*H/2 interleaved chroma bytes, V before U. That
		// is 640*480*3/2 = 460800 bytes, with chroma starting at 307200.
		byte[] f = new byte[W * H * 3 / 2];
		for (int i = W * H; i < f.length; i += 2) {
			f[i] = (byte) 200;
			f[i + 1] = 60;
		}
		// Luma rows 0 to 239, columns 0 to 319, are set to 255. This is the top-left quarter.
		for (int y = 0; y < H / 2; y++)
			Arrays.fill(f, y * W, y * W + W / 2, (byte) 255);
		return f;
	}

	static void feed(Activity live, byte[] frame) {
		// A copy is sent so the app can keep or change the buffer without touching the caller's
		// array. Idling then runs posted work such as saving and updating the UI.
		shadowOf(camera(live)).invokePreviewCallback(frame.clone());
		ShadowLooper.idleMainLooper();
	}

	static File[] photos() {
		File[] f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Eye Editor").listFiles();
		// listFiles gives null while the folder does not exist yet, for example before the first
		// capture.
		return f == null ? new File[0] : f;
	}

	/** Camera tile, then the next frame is captured; returns the saved photo. */
	static File capture(Activity live) {
		List<File> before = Arrays.asList(photos());
		live.findViewById(R.id.imagetileCamera).performClick();
		feed(live, frame());
		assertEquals(before.size() + 1, photos().length);
		// The assert above checks that exactly one file was added, and this returns whichever file
		// was not listed before.
		return Arrays.stream(photos()).filter(f -> !before.contains(f)).findFirst().get();
	}

	static Bitmap decode(File f) {
		return BitmapFactory.decodeFile(f.getPath());
	}

	/** Which quarter of the picture is white: "TL", "TR", "BL" or "BR". */
	static String whiteQuarter(Bitmap b) {
		// Samples green at the centre of each quarter: i % 2 picks the column at 1/4 or 3/4 of the
		// width, and i / 2 picks the row. For a 480x640 image, i = 3 samples (360, 480). Every
		// quarter brighter than 128 is appended, so two white quarters give "TLTR" and none gives
		// "".
		String q = "";
		for (int i = 0; i < 4; i++)
			if (Color.green(b.getPixel((i % 2 * 2 + 1) * b.getWidth() / 4, (i / 2 * 2 + 1) * b.getHeight() / 4)) > 128)
				q += new String[]{"TL", "TR", "BL", "BR"}[i];
		return q;
	}

	@Test
	public void cameraTileSavesTheCurrentFrameAsJpegAndShowsThumbnail() {
		ActivityLive live = openLive().get();
		// The thumbnail stays hidden until the first capture.
		assertEquals(View.GONE, live.findViewById(R.id.capturethumb).getVisibility());
		File photo = capture(live);
		assertTrue(photo.getName().endsWith(".jpg"));
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Eye Editor"), photo.getParentFile());
		Bitmap b = decode(photo);
		assertEquals(H, b.getWidth());
		assertEquals(W, b.getHeight());
		// The capture is 480x640 with the white area at the bottom right. That matches the front
		// camera at rotation 0 in the switch test's table.
		assertEquals("BR", whiteQuarter(b));
		assertTrue(ShadowToast.getTextOfLatestToast().toString().contains(photo.getAbsolutePath()));
		assertEquals(View.VISIBLE, live.findViewById(R.id.capturethumb).getVisibility());

		live.findViewById(R.id.capturethumb).performClick();
		Intent viewer = shadowOf(live).getNextStartedActivity();
		assertEquals(ActivityImageViewer.class.getName(), viewer.getComponent().getClassName());
		assertEquals(photo.getAbsolutePath(), viewer.getStringExtra("inimfile"));
	}

	@Test
	public void switchCameraReopensTheOtherCameraAndCapturesFollowItsRotationAndMirror() {
		// {display rotation, white quarter from the back camera (id 0), from the front (mirrored)}
		Object[][] cases = {{Surface.ROTATION_0, "TR", "BR"}, {Surface.ROTATION_90, "TL", "TR"}};
		for (Object[] c : cases) {
			((ShadowDisplay) Shadow.extract(ShadowDisplay.getDefaultDisplay())).setRotation((Integer) c[0]);
			ActivityController<ActivityLive> controller = openLive();
			ActivityLive live = controller.get();
			for (int i = 0; i < 2; i++) {
				// The open camera's id (0 or 1) selects the expected quarter c[1 + id] for this
				// case.
				int id = ShadowCamera.getLastOpenedCameraId();
				Camera before = camera(live);
				assertEquals(c[1 + id], whiteQuarter(decode(capture(live))));
				// Each switch must release the old camera and start previewing on the other one;
				// two rounds bring back the first camera.
				assertTrue(shadowOf(live).clickMenuItem(R.id.action_switchcam));
				assertTrue(shadowOf(before).isReleased());
				assertEquals(1 - id, ShadowCamera.getLastOpenedCameraId());
				assertTrue(shadowOf(camera(live)).isPreviewing());
			}
			// Each case's activity is torn down before the next case opens a new one.
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void resolutionDialogListsSizesLargestFirstAndReopensAtThePick() {
		ActivityLive live = openLive().get();
		assertTrue(shadowOf(live).clickMenuItem(R.id.action_videosize));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog shadow = shadowOf(dialog);
		// Only four sizes are listed, largest first. The first is marked slowest and the last
		// fastest.
		assertEquals("[640x480 (slowest), 640x368, 352x288, 320x240 (fastest)]", Arrays.toString(shadow.getItems()));
		// The current size, 640x480, is preselected at position 0.
		assertEquals(0, dialog.getListView().getCheckedItemPosition());
		Camera before = camera(live);
		// Item 3 is 320x240. Picking it releases the camera and reopens one with that preview
		// size.
		shadow.clickOnItem(3);
		assertTrue(shadowOf(before).isReleased());
		Camera.Size size = camera(live).getParameters().getPreviewSize();
		assertEquals(320, size.width);
		assertEquals(240, size.height);
	}

	@Test
	public void eyeColourTileOpensChooserAndTheChoiceReachesTheNextFrameButNotWhileRecording() {
		// An encoder is needed because the end of this test starts a recording.
		addEncoder(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		ActivityLive live = openLive().get();
		feed(live, frame());
		live.findViewById(R.id.imagetileEyeColor).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(live).getNextStartedActivityForResult();
		assertEquals(ActivityChooserEyeColor.class.getName(), chooser.intent.getComponent().getClassName());
		// Clearing the started activities lets the final assertNull see only what the refused
		// click starts.
		shadowOf(live).clearNextStartedActivities();
		// Plays the chooser's reply of set 1, id 1, which is applied to both eyes.
		shadowOf(live).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("eyeset", 1).putExtra("eyeid", 1));
		// what the next frame hands to the native side
		assertArrayEquals(new int[]{1, 1}, live.settings.leftEye);
		assertArrayEquals(new int[]{1, 1}, live.settings.rightEye);
		// Clearing the log first means only errors logged while handling this one frame are
		// counted.
		ShadowLog.clear();
		feed(live, frame());
		assertEquals(0, ShadowLog.getLogsForTag("FirebaseAnalytics").stream().filter(l -> l.msg.startsWith("error")).count());

		live.findViewById(R.id.imagetileVideo).performClick();
		// The handler is called directly during recording; it must only show a toast and start
		// nothing.
		live.buttonEyeColorOnClick(null);
		assertEquals("Not while recording.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(live).getNextStartedActivity());
	}

	@Test
	public void blendSliderSetsTheBlendPassedWithEachFrameAndIsKept() {
		ActivityController<ActivityLive> controller = openLive();
		ActivityLive live = controller.get();
		SeekBar bar = live.findViewById(R.id.seekbar_blend);
		assertEquals(41, bar.getProgress()); // the default blend 0.5
		bar.setProgress(0);
		assertEquals(0.15f, live.settings.eyeBlend, 1e-6);
		bar.setProgress(100);
		assertEquals(1f, live.settings.eyeBlend, 1e-6);
		controller.pause().stop().destroy();
		// A freshly opened live screen shows 100, so the slider value outlives the destroyed
		// activity.
		assertEquals(100, ((SeekBar) openLive().get().findViewById(R.id.seekbar_blend)).getProgress());
	}

	@Test
	public void captureGoesToTheAppsOwnFolderWhenPicturesCannotBeMade() throws Exception {
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Eye Editor");
		// The parent is made first so createNewFile can succeed. The plain file it creates then
		// stands in the way of creating the folder.
		folder.getParentFile().mkdirs();
		assertTrue(folder.createNewFile()); // a plain file where the folder should be
		ActivityLive live = openLive().get();
		live.findViewById(R.id.imagetileCamera).performClick();
		feed(live, frame());
		// The fallback folder has the same name under the app's external files directory. A width
		// of H shows the same rotation is applied.
		File[] own = new File(live.getExternalFilesDir(null), "Eye Editor").listFiles();
		assertEquals(1, own.length);
		assertEquals(H, decode(own[0]).getWidth());
	}

	@Test
	public void captureWaitsForTheWritePermission() {
		// This denial overrides the grant made in setUpDevices.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityLive live = openLive().get();
		live.findViewById(R.id.imagetileCamera).performClick();
		int before = photos().length;
		feed(live, frame());
		// The frame is taken, but nothing is written until the permission arrives.
		assertEquals(before, photos().length);
		ShadowActivity.PermissionsRequest request = shadowOf(live).getLastRequestedPermission();
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

		// A denied result saves nothing. A granted result saves the pending photo without another
		// frame being fed.
		live.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals(before, photos().length);
		live.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(before + 1, photos().length);
		assertEquals(View.VISIBLE, live.findViewById(R.id.capturethumb).getVisibility());
	}

	/** An H.264 encoder that hands its input on unchanged, so the file holds the frames it was given. */
	static void addEncoder(int colorFormat) {
		MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_MIME, "video/avc");
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
						.setIsEncoder(true).setColorFormats(new int[]{colorFormat}).build()).build());
		// The input and output buffers each hold one frame, W*H*3/2 = 460800 bytes. The codec
		// copies its input straight to its output.
		ShadowMediaCodec.addEncoder("test.avc.encoder", new ShadowMediaCodec.CodecConfig(W * H * 3 / 2, W * H * 3 / 2, (in, out) -> out.put(in)));
	}

	/** Video tile on, two frames, video tile off: returns the playback screen's intent. */
	static Intent record(ActivityLive live) {
		live.findViewById(R.id.imagetileVideo).performClick();
		feed(live, frame());
		feed(live, frame());
		// The second click stops the recording, which starts the playback screen.
		live.findViewById(R.id.imagetileVideo).performClick();
		return shadowOf(live).getNextStartedActivity();
	}

	@Test
	public void videoTileRecordsTheRotatedFramesAndStopOpensPlayback() throws Exception {
		addEncoder(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		ActivityLive live = openLive().get();
		Intent playback = record(live);
		assertEquals(ActivityVideoPlayBack.class.getName(), playback.getComponent().getClassName());
		File video = new File(playback.getStringExtra("iin_vidfile"));
		// The recording is written as tmp.mp4 inside a folder named videos.
		assertEquals("videos" + File.separator + "tmp.mp4", video.getParentFile().getName() + File.separator + video.getName());
		// front camera, portrait: the frame turned to 480x640 and mirrored (white bottom-right), in
		// the encoder's NV12: U,V pairs
		byte[] expected = new byte[W * H * 3 / 2];
		for (int i = W * H; i < expected.length; i += 2) {
			expected[i] = 60;
			expected[i + 1] = (byte) 200;
		}
		// Luma rows 320 to 639, columns 240 to 479, are white. This is the bottom-right quarter of
		// a 480x640 picture.
		for (int y = W / 2; y < W; y++)
			Arrays.fill(expected, y * H + H / 2, y * H + H, (byte) 255);
		byte[] data = Files.readAllBytes(video.toPath());
		// The mp4 container wraps the frames in other bytes, so the raw frame is searched for
		// anywhere in the file.
		assertTrue(indexOf(data, expected) >= 0);
	}

	/**
	 * A plain left-to-right scan that returns the first start position, or -1 if the part never
	 * occurs. An empty part matches at 0.
	 */
	static int indexOf(byte[] data, byte[] part) {
		for (int i = 0; i + part.length <= data.length; i++)
			if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) return i;
		return -1;
	}

	@Test
	public void recordingStopsByItselfAfter300Seconds() {
		addEncoder(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		ActivityLive live = openLive().get();
		live.findViewById(R.id.imagetileVideo).performClick();
		// Backdating the start by 299 s keeps the next frame under the limit, so recording goes on
		// and the camera tile stays hidden.
		ReflectionHelpers.setField(live, "recordStartTime", System.nanoTime() - 299_000_000_000L);
		feed(live, frame());
		assertEquals(View.GONE, live.findViewById(R.id.imagetileCamera).getVisibility());
		// At 301 s the limit is passed, so the next frame ends the recording, brings back the
		// camera tile and opens playback.
		ReflectionHelpers.setField(live, "recordStartTime", System.nanoTime() - 301_000_000_000L);
		feed(live, frame());
		assertEquals(View.VISIBLE, live.findViewById(R.id.imagetileCamera).getVisibility());
		assertEquals(ActivityVideoPlayBack.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
	}
}

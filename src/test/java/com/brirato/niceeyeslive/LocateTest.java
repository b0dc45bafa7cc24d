/*
 * Walks the eye-location screens under Robolectric and hands each screen's intent to the next. The
 * test writes marked points straight into the canvas views' fields, taps Done through the bottom
 * toolbar, checks the extras of the intent that was started, then builds the next activity from
 * that intent. Points travel as fractions of the whole image, but each later screen shows a crop,
 * so the asserts trace crop fractions back to image fractions. AsyncTasks go to a paused executor,
 * and open drains it before idling the main looper, so decoded bitmaps are in place before any
 * assertion.
 */
package com.brirato.niceeyeslive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirato.vyslib.AppResources;
import com.brirato.vyslib.BitmapUtil;
import com.brirato.vyslib.ImageSlot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** Locate eyes -> iris -> lids -> the editor hub, on a 400x300 photo: red left half, blue right half. */
@RunWith(RobolectricTestRunner.class)
public class LocateTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Queues the screens' AsyncTask work until runAll, so background decoding happens only where
	 * open asks for it.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	private String image;

	@Before
	public void setUp() throws Exception {
		// Must be installed before any activity starts a task; tasks sent to the default executor
		// would not be drained by open.
		ShadowPausedAsyncTask.overrideExecutor(background);
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		canvas.drawColor(Color.RED);
		// drawColor first fills the whole bitmap red, then the clip limits the blue fill to x 200
		// to 400, giving a red left half and a blue right half.
		canvas.clipRect(200, 0, 400, 300);
		canvas.drawColor(Color.BLUE);
		File file = new File(app.getFilesDir(), "face.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// JPEG does not keep exact colours, which is why assertCrop compares channels with a
			// tolerance of 40 instead of exact values.
			photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		image = file.getPath();
	}

	private <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup takes the activity to resumed, and the background run then finishes its decode
		// tasks. Only after that does idling deliver the results they posted to the main looper,
		// so reversing the two steps would leave the image unset.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		background.runAll();
		idle();
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps Done in the bottom toolbar (its menu names ButtonDoneOnClick) and returns the next screen's intent. */
	private static Intent done(Activity activity, int toolbarId) {
		Toolbar bar = (Toolbar) activity.findViewById(toolbarId);
		// The assert only checks that the menu item was handled. A screen that refuses to move on
		// still handles the tap but starts nothing, and getNextStartedActivity then returns null,
		// which the too-close test relies on. Each call also removes the intent from the shadow's
		// queue.
		assertTrue(bar.getMenu().performIdentifierAction(bar.getMenu().getItem(0).getItemId(), 0));
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void assertPoint(float x, float y, Intent intent, String key) {
		PointF p = intent.getParcelableExtra(key);
		assertEquals(key, x, p.x, 1e-4f);
		assertEquals(key, y, p.y, 1e-4f);
	}

	private static Bitmap shown(ImageView view) {
		// Throws ClassCastException if the view holds anything other than a BitmapDrawable.
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private static void assertCrop(int width, int height, int colour, ImageView view) {
		Bitmap crop = shown(view);
		assertEquals(width, crop.getWidth());
		assertEquals(height, crop.getHeight());
		// Only the centre pixel is checked, and only its red and blue channels, each within 40 of
		// the expected colour; the hex value goes into the failure message.
		int centre = crop.getPixel(width / 2, height / 2);
		assertTrue(Integer.toHexString(centre), Math.abs(Color.red(centre) - Color.red(colour)) < 40
				&& Math.abs(Color.blue(centre) - Color.blue(colour)) < 40);
	}

	@Test
	public void locatorsPassTheMarkedPointsToTheEditorInImageCoordinates() {
		ActivityLocateEyes eyes = open(ActivityLocateEyes.class, new Intent().putExtra("iin_imfile", image));
		ImageViewLocateEyes eyeCanvas = (ImageViewLocateEyes) eyes.findViewById(R.id.canvas);
		// The eye screen shows the photo at its full 400 px width, not a crop.
		assertEquals(400, shown(eyeCanvas).getWidth());
		// The first marked point is the right-hand one, yet the asserts below expect the point
		// with the smaller x to leave as the left eye, so the order of marking does not decide
		// which eye is which.
		eyeCanvas.firstEye = new PointF(0.75f, 0.5f);
		eyeCanvas.secondEye = new PointF(0.25f, 0.5f);
		Intent toIris = done(eyes, R.id.toolbar_bottom_eyeloc);
		assertEquals(ActivityLocateIris.class.getName(), toIris.getComponent().getClassName());
		assertPoint(0.25f, 0.5f, toIris, "iin_leyept");
		assertPoint(0.75f, 0.5f, toIris, "iin_reyept");

		// eyes 200 px apart: a 120x78 crop around each, (40,111) and (240,111) at the top left
		ActivityLocateIris iris = open(ActivityLocateIris.class, toIris);
		ImageViewLocateIris left = (ImageViewLocateIris) iris.findViewById(R.id.canvas_left);
		ImageViewLocateIris right = (ImageViewLocateIris) iris.findViewById(R.id.canvas_right);
		// With crops starting at x 40 and 240, each crop's centre falls on an eye at x 100 or 300
		// and y 150, inside the red and blue halves.
		assertCrop(120, 78, Color.RED, left);
		assertCrop(120, 78, Color.BLUE, right);
		// Points here are fractions of the crop: the centre is 40 + 0.5 * 120 = 100 px, or 0.25 of
		// 400, and the edge is 40 + 0.6 * 120 = 112 px, or 0.28. The right crop gives 300 and 312
		// px, or 0.75 and 0.78.
		left.irisCenter = new PointF(0.5f, 0.5f);
		left.irisEdge = new PointF(0.6f, 0.5f);
		right.irisCenter = new PointF(0.5f, 0.5f);
		right.irisEdge = new PointF(0.6f, 0.5f);
		Intent toLids = done(iris, R.id.toolbar_bottom_irisloc);
		assertEquals(ActivityLocateLids.class.getName(), toLids.getComponent().getClassName());
		assertPoint(0.25f, 0.5f, toLids, "iin_leyepc");
		assertPoint(0.28f, 0.5f, toLids, "iin_leyepedge");
		assertPoint(0.75f, 0.5f, toLids, "iin_reyepc");
		assertPoint(0.78f, 0.5f, toLids, "iin_reyepedge");

		// iris radius 12 px: a 96x62 crop around each eye, (52,119) and (252,119) at the top left
		ActivityLocateLids lids = open(ActivityLocateLids.class, toLids);
		for (int id : new int[]{R.id.canvas_left, R.id.canvas_right}) {
			ImageViewLocateLid lid = (ImageViewLocateLid) lids.findViewById(id);
			assertCrop(96, 62, id == R.id.canvas_left ? Color.RED : Color.BLUE, lid);
			// Handles are fractions of the 96x62 crop. For the left eye, left is 52 + 0.25 * 96 =
			// 76 px (0.19) and right is 52 + 72 = 124 px (0.31); for the right eye they are 276
			// and 324 px (0.69 and 0.81).
			lid.leftHandle = new PointF(0.25f, 0.5f);
			lid.rightHandle = new PointF(0.75f, 0.5f);
			lid.topHandle = new PointF(0.5f, 0.25f);
			lid.bottomHandle = new PointF(0.5f, 0.75f);
		}
		Intent toEditor = done(lids, R.id.toolbar_bottom_lidloc);
		assertEquals(ActivityPhotoEditor.class.getName(), toEditor.getComponent().getClassName());
		assertEquals(image, toEditor.getStringExtra("iin_imfile"));
		// With a default of true, this passes only if the lid screen puts false in the intent
		// itself.
		assertFalse(toEditor.getBooleanExtra("iin_sample", true));
		EyePoints points = toEditor.getParcelableExtra("iin_eyepts");
		// The points are checked through their parcel form. The assert expects writeToParcel to
		// begin with one float array of 24 values: per eye, the centre, edge, left, right, top and
		// bottom handle, left eye first.
		Parcel parcel = Parcel.obtain();
		points.writeToParcel(parcel, 0);
		// Rewinds to the start, since writing left the position at the end and reading from there
		// would find no array.
		parcel.setDataPosition(0);
		// Top is 119 + 0.25 * 62 = 134.5 px and bottom is 119 + 0.75 * 62 = 165.5 px, each divided
		// by the 300 px height.
		float top = 134.5f / 300, bottom = 165.5f / 300;
		assertArrayEquals(new float[]{
				0.25f, 0.5f, 0.28f, 0.5f, 0.19f, 0.5f, 0.31f, 0.5f, 0.25f, top, 0.25f, bottom,
				0.75f, 0.5f, 0.78f, 0.5f, 0.69f, 0.5f, 0.81f, 0.5f, 0.75f, top, 0.75f, bottom},
				parcel.createFloatArray(), 1e-4f);
	}

	@Test
	public void eyeBoxOutsideAPhotoTheRegionDecoderCannotReadGivesNoBitmap() throws Exception {
		// an 8x6 24-bit BMP: the region decoder refuses it, so the whole photo is decoded and cropped
		ByteBuffer bmp = ByteBuffer.allocate(54 + 24 * 6).order(ByteOrder.LITTLE_ENDIAN);
		bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(54)
				.putInt(40).putInt(8).putInt(6).putShort((short) 1).putShort((short) 24).putInt(0).putInt(24 * 6);
		File file = new File(app.getFilesDir(), "face.bmp");
		Files.write(file.toPath(), bmp.array());
		// The rectangle starts at x 10, to the right of the 8 px wide image, so it shares no pixel
		// with the photo.
		ImageSlot slot = BitmapUtil.decodeImageRect(file.getPath(), new Rect(10, 0, 14, 6), -1, -1, false, Bitmap.Config.RGB_565);
		assertNull(slot.bitmap);
		assertEquals(1010, slot.resultCode);
	}

	@Test
	public void locateEyesTipShowsOnlyTheFirstTimeAndEyesTooCloseGiveTheError() {
		Intent intent = new Intent().putExtra("iin_imfile", image);
		ActivityLocateEyes eyes = open(ActivityLocateEyes.class, intent);
		// The tip is a dialog shown when the screen first opens; its text view is looked up by the
		// shared library's id.
		TextView tip = (TextView) ShadowDialog.getLatestDialog().findViewById(AppResources.IdRes.text);
		assertEquals(eyes.getString(R.string.help_eyes), tip.getText().toString());

		ImageViewLocateEyes canvas = (ImageViewLocateEyes) eyes.findViewById(R.id.canvas);
		// The two marks are 0.01 apart on each axis, which is 4 px by 3 px on the 400x300 photo.
		canvas.firstEye = new PointF(0.5f, 0.5f);
		canvas.secondEye = new PointF(0.51f, 0.51f);
		// The Done item is handled but no screen starts; the error shows as a toast instead.
		assertNull(done(eyes, R.id.toolbar_bottom_eyeloc));
		assertEquals(eyes.getString(R.string.err_eyedist), ShadowToast.getTextOfLatestToast());

		// A second screen in the same test with the same intent still loads the photo but adds no
		// tips fragment.
		ActivityLocateEyes again = open(ActivityLocateEyes.class, intent);
		assertNotNull(shown((ImageView) again.findViewById(R.id.canvas)));
		assertNull(again.getFragmentManager().findFragmentByTag("fragment_eyeloctips"));
	}

	@Test
	public void editorHubCardsOpenTheirToolsAndHomeAsksFirst() {
		EyePoints points = new EyePoints();
		points.rightEye.pointOne.set(0.75f, 0.5f);
		ActivityPhotoEditor hub = open(ActivityPhotoEditor.class,
				new Intent().putExtra("iin_imfile", image).putExtra("iin_eyepts", points));
		RecyclerView cards = (RecyclerView) hub.findViewById(R.id.cardList);
		Class<?>[] tools = {ActivityPhotoEditorEyeColor.class, ActivityPhotoEditorEyeShadow.class, ActivityPhotoEditorBackground.class};
		for (int i = 0; i < tools.length; i++) {
			// Scrolling and idling lays out the card at position i; without that,
			// findViewHolderForAdapterPosition can return null for a card that is off screen.
			cards.scrollToPosition(i);
			idle();
			cards.findViewHolderForAdapterPosition(i).itemView.performClick();
			idle();
			Intent tool = shadowOf(hub).getNextStartedActivity();
			assertEquals(tools[i].getName(), tool.getComponent().getClassName());
			assertEquals(image, tool.getStringExtra("iin_imfile"));
			// Compared with no tolerance, because the points pass through unchanged; the 0.75 set
			// before opening the hub is the marker that they were forwarded.
			assertEquals(0.75f, ((EyePoints) tool.getParcelableExtra("iin_eyepts")).rightEye.pointOne.x, 0f);
		}

		shadowOf(hub).clickMenuItem(R.id.action_home);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(hub.getString(R.string.dialog_title_gohome), shadowOf(ask).getTitle().toString());
		// The home item only opens the dialog; nothing starts until the positive button is
		// pressed.
		assertNull(shadowOf(hub).getNextStartedActivity());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent home = shadowOf(hub).getNextStartedActivity();
		assertEquals(ActivityHome.class.getName(), home.getComponent().getClassName());
		// The hub returns to the home screen with CLEAR_TOP set and finishes itself.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(hub.isFinishing());
	}
}

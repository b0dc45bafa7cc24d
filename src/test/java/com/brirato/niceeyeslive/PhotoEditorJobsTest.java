/*
 * Runs the three photo editors (eye colour, eye shadow and background) on the bundled sample photo
 * and its points file, judging each result by comparing pixels of the displayed bitmap with the
 * decoded original. open copies the sample into the files directory, loads the points, starts the
 * editor through ctl with the extras the hub would send, and renders. render keeps idling the main
 * looper and draining the paused background executor until a pass runs no task, since a render
 * moves between the two. Controls are driven directly, through button handlers, seek bar listeners
 * and dialog items, with a render after each change.
 */
package com.brirato.niceeyeslive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

/** The photo editor jobs on sample1 (480x360; irises of radius 13 at (185,160) and (295,160)). */
@RunWith(RobolectricTestRunner.class)
public class PhotoEditorJobsTest {
	/**
	 * IRIS points sit 9 px right of and 3 px below each iris centre, about 9.5 px away and so
	 * inside the radius of 13. AWAY points are far from both eyes and must stay as in the photo.
	 */
	static final int[][] IRIS = {{194, 163}, {304, 163}}, AWAY = {{20, 20}, {240, 280}};
	final PausedExecutorService background = new PausedExecutorService();
	/**
	 * Kept so a test can pause and resume the editor as well as reach it.
	 */
	ActivityController<? extends ActivityPhotoEditorBase> ctl;
	/**
	 * The decoded working copy, the reference that same and assertIrisHue compare the display
	 * against.
	 */
	Bitmap photo;

	@Before public void setUp() { ShadowPausedAsyncTask.overrideExecutor(background); }
	/**
	 * Drops tasks still queued, so none carries over past the test.
	 */
	@After public void tearDown() { background.shutdownNow(); }

	/** Starts an editor with the hub's extras: a working copy of the sample and its points. */
	<T extends ActivityPhotoEditorBase> T open(Class<T> cls, String file) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File work = new File(app.getFilesDir(), "sample1.jpg");
		try (InputStream in = app.getAssets().open("sampleimages/sample1.jpg")) {
			// Without a replace option, Files.copy throws if sample1.jpg already exists, so open
			// is meant to run once per test. The copy is made even when another file is given, so
			// photo is always the sample.
			Files.copy(in, work.toPath());
		}
		photo = BitmapFactory.decodeFile(work.getPath());
		EyePoints pts = new EyePoints();
		pts.loadPoints(app, "sampleimages/sample1.jpg.pts");
		ctl = Robolectric.buildActivity(cls, new Intent(app, cls)
				.putExtra("iin_imfile", file == null ? work.getPath() : file).putExtra("iin_eyepts", pts)).setup();
		render();
		return cls.cast(ctl.get());
	}

	void render() {
		// Idles first so work posted by setup runs and queues its tasks, then runs them. Each pass
		// that ran a task idles again to deliver their results, and the loop ends on a pass that
		// found the executor empty.
		do shadowOf(Looper.getMainLooper()).idle(); while (background.runAll() > 0);
	}

	Bitmap shown() {
		BitmapDrawable d = (BitmapDrawable) ((ImageView) ctl.get().findViewById(R.id.editor_image)).getDrawable();
		// Null when the editor has set no image yet.
		return d == null ? null : d.getBitmap();
	}

	/**
	 * Assumes the displayed bitmap is at the photo's own size, so image coordinates index it
	 * directly.
	 */
	int out(int[] p) { return shown().getPixel(p[0], p[1]); }

	static boolean near(int a, int b) {
		// The channel differences are summed: 5, 6 and 8 give 19 and pass, while a sum of 20
		// fails.
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 20;
	}

	boolean same(int... p) { return near(photo.getPixel(p[0], p[1]), out(p)); }

	static float hue(int c) { float[] hsv = new float[3]; Color.colorToHSV(c, hsv); return hsv[0]; }

	/** At the default blend 0.5 an iris pixel is half the photo's, half the chosen colour. */
	void assertIrisHue(int eye, float hue) {
		int o = out(IRIS[eye]), p = photo.getPixel(IRIS[eye][0], IRIS[eye][1]);
		// Solving out = (photo + colour) / 2 for the colour gives 2 * out - photo per channel,
		// clamped at 0. The hue of that colour must be within 30 degrees of the expected one,
		// measured the short way round, so 350 against 0 counts as 10.
		float d = Math.abs(hue(Color.rgb(Math.max(0, 2 * Color.red(o) - Color.red(p)),
				Math.max(0, 2 * Color.green(o) - Color.green(p)), Math.max(0, 2 * Color.blue(o) - Color.blue(p)))) - hue);
		assertTrue("hue off by " + d, Math.min(d, 360 - d) < 30);
	}

	void slide(int id, int progress) {
		SeekBar bar = ctl.get().findViewById(id);
		// setProgress does not call onStopTrackingTouch, the callback this helper expects the
		// editor to act on, so the test calls it itself before rendering.
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		render();
	}

	/** Picks an item of the latest list dialog, then OK. */
	void choose(int item) {
		// The cast needs the support-library dialog; a framework one would throw here.
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		// Selecting the item only marks it; the positive button commits it.
		dialog.getListView().performItemClick(null, item, item);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		render();
	}

	<V extends View> V inDialog(String tag, int id) {
		// Idles first so a dialog fragment shown from a handler is committed before the lookup by
		// tag.
		shadowOf(Looper.getMainLooper()).idle();
		return ((DialogFragment) ctl.get().getFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(id);
	}

	void pick(GridView grid, int position) {
		// The item view comes straight from the adapter, so the click works even when the grid has
		// not laid out its children.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
		render();
	}

	@Test
	public void eyeColourEditorRecoloursChosenIrisesAndSavesAndShares() throws Exception {
		ActivityPhotoEditorEyeColor editor = open(ActivityPhotoEditorEyeColor.class, null);
		Bitmap result = shown();
		// the first render shows the whole photo, fitted inside the view
		ImageView view = editor.findViewById(R.id.editor_image);
		RectF fitted = editor.imageZoom.getDisplayRect();
		// The photo fits inside the view and fills its width to within 1 px.
		assertTrue(fitted + " in " + view.getWidth() + "x" + view.getHeight(), fitted.left >= 0 && fitted.top >= 0
				&& fitted.right <= view.getWidth() && fitted.bottom <= view.getHeight() && fitted.width() > view.getWidth() - 1);
		assertIrisHue(0, 120);	// the default: a green picture variant pasted on both irises
		assertIrisHue(1, 120);
		for (int[] p : AWAY) assertTrue(same(p));
		ImageView fab = editor.findViewById(R.id.buttonFloating);
		// While the floating button is held, the original photo shows at the iris.
		fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(same(IRIS[0]));
		fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		// The same Bitmap object comes back on release, so releasing does not render again.
		assertSame(result, shown());

		// mode Right eye, then the chooser (15 tabs of thumbnails made by EyeDatabase): a blue picture
		editor.ButtonModeOnClick(null);
		choose(1);
		editor.ButtonColorOnClick(null);
		// The editor only starts the chooser; the test builds the chooser from that intent and
		// hands its result back itself.
		Intent chooserIntent = shadowOf(editor).getNextStartedActivity();
		ActivityChooserEyeColor chooser = Robolectric.buildActivity(ActivityChooserEyeColor.class, chooserIntent).setup().get();
		ViewGroup strip = (ViewGroup) ((ViewGroup) chooser.findViewById(R.id.tabs)).getChildAt(0);
		assertEquals(15, strip.getChildCount());
		((ViewPager) chooser.findViewById(R.id.pager)).setCurrentItem(7);
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = chooser.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":7").getView().findViewById(R.id.gridview);
		ImageView cell = (ImageView) grid.getAdapter().getView(3, null, grid);
		Bitmap thumb = ((BitmapDrawable) cell.getDrawable()).getBitmap();
		// Sampled 20 px right of the thumbnail's centre, the hue must lie within 30 of 220.
		assertEquals(220, hue(thumb.getPixel(thumb.getWidth() / 2 + 20, thumb.getHeight() / 2)), 30);
		grid.performItemClick(cell, 3, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		Intent chosen = shadowOf(chooser).getResultIntent();
		assertEquals("7/3", chosen.getIntExtra("eyeset", -1) + "/" + chosen.getIntExtra("eyeid", -1));
		// The result arrives while the editor is paused.
		ctl.pause();
		shadowOf(editor).receiveResult(chooserIntent, Activity.RESULT_OK, chosen);
		ctl.resume().pause().resume();	// paused before that render ran: the next one still sends the blue picture
		render();
		// Only the right iris changes, because the mode chosen above is Right eye.
		assertIrisHue(0, 120);
		assertIrisHue(1, 220);
		for (int[] p : AWAY) assertTrue(same(p));
		// a plain red colour recolours the right iris
		editor.onActivityResult(301, Activity.RESULT_OK, new Intent().putExtra("eyeset", 0).putExtra("eyeid", 8));
		ctl.pause().resume();
		render();
		assertIrisHue(0, 120);
		assertIrisHue(1, 0);

		// the size slider widens the disc over the eye white, blend changes it; reset puts both back
		int[] white = {202, 160};
		// The iris pixel before any slider moves, to compare after the reset.
		int blended = out(IRIS[1]);
		editor.imageZoom.setScale(2f);	// a zoom made before a re-render is kept
		RectF zoomed = new RectF(editor.imageZoom.getDisplayRect());
		slide(R.id.seekbar_size, 100);
		// The re-render keeps the zoomed display rectangle instead of fitting the photo again.
		assertEquals(zoomed, editor.imageZoom.getDisplayRect());
		assertFalse(same(white));
		int sized = out(IRIS[1]);
		slide(R.id.seekbar_blend, 100);
		assertNotEquals(sized, out(IRIS[1]));
		editor.ButtonResetSlidersOnClick(null);
		render();
		assertTrue(same(white));
		// The reset brings the pixel back exactly, not just near its earlier value.
		assertEquals(blended, out(IRIS[1]));

		// save writes a JPEG under Pictures/<app name>/; share sends it through the FileProvider
		// as on a device: Pictures inside external storage, and no FileProvider roots of earlier tests
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		editor.ButtonSaveOnClick(null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		render();
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				editor.getString(R.string.app_name)).listFiles();
		// Exactly one file is written, at the full height of 360, so the photo is saved at its own
		// size rather than the view's.
		assertEquals(1, saved.length);
		assertEquals(360, BitmapFactory.decodeFile(saved[0].getPath()).getHeight());
		// Registers a handler for image/jpeg sends so the share intent resolves in the shadow
		// package manager.
		shadowOf(editor.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), new ResolveInfo());
		editor.ButtonShareOnClick(null);
		// The started intent is a chooser, and the send intent rides inside it as EXTRA_INTENT.
		Intent send = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.brirato.niceeyeslive.provider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
	}

	@Test
	public void eyeShadowEditorDrawsTheChosenShapeAndColoursAboveTheLids() throws Exception {
		ActivityPhotoEditorEyeShadow editor = open(ActivityPhotoEditorEyeShadow.class, null);
		assertNull(shown());	// no shape yet: the picker opens instead of a render
		GridView shapes = inDialog("fragment_shadowshape", R.id.grid_view_images);
		// Four shapes are offered.
		assertEquals(4, shapes.getCount());
		pick(shapes, 1);	// arc: a crescent clear of the lid
		// y 126 is 34 px above the second iris centre at y 160 and changes; y 141, only 19 px
		// above, is left alone by the arc.
		assertFalse(same(295, 126));
		assertTrue(same(295, 141));
		editor.ButtonShapeOnClick(null);
		pick(inDialog("fragment_shadowshape", R.id.grid_view_images), 3);
		assertFalse(same(295, 141));	// band: on the lid
		for (int[] p : AWAY) assertTrue(same(p));

		// Brightness and blend at maximum make the colours strong enough to compare channels.
		slide(R.id.seekbar_bright, 100);
		slide(R.id.seekbar_blend, 100);
		editor.ButtonColorOnClick(null);
		String dialog = "fragment_shadowcolor";
		inDialog(dialog, R.id.radio_twocolors).performClick();
		inDialog(dialog, R.id.imageview_color1).performClick();
		pick(inDialog(dialog, R.id.gridviewcolours), 0);	// red
		inDialog(dialog, R.id.imageview_color2).performClick();
		pick(inDialog(dialog, R.id.gridviewcolours), 5);	// blue
		inDialog(dialog, R.id.imageview_grad1).performClick();	// inner to outer corner
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		render();
		// red at the inner corners, blue at the outer ones (the left eye mirrored)
		for (int[] p : new int[][] {{276, 141}, {204, 141}}) assertTrue(Color.red(out(p)) > Color.blue(out(p)) + 40);
		// The outer corners, 19 px from each centre away from the nose at x 314 and 166, must lean
		// blue.
		for (int[] p : new int[][] {{314, 141}, {166, 141}}) assertTrue(Color.blue(out(p)) > Color.red(out(p)));
	}

	@Test
	public void backgroundEditorChangesAllButTheIrises() throws Exception {
		ActivityPhotoEditorBackground editor = open(ActivityPhotoEditorBackground.class, null);
		// Before any effect is chosen, the background matches the photo.
		for (int[] p : AWAY) assertTrue(same(p));
		int[] iris = {out(IRIS[0]), out(IRIS[1])}, grey = new int[AWAY.length];
		editor.ButtonBackgroundOnClick(null);
		choose(1);	// grey
		for (int i = 0; i < AWAY.length; i++) {
			int p = grey[i] = out(AWAY[i]);
			// A grey pixel has red, green and blue close together, so it is compared with a grey
			// built from its own green.
			assertTrue(near(p, Color.rgb(Color.green(p), Color.green(p), Color.green(p))));
			assertFalse(same(AWAY[i]));
		}
		slide(R.id.seekbar_brightness, 100);
		slide(R.id.seekbar_contrast, 0);
		for (int i = 0; i < AWAY.length; i++) assertFalse(near(grey[i], out(AWAY[i])));
		// The irises are excluded from the effect: brightness and contrast leave their pixels
		// exactly unchanged.
		for (int e = 0; e < 2; e++) assertEquals(iris[e], out(IRIS[e]));
		editor.ButtonResetSlidersOnClick(null);
		render();
		// The reset restores the slider values but keeps the grey effect, giving back the exact
		// earlier pixels.
		for (int i = 0; i < AWAY.length; i++) assertEquals(grey[i], out(AWAY[i]));
		editor.ButtonBackgroundOnClick(null);	// sepia, then grey again: OK keeps grey
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
		choose(1);
		// The stored effect is index 1, the grey item, not the sepia one marked in between.
		assertEquals(1, editor.settings.bgFx);
	}

	@Test
	public void missingImageEndsTheRenderAndIsLogged() throws Exception {
		ActivityPhotoEditorEyeColor editor = open(ActivityPhotoEditorEyeColor.class, "/nowhere/photo.jpg");
		// No image is shown, and the failure is logged under the analytics tag with a message
		// containing NullHumanBMP.
		assertNull(shown());
		assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(i -> i.msg.contains("NullHumanBMP")));
		editor.ButtonShareOnClick(null);	// nothing to share: no file, no intent
		assertNull(shadowOf(editor).getNextStartedActivity());
	}
}

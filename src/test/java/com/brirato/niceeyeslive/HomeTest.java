/*
 * Robolectric tests of ActivityHome: its cards, the store dialog, installer checks, the rate menu,
 * a second launch, and the paths that bring an image in from a share, the gallery, the camera or
 * the bundled samples. AsyncTasks are routed to a paused executor, so a test can see the state
 * before background work runs and then drive that work with runTasks. Started activities are read
 * from a queue one at a time, so each check pops the intent it expects and later checks see only
 * what follows.
 */
package com.brirato.niceeyeslive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.TextView;

import com.brirato.vyslib.AppResources;
import com.brirato.vyslib.StorageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** Home: cards, store dialog, install source, love menu, and bringing a photo in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * AsyncTasks queued here stay pending until runAll, so a test can check the progress dialog
	 * before a copy has run.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	private final String[] photoPerms = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};
	private ActivityHome home;
	private ActivityController<ActivityHome> controller;

	@Before
	public void setUp() {
		// Set before each test, so every AsyncTask that ActivityHome starts uses the paused
		// executor.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	private ActivityHome open(Intent intent) {
		home = (controller = Robolectric.buildActivity(ActivityHome.class, intent).setup()).get();
		idle();
		return home;
	}

	private ActivityHome launch() {
		return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Background work runs first and the main looper second, because results a task posts back run
	 * only when the looper idles.
	 */
	private void runTasks() {
		background.runAll();
		idle();
	}

	private RecyclerView cards() {
		return (RecyclerView) home.findViewById(R.id.cardList);
	}

	private android.view.View card(int position) {
		// The list binds only positions near the visible area, and
		// findViewHolderForAdapterPosition returns null for an unbound one. The list is therefore
		// scrolled and laid out first.
		cards().scrollToPosition(position);
		idle();
		return cards().findViewHolderForAdapterPosition(position).itemView;
	}

	private void tapCard(int position) {
		card(position).performClick();
		idle();
	}

	private static void press(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private Intent next() {
		// Pops the next started intent, or returns null when none is queued, so repeated calls
		// consume the intents in order.
		return shadowOf(home).getNextStartedActivity();
	}

	private byte[] asset(String name) throws Exception {
		try (InputStream in = app.getAssets().open(name)) {
			return in.readAllBytes();
		}
	}

	private Uri offer(String name, byte[] bytes) {
		Uri uri = Uri.parse("content://gallery.test/" + name);
		// The supplier builds a fresh stream on each open, so the content can be read more than
		// once.
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
		return uri;
	}

	private void resolvable(Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = info.activityInfo.name = "handler.test";
		// Registers a handler so the package manager can resolve this intent, and starting it does
		// not fail while activity checking is on.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	/** The locator opens on the working image, which holds exactly the given bytes. */
	private void assertLocateEyesOn(byte[] expected) throws Exception {
		Intent locate = next();
		assertEquals(ActivityLocateEyes.class.getName(), locate.getComponent().getClassName());
		// The locator gets a path under iin_imfile, and the file there must equal the source bytes
		// exactly.
		assertArrayEquals(expected, Files.readAllBytes(new File(locate.getStringExtra("iin_imfile")).toPath()));
	}

	private AlertDialog photoCardWithPermissions() {
		// Both permissions are granted before launch, so tapping the photo card opens the source
		// dialog at once.
		shadowOf(app).grantPermissions(photoPerms);
		launch();
		tapCard(0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void homeShowsPhotoLiveAndACardPerAppNotInstalled() {
		shadowOf(app).grantPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO");
		launch();
		// Three cards: photo, live, and one for the app named by app_name_face28, which is not
		// installed yet.
		assertEquals(3, cards().getAdapter().getItemCount());
		tapCard(1);
		assertEquals(ActivityLive.class.getName(), next().getComponent().getClassName());
		TextView ad = (TextView) card(2).findViewById(AppResources.IdRes.ad_title);
		assertEquals(home.getString(R.string.app_name_face28), ad.getText().toString());

		PackageInfo installed = new PackageInfo();
		installed.packageName = home.getString(R.string.app_url_face28);
		shadowOf(app.getPackageManager()).installPackage(installed);
		launch();
		// Installing the package named by app_url_face28 removes its card on the next launch,
		// leaving 2.
		assertEquals(2, cards().getAdapter().getItemCount());
	}

	@Test
	public void downloadDialogOpensStoreThenWebThenAmazon() {
		String pkg = app.getString(R.string.app_url_face28);
		launch();
		tapCard(2);
		// card 9100 + i is app i: its name and store address
		AlertDialog store = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.app_name_face28), shadowOf(store).getTitle().toString());
		press(store);
		// With activity checks off every start succeeds, so the first press goes to the market
		// address.
		assertEquals("market://details?id=" + pkg, next().getDataString());

		// no store app answers: the web address
		shadowOf(app).checkActivities(true);
		resolvable(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pkg)));
		press(store);
		assertEquals("http://play.google.com/store/apps/details?id=" + pkg, next().getDataString());

		shadowOf(app).checkActivities(false);
		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("KFTT");
		// With checks off again and the manufacturer and model set as above, the press uses the
		// amzn address instead of the market one.
		press(store);
		assertEquals("amzn://apps/android?p=" + pkg, next().getDataString());
	}

	@Test
	public void installerOnTheListGetsExitDialogOthersGoOn() {
		PackageManager pm = app.getPackageManager();
		// + blocked, - goes on; the list is matched as a substring, ignoring case
		for (String c : new String[]{"+com.huawei.appmarket", "+org.MyTestStore", "-com.other.store", "-com.android.vending"}) {
			pm.setInstallerPackageName(app.getPackageName(), c.substring(1));
			launch();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The latest dialog may be one left over from an earlier launch in this loop. That
			// dialog stops showing once it is pressed, so isShowing tells whether this launch
			// showed one.
			boolean shown = dialog != null && dialog.isShowing();
			assertEquals(c, c.startsWith("+"), shown);
			if (shown) {
				assertEquals(home.getString(R.string.dialog_title_illegalinstall), shadowOf(dialog).getTitle().toString());
				press(dialog);
				assertTrue(home.isFinishing());
			}
		}
	}

	@Test
	public void loveMenuOpensRateDialog() {
		launch();
		shadowOf(home).clickMenuItem(R.id.action_love);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(home.getString(R.string.dialog_title_love), shadowOf((AlertDialog) dialog).getTitle().toString());
		dialog.findViewById(AppResources.IdRes.layout_stars).performClick();
		// The stars open this app's own store page.
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void secondLaunchWhileRunningFinishesItself() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<ActivityHome> second = Robolectric.buildActivity(ActivityHome.class, intent);
		// Must be set before create, because the activity checks it on creation and finishes
		// there.
		shadowOf(second.get()).setIsTaskRoot(false);
		second.create();
		assertTrue(second.get().isFinishing());
	}

	@Test
	public void sharedImageIsCopiedWithProgressThenLocateEyesOpensAndAFailedCopyShowsTheError() throws Exception {
		// The shared bytes are not an image, so once the copy runs a failure toast appears and no
		// screen starts.
		open(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, offer("b.png", "no image".getBytes())));
		runTasks();
		assertEquals(home.getString(R.string.faileddownload), ShadowToast.getTextOfLatestToast());
		assertNull(next());

		byte[] jpeg = asset("sampleimages/sample1.jpg");
		open(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, offer("a.jpg", jpeg)));
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog is showing while the paused copy task is still pending.
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		runTasks();
		assertFalse(progress.isShowing());
		assertLocateEyesOn(jpeg);
		// turning the device recreates the screen: the image is not brought in again
		controller.recreate();
		runTasks();
		assertNull(next());
	}

	@Test
	public void photoCardAsksPermissionsThenGalleryImageIsCopied() throws Exception {
		launch();
		tapCard(0);
		ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
		assertArrayEquals(photoPerms, asked.requestedPermissions);
		// Without permissions, tapping the card only requests them and shows no source dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// an interrupted request answers with no results: nothing is granted
		home.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(app).grantPermissions(photoPerms);
		// The shadow grants the permissions first, so any permission check made after the result
		// also passes.
		home.onRequestPermissionsResult(asked.requestCode, photoPerms, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		idle();

		resolvable(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
		// Item 0 of the source dialog is the gallery, whose intent is wrapped in a chooser started
		// for result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
		// The chooser is also queued as a plain start. This call discards it so the later check
		// reads the locator intent.
		next();
		Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());

		byte[] jpeg = asset("sampleimages/sample2.jpg");
		// Returns the picked content address as the result data, and the copy then runs as a
		// background task.
		shadowOf(home).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(offer("c.jpg", jpeg)));
		runTasks();
		assertLocateEyesOn(jpeg);
	}

	@Test
	public void cameraCapturesIntoWorkingImageThroughFileProvider() throws Exception {
		AlertDialog source = photoCardWithPermissions();
		resolvable(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
		// Item 1 of the source dialog is the camera. Its capture intent carries a FileProvider
		// address under this app's provider authority.
		shadowOf(source).clickOnItem(1);
		Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.brirato.niceeyeslive.provider", out.getAuthority());

		// the camera writes the file the address names
		File working = new File(StorageUtils.getAppSubDirectory("working", home), "human.jpg");
		// The address must name working/human.jpg in the app's storage, so the photo written there
		// is what the locator receives.
		assertEquals(FileProvider.getUriForFile(app, out.getAuthority(), working), out);
		byte[] jpeg = asset("sampleimages/sample1.jpg");
		Files.write(working.toPath(), jpeg);
		// The result carries no data because the image is already in the working file, and the
		// locator is checked without running any background tasks.
		shadowOf(home).receiveResult(camera, android.app.Activity.RESULT_OK, null);
		assertLocateEyesOn(jpeg);
	}

	@Test
	public void sampleImageIsCopiedWithItsPointsToTheEditor() throws Exception {
		// Item 2 opens the sample picker, a grid of two bundled images.
		shadowOf(photoCardWithPermissions()).clickOnItem(2);
		idle();
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(AppResources.IdRes.grid_view_images);
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(grid.getChildAt(0), 0, 0);

		Intent editor = next();
		assertEquals(ActivityPhotoEditor.class.getName(), editor.getComponent().getClassName());
		// Samples skip the locator and go straight to the editor, flagged by iin_sample, with the
		// image bytes and a points parcel from the matching .pts asset.
		assertTrue(editor.getBooleanExtra("iin_sample", false));
		assertArrayEquals(asset("sampleimages/sample1.jpg"),
				Files.readAllBytes(new File(editor.getStringExtra("iin_imfile")).toPath()));
		EyePoints pts = editor.getParcelableExtra("iin_eyepts");
		// The .pts asset holds whitespace-separated numbers. The first maps to the left eye's
		// first point x and the 24th to the right eye's sixth point y.
		String[] lines = new String(asset("sampleimages/sample1.jpg.pts")).trim().split("\\s+");
		assertEquals(Float.parseFloat(lines[0]), pts.leftEye.pointOne.x, 0f);
		assertEquals(Float.parseFloat(lines[23]), pts.rightEye.pointSix.y, 0f);
	}
}

/*
 * Resolves the activity that answers MAIN with the LAUNCHER category inside the app's own package,
 * then builds and resumes it. It prints the application class, the screen title and each laid-out
 * card's title and action, and draws the window to a PNG. A card shows either a title and action
 * or an ad title and ad action, so text tries the first id and falls back to the second.
 */
package com.brirato.niceeyeslive;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brirato.vyslib.AppResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start (not a test): launches the app as Android does, under Robolectric. It takes the
 * LAUNCHER activity from the manifest, builds it inside the manifest's Application, takes it to
 * resumed, prints what the screen shows and writes target/start.png. Run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
		// The first match is taken; an empty list makes get(0) throw.
		String name = found.get(0).activityInfo.name;
		// asSubclass throws ClassCastException if the class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs work posted during setup before the screen is read.
		ShadowLooper.idleMainLooper();

		System.out.println("Application: " + activity.getApplication().getClass().getName());
		System.out.println("Screen: " + name + ", title: " + activity.getTitle());
		RecyclerView cards = (RecyclerView) activity.findViewById(R.id.cardList);
		// Only cards laid out within the 720dp height are children here.
		for (int i = 0; i < cards.getChildCount(); i++) {
			View card = cards.getChildAt(i);
			System.out.println("Card: " + text(card, AppResources.IdRes.title, AppResources.IdRes.ad_title)
					+ " [" + text(card, AppResources.IdRes.action, AppResources.IdRes.ad_action) + "]");
		}

		View root = activity.getWindow().getDecorView();
		// Uses the decor view's laid-out size; createBitmap throws if either dimension is zero.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// Resolved against the working directory; the stream fails if no target directory exists
		// there.
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window written to " + png.getAbsolutePath());
	}

	private static String text(View card, int id, int otherId) {
		TextView view = (TextView) card.findViewById(id);
		if (view == null) view = (TextView) card.findViewById(otherId);
		return view == null ? "" : view.getText().toString();
	}
}

/*
 * Static helpers for Android apps. They ask the package manager about installed packages, the
 * installer and resolvable intents, size a memory cache from the heap limit, convert dp to pixels,
 * read the screen size and show snackbars and toasts. The methods share no state and can be called
 * in any order; each takes the Context, Activity, View or Resources it needs.
 */
package com.brirato.vyslib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Toast;

import java.util.List;

public final class AndroidUtils {


	/**
	 * Relies on getPackageInfo throwing NameNotFoundException for an unknown package; any other
	 * exception is not caught and reaches the caller.
	 */
	public static boolean isPackageInstalled(String packagename, Context context) {

		PackageManager pm = context.getPackageManager();

		boolean installed;
		try {

			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);

			installed = true;

		} catch (PackageManager.NameNotFoundException e) {

			installed = false;

		}

		return installed;

	}


	/**
	 * Any throwable from the lookup, and a null or empty installer name, gives false, so false
	 * also covers an installer that cannot be read.
	 */
	public static boolean isInstalledFromPlayStore(Context ctx) {

		try {

			String installer = ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());

			if ((installer != null)&&(!installer.isEmpty())) {

				if ("com.android.vending".equals(installer)) {

					// Installed from Google Play
					return true;

				} else {

					return false;

				}

			}

		} catch (Throwable t) {

		}

		return false;

	}


	/**
	 * Returns the installer package name, an empty string when none is recorded, or the literal
	 * "error" when the lookup throws; callers must tell the three apart by value.
	 */
	public static String getInstallerPackageName2(Context ctx) {

		try {

			String installer = ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());

			if ((installer != null)&&(!installer.isEmpty())) {

				return installer;

			} else {

				return "";

			}

		} catch (Throwable t) {

			return "error";

		}

	}


	/**
	 * Uses 6% of max heap with a floor of 256, times 1024. getMaxHeapKb gives kilobytes, so a
	 * 256 MB heap (262144 KB) gives 15728 × 1024 ≈ 16.1 million.
	 */
	public static int getMemoryCacheSize() {

		int maxHeapKb = getMaxHeapKb();

		float cacheKb = (float)maxHeapKb * 0.06f;

		if (cacheKb < 256.0f) {

			cacheKb = 256.0f;

		}

		return (int)(cacheKb * 1024.0f);

	}


	/**
	 * Divides bytes by 1024 in float, so a 256 MB limit (268435456 bytes) gives 262144.
	 */
	private static int getMaxHeapKb() {

		return (int) (Runtime.getRuntime().maxMemory() / 1024.0f);

	}



	public static boolean isKindleFire()
	{

		// True only for manufacturer Amazon in any case, with a model of exactly Kindle Fire
		// ignoring case, or a model starting with the capital letters KF.
		boolean bKindle = Build.MANUFACTURER.equalsIgnoreCase("Amazon") &&
				(Build.MODEL.equalsIgnoreCase("Kindle Fire") ||
						Build.MODEL.startsWith("KF"));

		return bKindle;

	}


	public static float dpToPx(float dp, Resources resources){

		DisplayMetrics metrics = resources.getDisplayMetrics();

		// densityDpi/160 is the scale factor: at 480 dpi, 5 dp becomes 15 px. Results under 1,
		// including those for 0 or negative dp, are raised to 1.
		float px = dp * (metrics.densityDpi / 160f);

		if (px < 1) {

			px = 1;

		}

		return px;

	}


	public static boolean isIntentResolvable(Intent calledIntent, Context context) {

		boolean bResolves = true;

		PackageManager packageManager = context.getPackageManager();

		List<ResolveInfo> activities = packageManager.queryIntentActivities(calledIntent, PackageManager.MATCH_DEFAULT_ONLY);

		if (activities.size() == 0) {

			bResolves = false;

		}

		return bResolves;

	}


	public static void showSnackbar(View view, CharSequence text) {

		if (view == null) {

			return;

		}

		// The snackbar stays until its Dismiss action is tapped; a null view is skipped above
		// because make needs a view.
		final Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE);

		snackbar.setAction("Dismiss", new View.OnClickListener() {

			@Override
			public final void onClick(View view) {

				snackbar.dismiss();

			}

		});

		snackbar.show();

	}


	public static void showToast(final CharSequence text, final int repeats, final Activity activity){

		if (activity == null) {

			return;

		}

		// Posts to the UI thread so callers on worker threads can use it. A repeats of 0 shows one
		// short toast, n above 0 queues n long toasts, and a negative count shows nothing.
		activity.runOnUiThread(new Runnable() {

			public final void run() {

				if(repeats == 0){

					Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
					toast.show();

				} else {

					for(int i = 0; i < repeats; i++){

						// A toast shows once however often show is called, so each repeat is new.
						Toast.makeText(activity, text, Toast.LENGTH_LONG).show();

					}

				}

			}

		});

	}


	public static Point getScreenSize(Activity activity) {

		Point result = new Point();

		Display display = activity.getWindowManager().getDefaultDisplay();

		int screenWidth;
		int screenHeight;

		try {

			display.getSize(result);
			screenWidth = result.x;
			screenHeight = result.y;

		} catch (Exception e) {

			// If getSize throws, a 512 by 512 size is returned instead.
			screenWidth = 512;
			screenHeight = 512;

		}

		result = new Point(screenWidth, screenHeight);

		return result;

	}


}

/*
 * Robolectric tests of the first screen. The first starts whichever activity the manifest marks as
 * launcher, then checks that it resumes under NiceEyesLiveApp and shows exactly the photo and live
 * cards. The second checks that a failed native ad load is logged again after a pause and resume,
 * which shows the ad is requested anew.
 */
package com.brirato.niceeyeslive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.brirato.vyslib.AppResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherActivityResumesWithPhotoAndLiveCards() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher class is read from the manifest rather than named. get(0) takes the first
		// match and throws if no activity answers the launch intent.
		String name = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0).get(0).activityInfo.name;
		ActivityController<? extends AppCompatActivity> home =
				Robolectric.buildActivity(Class.forName(name).asSubclass(AppCompatActivity.class), launch).setup();

		assertTrue(home.get().getApplication() instanceof NiceEyesLiveApp);
		assertEquals(Lifecycle.State.RESUMED, home.get().getLifecycle().getCurrentState());
		RecyclerView cards = (RecyclerView) home.get().findViewById(R.id.cardList);
		List<String> titles = new ArrayList<>();
		// Only cards the list has laid out are counted, and a card without a title view is
		// skipped, so the expected two are the titled cards.
		for (int i = 0; i < cards.getChildCount(); i++) {
			TextView title = (TextView) cards.getChildAt(i).findViewById(AppResources.IdRes.title);
			if (title != null) titles.add(title.getText().toString());
		}
		assertEquals(2, titles.size());
		assertTrue(titles.contains(home.get().getString(R.string.card_title_photomode)));
		assertTrue(titles.contains(home.get().getString(R.string.card_title_livemode)));
	}

	@Test
	public void failedNativeAdIsRequestedAgainOnNextResume() {
		ActivityController<ActivityHome> home = Robolectric.buildActivity(ActivityHome.class).setup();
		// Idling the main looper runs posted work, so the ad load can finish and log its failure
		// before the count is taken.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, nativeAdFailures());

		home.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, nativeAdFailures());
	}

	private static int nativeAdFailures() {
		int count = 0;
		// A log line counts only if it holds both markers. The count covers every line on the tag
		// since the test began, which is why it goes from 1 to 2.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics"))
			if (item.msg.contains("NativeAd") && item.msg.contains("LoadFail:3")) count++;
		return count;
	}
}

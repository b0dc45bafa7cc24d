/*
 * Checks the hub's timed unlock. Tapping a locked card shows a dialog instead of starting the
 * tool; Yes unlocks for one hour and stores the expiry in the app's default preferences; loadState
 * locks again once that time has passed. The lock object and its interstitial are private fields
 * reached by reflection, and the tall screen qualifier lets the third card lay out without
 * scrolling.
 */
package com.brirato.niceeyeslive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.brirato.vyslib.ads.AdManager;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class ProLockTest {

	private ActivityPhotoEditor hub;

	private ActivityPhotoEditor openHub() {
		Intent intent = new Intent().putExtra("iin_imfile", "human.jpg").putExtra("iin_eyepts", new EyePoints());
		hub = Robolectric.buildActivity(ActivityPhotoEditor.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return hub;
	}

	private void tapCard(int position) {
		RecyclerView cards = (RecyclerView) hub.findViewById(R.id.cardList);
		// getChildAt counts laid-out children, which match adapter positions only while the list
		// is unscrolled.
		cards.getChildAt(position).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String nextScreen() {
		Intent next = shadowOf(hub).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not its superclasses.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void unlockLastsOneHourAfterYesThenLocksAgain() throws Exception {
		openHub();
		AdManager lock = (AdManager) field(hub, "adManager");
		assertTrue(lock.isProLocked());

		((InterstitialAd) field(lock.ad, "interstitialAd")).fillForTest();
		// The lower bound for the stored expiry.
		long before = System.currentTimeMillis();
		tapCard(2);
		assertEquals(null, nextScreen());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(lock.isProLocked());
		SharedPreferences prefs = hub.getSharedPreferences(NiceEyesLiveApp.getDefaultPrefsName(), Context.MODE_PRIVATE);
		long expiry = prefs.getLong("unlockexpire", 0);
		// The expiry must fall one hour (3,600,000 ms) after some moment between the tap and now.
		assertTrue(expiry >= before + 3600 * 1000 && expiry <= System.currentTimeMillis() + 3600 * 1000);
		// Once unlocked, the tapped card's tool, the background editor, starts.
		assertEquals(ActivityPhotoEditorBackground.class.getName(), nextScreen());

		// commit writes synchronously, so loadState reads an expiry 1 ms in the past.
		prefs.edit().putLong("unlockexpire", System.currentTimeMillis() - 1).commit();
		lock.loadState();
		assertTrue(lock.isProLocked());
	}
}

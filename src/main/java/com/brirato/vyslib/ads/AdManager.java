/*
 * Grants a timed unlock of pro features in exchange for watching a full-screen ad. The owner sets
 * prefsName, tracker and the activity, calls loadState to restore the saved expiry, then calls
 * loadAd to create a provider and start loading it. showAd opens a confirmation dialog only when
 * that provider reports ready. Accepting the dialog writes a new expiry to shared preferences and
 * shows the ad. When the provider reports the ad closed or rewarded, onAdClosed passes the type
 * remembered by the last showDialog call to the activity.
 */
package com.brirato.vyslib.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.brirato.vyslib.AppResources;
import com.brirato.vyslib.a.AnalyticsLogger;

/**
 * Unlocks pro features for a period of time
 */
public final class AdManager implements FullScreenAd.CloseListener {
    private final String tag = "ProLock";
    public Activity activity;
    /**
     * Multiplied by 1000 when the dialog is accepted, so 3600 gives 3,600,000 ms, one hour past
     * the click.
     */
    private final long unlockDuration = 3600; // (in secs) length of duration for which unlock granted
    private final long lockTimeout = 20;
    private final String expiryKey = "unlockexpire";
    public boolean enabled;
    AlertDialog dialog;
    /**
     * Written at every showDialog call, even when no dialog ends up opening, and read back in
     * onAdClosed.
     */
    private int pendingAdType;
    /**
     * Stays 0 until loadState or an accepted dialog sets it, so with nothing saved the features
     * start locked.
     */
    long unlockExpiry; // After this many millisecs, pro locks are shown
    public FullScreenAd ad;
    public boolean useTestAds;
    public String prefsName;
    public AnalyticsLogger tracker;

    public interface ImagePickerListener {
        void onProUnlocked(int adType);
    }

    public static final class AdType {
        public static final int INTERSTITIAL = 1;
        public static final int AD_TYPE_REWARDED = 2;
        private static final int[] VALUES = {INTERSTITIAL, AD_TYPE_REWARDED};

        public static int[] values() {
            // Returns a copy so callers cannot alter the shared array.
            return VALUES.clone();
        }

        protected AdType() {}
    }

    public AdManager(Activity activity) {
        this.activity = activity;
        // ad, prefsName and tracker are public fields the owner sets. tracker is used
        // without a null check in showDialog, so it must be set before a dialog opens.
        enabled = false;
    }

    public boolean isProLocked() {
        // Compares wall-clock milliseconds with the stored expiry; a time exactly equal to the
        // expiry still counts as unlocked.
        return (System.currentTimeMillis() > unlockExpiry);
    }

    public void loadState() {
        SharedPreferences prefs = activity.getSharedPreferences(prefsName, activity.MODE_PRIVATE);
        // Defaults to 0 when nothing was saved, which isProLocked treats as locked.
        unlockExpiry = prefs.getLong(expiryKey, 0);
    }

    /**
     * Creates the provider for the ad type and starts its first load.
     */
    public void loadAd(int adType, String adUnitId, Context context) {
        // Only the interstitial type builds a provider here; for any other value the field keeps
        // whatever provider it already held, and if that is null nothing is loaded.
        if (adType == AdType.INTERSTITIAL)
            ad = new AdmobInterstitialAd();
        if (ad == null)
            return;
        // The tracker and listener are attached before load starts, because the provider's
        // callbacks use both once a request is under way.
        ad.setTracker(tracker);
        ad.setCloseListener(this);
        ad.init(adUnitId, context);
        ad.load();
    }

    public boolean showAd(final int adType) {
        return showDialog(adType, activity.getString(AppResources.StringRes.dialog_prolock_title), activity.getString(AppResources.StringRes.dialog_prolock_msg),
                activity.getString(AppResources.StringRes.dialog_prolock_OK));
    }

    private boolean showDialog(int adType, String title,
                               String message, String yes) {
        tracker.logEvent(tag, "ProUnlockDialog", "Open");
        pendingAdType = adType;
        if (ad == null) {
            tracker.logEvent(tag, "ProUnlockDialog", "AdTypeNotSet");
            return false;
        }
        if (!ad.isReady()) {
            tracker.logEvent(tag, "ProUnlockDialog", "NoAdAvailable");
            return false;
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(yes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface alert, int which) {
                                tracker.logEvent(tag, "ProUnlockDialog", "Yes");
                                // The expiry is saved before the ad is shown, and it stays saved
                                // even when the ad is no longer ready at click time.
                                unlockExpiry = System.currentTimeMillis() + unlockDuration * 1000;
                                SharedPreferences prefs = activity.getSharedPreferences(prefsName, activity.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putLong(expiryKey, unlockExpiry);
                                // commit writes synchronously, so the expiry is stored before the
                                // ad takes over the screen.
                                editor.commit();
                                if (ad.isReady()) {
                                    tracker.logEvent(tag, "ProUnlockDialog", "ShowAd");
                                    ad.show();
                                }
                                else {
                                    tracker.logEvent(tag, "ProUnlockDialog", "NoAdAvailableOnYes");

                                }
                            }
                        }).show();

        // True means only that the dialog was shown; the unlock itself happens later, in the
        // button handler.
        return true;
    }

    /**
     * The activity must implement ImagePickerListener, or the cast throws ClassCastException.
     */
    @Override
    public void onAdClosed() {
        ((ImagePickerListener)activity).onProUnlocked(pendingAdType);
    }
}

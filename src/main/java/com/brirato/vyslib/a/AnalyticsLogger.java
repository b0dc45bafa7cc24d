/*
 * Sends app events, content selections, user properties and error reports to Firebase Analytics.
 * Each report is a named event whose Bundle of string fields is tagged with a caller-supplied
 * LOGTAG. If the constructor is told not to collect analytics, no instance is obtained and every
 * method returns without doing anything. The int overloads of the error methods turn the number
 * into its decimal string and pass it on, so they share the bundle layout of their string forms.
 */
package com.brirato.vyslib.a;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class AnalyticsLogger {
	/**
	 * Public and mutable, so outside code can replace the instance or set it to null, which turns
	 * every method into a no-op.
	 */
	public FirebaseAnalytics analytics = null;
	
	public AnalyticsLogger (Activity activity, boolean doAnalytics) {
		if (doAnalytics)
			analytics = FirebaseAnalytics.getInstance(activity);
	}
	
	public final void logEvent(String logTag, String name, String data) {
        if (analytics != null) {
			Bundle bundle = new Bundle();
			bundle.putString("LOGTAG", logTag);
			bundle.putString("event_name", name);
			bundle.putString("event_data", data);
			analytics.logEvent("event_app", bundle);
		}
	}
	
	public final void logSelectContent(String logTag, String id, String name) {
		if (analytics != null) {
			Bundle bundle = new Bundle();
			bundle.putString("LOGTAG", logTag);
			bundle.putString("item_id", id);
			bundle.putString("item_name", name);
			analytics.logEvent("select_content", bundle);
		}
	}
	
	public final void setUserProperty(String name, String value) {
		if (analytics != null) {
			analytics.setUserProperty(name, value);
		}
	}

	public final void logErrorCode(String logTag, String name, int val) {
		logError(logTag, name, String.valueOf(val));
	}

	public final void logError(String logTag, String name, int val) {logErrorCode(logTag, name, val);}

	public final void logEvent(String logTag, String name, int val) {logErrorCode(logTag, name, val);}
	
	/**
	 * Reports under the event name error_sdk, with error_value as text. For example,
	 * logErrorCode(tag, "open", -3) arrives here with "-3".
	 */
	public final void logError(String logTag, String name, String data) {
		if (analytics != null) {
			Bundle bundle = new Bundle();
			bundle.putString("LOGTAG", logTag);
			bundle.putString("error_function", name);
			bundle.putString("error_value", data);
			analytics.logEvent("error_sdk", bundle);
		}
	}

	public final void logErrorValue(String logTag, String name, int value) {

		logNdkError(logTag, name, String.valueOf(value));
	}

	/**
	 * Same field layout as logError but under the event name error_ndk. Within this class it is
	 * reached only through logErrorValue.
	 */
	private void logNdkError(String logTag, String name, String code) {

		if (analytics != null) {
			Bundle bundle = new Bundle();
			bundle.putString("LOGTAG", logTag);
			bundle.putString("error_function", name);
			bundle.putString("error_value", code);
			analytics.logEvent("error_ndk", bundle);
		}
	}
	
	/**
	 * Unlike logEvent, event_data is an empty string and the number goes into its own int field,
	 * event_value, so it stays numeric.
	 */
	public final void logEventValue(String logTag, String name, int value) {
		if (analytics != null) {
			Bundle bundle = new Bundle();
			bundle.putString("LOGTAG", logTag);
			bundle.putString("event_name", name);
			bundle.putString("event_data", "");
			bundle.putInt("event_value", value);
			analytics.logEvent("event_app", bundle);
		}
	}
}

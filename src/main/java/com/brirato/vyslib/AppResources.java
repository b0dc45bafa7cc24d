/*
 * Maps the app module's generated resource ids onto fields grouped by resource type, so code in
 * com.brirato.vyslib names them through AppResources instead of importing the app's R class. Each
 * field only holds an id from R. Reading a resource still needs a Context or Resources call, and
 * renaming or removing one of these resources in the app breaks compilation here.
 */
package com.brirato.vyslib;

import com.brirato.niceeyeslive.R;

/**
 * The app's resources that this library uses, named in one place.
 */
public final class AppResources
{
	/**
	 * These hold ids of integer resources, not the flag values. Reading a flag takes
	 * Resources.getInteger with one of these ids, so its value follows the usual resource
	 * qualifiers.
	 */
	public static final class FeatureFlags
	{
		public static final int showAds = R.integer.showAds;
		public static final int enableAnalytics = R.integer.enableAnalytics;
		public static final int testAds = R.integer.testAds;
	}

	/**
	 * Layouts the library inflates.
	 */
	public static final class Layouts
	{
		/**
		 * Ids to pass when inflating. Views inside these layouts are found with IdRes ids; the
		 * tests find grid_view_images in the sample picker dialog this way.
		 */
		public static final int dialog_imagegrid = R.layout.dialog_imagegrid;
		public static final int dialog_loveourapp = R.layout.dialog_loveourapp;
		public static final int dialog_tips = R.layout.dialog_tips;
		public static final int cardview_item_placeholder = R.layout.cardview_item_placeholder;
		public static final int cardview_internalad_placeholder = R.layout.cardview_internalad_placeholder;
		public static final int cardview_nativead_placeholder = R.layout.cardview_nativead_placeholder;
	}

	public static final class Icons
	{
		public static final int ic_cross = R.drawable.ic_cross;
		public static final int ic_tick = R.drawable.ic_tick;
	}

	public static final class StringRes
	{
		/**
		 * String ids, resolved with getString. HomeTest checks the rate dialog's title against
		 * dialog_title_love.
		 */
		public static final int dialog_btn_cancel = R.string.dialog_btn_cancel;
		public static final int dialog_btn_done = R.string.dialog_btn_done;
		public static final int dialog_btn_next = R.string.dialog_btn_next;
		public static final int dialog_prolock_OK = R.string.dialog_prolock_OK;
		public static final int dialog_prolock_msg = R.string.dialog_prolock_msg;
		public static final int dialog_prolock_title = R.string.dialog_prolock_title;
		public static final int dialog_title_love = R.string.dialog_title_love;
	}

	public static final class IdRes
	{
		/**
		 * View ids used with findViewById on inflated views. The tests read title on home cards,
		 * ad_title on an app card and layout_stars in the rate dialog, so those ids must stay in
		 * their layouts.
		 */
		public static final int action = R.id.action;
		public static final int adCardView = R.id.adCardView;
		public static final int ad_action = R.id.ad_action;
		public static final int ad_desc = R.id.ad_desc;
		public static final int ad_image = R.id.ad_image;
		public static final int ad_title = R.id.ad_title;
		public static final int appinstallad_appicon = R.id.appinstallad_appicon;
		public static final int appinstallad_body = R.id.appinstallad_body;
		public static final int appinstallad_call_to_action = R.id.appinstallad_call_to_action;
		public static final int appinstallad_headline = R.id.appinstallad_headline;
		public static final int appinstallad_image = R.id.appinstallad_image;
		public static final int contentad_body = R.id.contentad_body;
		public static final int contentad_call_to_action = R.id.contentad_call_to_action;
		public static final int contentad_headline = R.id.contentad_headline;
		public static final int contentad_image = R.id.contentad_image;
		public static final int contentad_logo = R.id.contentad_logo;
		public static final int desc = R.id.desc;
		public static final int grid_view_images = R.id.grid_view_images;
		public static final int image = R.id.image;
		public static final int imageoverlay = R.id.imageoverlay;
		public static final int layout_stars = R.id.layout_stars;
		public static final int nativeAppInstallAdView = R.id.nativeAppInstallAdView;
		public static final int nativeContentAdView = R.id.nativeContentAdView;
		public static final int text = R.id.text;
		public static final int title = R.id.title;
	}
}

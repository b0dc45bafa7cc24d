/*
 * Base activity that subclasses extend to get a screen name, an optional layout with a toolbar, an
 * analytics logger, a help/home overflow menu, a store-download dialog and a native ad shown in a
 * container they supply. onCreate asks the subclass for its screen name and layout resource, then
 * builds the logger that the ad callbacks later log through, so ads must be requested after
 * onCreate. A call to loadNativeAd stores the ad unit, container and formats in fields. This lets
 * onResume repeat the same request when the last load failed or the shown ad is older than the
 * cache period. onStop dismisses any open download dialog, and onDestroy releases the held ad.
 */
package com.brirato.niceeyeslive;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.brirato.vyslib.AdsTestConfig;
import com.brirato.vyslib.AndroidUtils;
import com.brirato.vyslib.AppResources;
import com.brirato.vyslib.a.AnalyticsLogger;

import java.util.List;

public abstract class BaseAdActivity extends AppCompatActivity {
	
	protected AnalyticsLogger tracker;
	
	/**
	 * Holds the last ad delivered by either format listener; it is released through
	 * destroyNativeAd before a repeated request and when the activity is destroyed.
	 */
	private NativeAd nativeAd;
	/**
	 * Replaced in onCreate by the subclass's getScreenName and passed as the first argument of
	 * every analytics call in this class.
	 */
	protected String screenName = "ActivityBase";
	
	/**
	 * Subclasses set these to true to keep the help and home menu items; onCreateOptionsMenu hides
	 * them otherwise.
	 */
	protected boolean showHelpMenu = false;
	protected boolean showHomeMenu = false;

	/**
	 * Kept so onStop can dismiss the download dialog if it is still showing when the activity
	 * stops.
	 */
	private AlertDialog dialog = null;
	private long lastAdTime = 0;
	private final long unlockDurationSeconds = (long)3600;
    private final String proUnlockTimeKey = "prounlocktime";

    //native Ad
	private boolean adRequested = false;
	/**
	 * Set by the AdListener when a load fails and cleared on any success; together with the expiry
	 * below, it tells onResume to reload.
	 */
	private boolean adFailed = false;
	/**
	 * The unit id, container and format choices of the last request, stored so onResume can repeat
	 * that request unchanged.
	 */
	private String pendingAdUnitId = "";
	private boolean loadContentAds = false;
	private boolean loadAppInstallAds = false;
	private LinearLayout adContainer = null;
	/**
	 * Wall-clock millis after which the shown ad counts as stale; 0 means no ad has arrived since
	 * the last request.
	 */
	private long adExpiryTime = 0;
    private final long adCacheSeconds = 3600; //expire after 1 hour
    
	/**
	 * Shows a dialog with the given title and icon that offers to download the app with the given
	 * package name. Download opens the store listing for that package, using the Amazon app store
	 * scheme on Kindle Fire devices and the Play Store scheme elsewhere; Cancel only closes the
	 * dialog. The dialog is kept in the dialog field for onStop.
	 */
	final void showDownloadDialog(String dialogtitle, final String packagename, int iconresource) {
	    DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch(which) {
			        case AlertDialog.BUTTON_POSITIVE:
	                    Intent intent_market = null;
	                    Intent intent_product = null;
	                    Uri uri_market = null;
	                    Uri uri_product = null;
	                    
	                    if (AndroidUtils.isKindleFire()) {
		                    uri_market = Uri.parse("amzn://apps/android?p=" + packagename);
		                    uri_product = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + packagename);
	                    }
	                    else {
		                    uri_market = Uri.parse("market://details?id=" + packagename);
		                    uri_product = Uri.parse("http://play.google.com/store/apps/details?id=" + packagename);
	                    }
	                    
	                    intent_market = new Intent(Intent.ACTION_VIEW, uri_market);
				  	    intent_product = new Intent(Intent.ACTION_VIEW, uri_product);
						// The store-app URI is tried first; if no installed activity handles it,
						// the same listing is opened via its web URL instead.
						try {
						    startActivity(intent_market);
						} catch (ActivityNotFoundException e) {
						    startActivity(intent_product);
						}
	                    
			        break;
			        case AlertDialog.BUTTON_NEGATIVE:
			        	//do nothing
			        break;
		        }
		    }
	    };
	    
     	// Creating and Building the Dialog 
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

	    LayoutInflater inflater = LayoutInflater.from(this);
	    // Inflated with a null parent because the AlertDialog supplies the container through
	    // setView.
	    View view = inflater.inflate(R.layout.dialog_downloadapp, null);
	    ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
	    imageView.setImageResource(iconresource);
        builder.setView(view);        
	    builder.setTitle(dialogtitle);
        builder.setNegativeButton(R.string.dialog_btn_cancel, onclicklistener);
        builder.setPositiveButton(R.string.dialog_btn_download, onclicklistener);
        dialog = builder.create();
        dialog.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Nothing to recheck until some requestNativeAd call has stored the arguments to repeat.
		if (adRequested) {
			//confirm ad loaded ok
			boolean expired = (System.currentTimeMillis() > adExpiryTime);
			// requestNativeAd resets the expiry to 0, so a request still in flight is not treated
			// as stale.
			if (adExpiryTime == 0)
				expired = false; //no ad loaded yet, so nothing to expire
			
			if (adFailed || expired) { 
				//re-request ad
				destroyNativeAd();
				// The previous ad is released before the stored request is repeated with the same
				// unit, container and formats.
				requestNativeAd(pendingAdUnitId, adContainer, loadAppInstallAds, loadContentAds);
			}
		}
	}
	@Override
	public void onDestroy() {
		// Releases the held ad before the activity is torn down.
		destroyNativeAd();
		super.onDestroy();
	}

	@Override
	public void onStop() { 
		super.onStop();
		// Dismissing here keeps the dialog from outliving the visible activity.
		if (dialog != null)
			dialog.dismiss();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // The subclass supplies the screen name before any layout exists, so getScreenName must
	    // not rely on views.
	    screenName = getScreenName();
	    // Analytics are enabled only when the enableAnalytics integer resource is above 0. The
	    // logger has to exist before any ad request, since every ad callback logs through it.
	    boolean trackingImplied = getApplicationContext().getResources().getInteger(AppResources.FeatureFlags.enableAnalytics) > 0;
		tracker = new AnalyticsLogger(this, trackingImplied);

	    // When skipLayout is false, the layout from getLayoutResource is set and its Toolbar with
	    // id toolbar becomes the action bar.
	    if (!skipLayout) {
		    //set the content view based on derived activity layout:
		    setContentView(getLayoutResource()); 
		    
		    //set toolbar
		    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		    setSupportActionBar(toolbar);
	    }
	}

    /**
     * Read only in onCreate, so a subclass has to set it before super.onCreate runs, for example
     * in its own field initializer or constructor.
     */
    protected boolean skipLayout = false;
	
	/**
	 * Hooks each subclass implements: the analytics screen name and the layout resource set in
	 * onCreate.
	 */
	abstract String getScreenName();
	abstract int getLayoutResource();
		
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	//this will add to the list the overflow vertical dots at top-right and the items in menu_activity_base
    	getMenuInflater().inflate(R.menu.menu_activity_base, menu);

    	//hide items if config says so
    	if (!showHelpMenu) {
    		// The null checks let the inflated menu lack either item without failing.
    		MenuItem mi = menu.findItem(R.id.action_help);
    		if (mi != null)
    			mi.setVisible(false);
    	}
    	if (!showHomeMenu) {
            MenuItem mi = menu.findItem(R.id.action_home);
            if (mi != null)
                mi.setVisible(false);
        }
    	
        // Returning true lets the menu be displayed.
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
        // Help and home route to the overridable hooks and consume the event; any other item goes
        // to the superclass.
        if (id == R.id.action_help) {
			onHelpClicked();
            return true;
		}
        else if (id == R.id.action_home) {
            onHomeClicked();
            return true;
        }
		else {
            return super.onOptionsItemSelected(item);
        }
	}

	/**
	 * Empty by default; subclasses override these to react to the menu items.
	 */
	protected void onHelpClicked() {}
    protected void onHomeClicked() {}

	/**
	 * Single-entry arrays of resource ids kept at matching positions: app name, description, URL,
	 * launcher icon and banner drawable.
	 */
	protected final int[] appNameResIds = new int[] {
			R.string.app_name_face28
	};
	protected final int[] appDescResIds = new int[] {
			R.string.app_desc_face28
	};
	protected final int[] appUrlResIds = new int[] {
			R.string.app_url_face28
	};
	protected final int[] appIconResIds = new int[] {
			R.drawable.ic_launcher_f28
	};
	protected final int[] adBannerResIds = new int[] {
			R.drawable.ad_f28
	};

	/**
	 * Requests a native ad that accepts both app-install and content formats; whichever format is
	 * served is rendered into the container.
	 */
	protected final void loadNativeAd(String adUnitId, final LinearLayout container) {
	    requestNativeAd(adUnitId, container, true, true);
	}
	
	private void destroyNativeAd() {
		if (nativeAd != null) {
			// Each format has its own destroy, so the ad is cast by type; the field is cleared
			// either way so a later load starts fresh.
			if (nativeAd instanceof NativeContentAd)
				((NativeContentAd) nativeAd).destroy();
			else if (nativeAd instanceof NativeAppInstallAd)
				((NativeAppInstallAd) nativeAd).destroy();
			nativeAd = null;
		}
	}

	private void requestNativeAd(String adUnitId, final LinearLayout container, boolean getAppInstallAds, boolean getContentAds) {
		// Every argument is saved before loading so onResume can repeat this request. The failure
		// flag and expiry are cleared because no result has arrived for it yet.
		adRequested = true;
		adContainer = container;
		pendingAdUnitId = adUnitId;
		loadContentAds = getContentAds;
		loadAppInstallAds = getAppInstallAds;
		adFailed = false;
		adExpiryTime = 0;

		String adUnitID = adUnitId;
		// With test ads enabled, the test native ad unit id is loaded instead, while the caller's
		// id stays stored for repeats.
		if (AdsTestConfig.isTestAdsEnabled(getApplicationContext()))
			adUnitID = getString(R.string.google_testadid_nativead);

        AdLoader.Builder builder = new AdLoader.Builder(this, adUnitID); 
        // A listener is registered only for each requested format; the loader hands a served ad to
        // the listener matching its format.
        if (getAppInstallAds)
        	builder = builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                @Override
                public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                    // Call getHeadline, getImages, getBody, etc.
                    // Return a View containing the ad assets.
                	tracker.logEvent(screenName, "NativeAd", "LoadOK_AIA");
                	// The ad is stored and its expiry set before the null check, so a delivery
                	// that cannot be shown still counts as loaded for onResume.
                	nativeAd = ad;
                	adExpiryTime = System.currentTimeMillis() + (adCacheSeconds * 1000);
                	adFailed = false;
                	if (ad == null || container == null) {
                    	tracker.logErrorCode(screenName, "NativeAIAdNull", 0);
                		return;
                	}
                	
                    // Inflated without a parent; it is attached to the container only after all
                    // assets are bound.
                    NativeAppInstallAdView adView = (NativeAppInstallAdView)getLayoutInflater().inflate(R.layout.nativead_appinstall, null);

                    ImageView mainImageView = (ImageView) adView.findViewById(R.id.appinstallad_image);
                    ImageView iconView = (ImageView) adView.findViewById(R.id.appinstallad_appicon);
                    TextView headlineView = (TextView) adView.findViewById(R.id.appinstallad_headline);
                    TextView bodyView = (TextView) adView.findViewById(R.id.appinstallad_body);
                    Button ctaBtn = (Button) adView.findViewById(R.id.appinstallad_call_to_action);

                    // Locate the view that will hold the headline, set its text, and call the
                    // NativeAppInstallAdView's setHeadlineView method to register it.
                    adView.setHeadlineView(headlineView);
                    ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());

                    // Repeat the above process for the body.
                    adView.setBodyView(bodyView);
                    ((TextView) adView.getBodyView()).setText(ad.getBody());

                    // Repeat the above process for the call to action.
                    adView.setCallToActionView(ctaBtn);
                    ((Button) adView.getCallToActionView()).setText(ad.getCallToAction());

                    // Repeat the above process for the image.
                    if (mainImageView != null) {
	                    // The image view may be absent from the layout, and the ad may carry no
	                    // images; only the first image is shown.
	                    adView.setImageView(mainImageView);
	                    List<NativeAd.Image> list = ad.getImages();
	                    if (list.size() > 0)
	                    	((ImageView) adView.getImageView()).setImageDrawable(list.get(0).getDrawable()); //image seems to be optional?
                    }

                    // The icon is registered only when both the view and the ad's icon exist.
                    if (iconView != null && ad.getIcon() != null) {
	                    adView.setIconView(iconView);
	                    ((ImageView) adView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());
                    }

                    // Assign native ad object to the native view.
                    adView.setNativeAd(ad);
                    
                    // Existing children are removed so a reload replaces the previous ad instead
                    // of stacking below it.
                    container.removeAllViews();
                    container.addView(adView);
                }
            });
        
        if (getContentAds)
	        builder = builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public void onContentAdLoaded(NativeContentAd ad) {
                    // Call getHeadline, getImages, getBody, etc.
                    // Return a View containing the ad assets.
                	tracker.logEvent(screenName, "NativeAd", "LoadOK_Cnt");
                	nativeAd = ad;
                	adExpiryTime = System.currentTimeMillis() + (adCacheSeconds * 1000);
                	adFailed = false;
                	if (ad == null || container == null) {
                    	tracker.logErrorCode(screenName, "NativeCntAdNull", 0);
                		return;
                	}
                	
                    // Same binding steps as the app-install listener, except that a logo takes the
                    // place of the app icon.
                    NativeContentAdView adView = (NativeContentAdView)getLayoutInflater().inflate(R.layout.nativead_content, null);
                    
                    ImageView mainImageView = (ImageView) adView.findViewById(R.id.contentad_image);
                    ImageView logoView = (ImageView) adView.findViewById(R.id.contentad_logo);
                    TextView headlineView = (TextView) adView.findViewById(R.id.contentad_headline);
                    TextView bodyView = (TextView) adView.findViewById(R.id.contentad_body);
                    Button ctaBtn = (Button) adView.findViewById(R.id.contentad_call_to_action);

                    // Register the headline view and set its text.
                    adView.setHeadlineView(headlineView);
                    ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());

                    // Repeat the above process for the body.
                    adView.setBodyView(bodyView);
                    ((TextView) adView.getBodyView()).setText(ad.getBody());
                    
                    // Repeat the above process for the call to action.
                    adView.setCallToActionView(ctaBtn);
                    ((Button) adView.getCallToActionView()).setText(ad.getCallToAction());

                    if (mainImageView != null) {
	                    adView.setImageView(mainImageView);
	                    List<NativeAd.Image> list = ad.getImages();
	                    if (list.size() > 0)
	                    	((ImageView) adView.getImageView()).setImageDrawable(list.get(0).getDrawable());//image seems to be optional?
                    }
                    // If the ad has no logo and the layout has no main image view, the first ad
                    // image goes into the logo view so the ad still shows a picture.
                    if (logoView != null) {
	                    adView.setLogoView(logoView);
	                    if (ad.getLogo() != null)
	                    	((ImageView) adView.getLogoView()).setImageDrawable(ad.getLogo().getDrawable());
	                    else if (mainImageView == null) {
		                    List<NativeAd.Image> list = ad.getImages();
		                    if (list.size() > 0)
		                    	((ImageView) adView.getLogoView()).setImageDrawable(list.get(0).getDrawable());
	                    }
                    }

                    // Assign native ad object to the native view.
                    adView.setNativeAd(ad);
	                
	                container.removeAllViews();
                    container.addView(adView);
                }
            });
        
        // Built with default options; no settings are changed.
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
        	// Methods in the NativeAdOptions.Builder class can be
        	// used here to specify individual options settings.
        	.build();
        builder = builder.withNativeAdOptions(adOptions);
        builder = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Handle the failure by logging, altering the UI, and so on.
            	adFailed = true;
            	// The error code is appended to the event label; for example, code 3 logs as
            	// LoadFail:3.
            	tracker.logEvent(screenName, "NativeAd", "LoadFail:" + String.valueOf(errorCode));
            }
            @Override
            public void onAdLoaded() {
                // Log the successful load.
            	adFailed = false;
            	tracker.logEvent(screenName, "NativeAd", "LoadOK");
            }
        });

        AdLoader adLoader = builder.build();
        
        // Loading is asynchronous; results arrive through the listeners registered above.
        adLoader.loadAd(new AdRequest.Builder().build());
    }
}

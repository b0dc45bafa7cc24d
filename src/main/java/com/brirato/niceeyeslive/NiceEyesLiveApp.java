/*
 * Application startup that initialises the mobile ads SDK only when the showAds resource flag is
 * above 0, and then always starts crash reporting, including native crashes.
 */
package com.brirato.niceeyeslive;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.android.gms.ads.MobileAds;
import com.brirato.vyslib.AppResources;

import io.fabric.sdk.android.Fabric;

public class NiceEyesLiveApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        if (getApplicationContext().getResources().getInteger(AppResources.FeatureFlags.showAds) > 0) {
            //init ads
            MobileAds.initialize(this.getApplicationContext(), 
            	this.getResources().getString(R.string.google_ads_id_app));
        }
        
        //crash reporting
		Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
    }
    
    /**
     * Builds a preferences file name that carries the app's versionCode, so each installed version
     * uses its own file; for example, versionCode 12 gives neliveprefs12. If the package lookup
     * throws, 8 is used instead.
     */
    public static String getPrefsName(Context c) {
    	int versionNumber = 8;
    	try {
    		PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
	    	versionNumber = info.versionCode;
    	}
    	catch (Exception ex) {
    	}
    	
    	return "neliveprefs" + String.valueOf(versionNumber);
    }

    public static String getDefaultPrefsName() {
        return "neliveprefs";
    }
}

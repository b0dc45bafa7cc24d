/*
 * Reports whether test ads are on: true only when the testAds integer resource is above zero.
 */
package com.brirato.vyslib;

import android.content.Context;

public final class AdsTestConfig
{
	public static boolean isTestAdsEnabled(Context context)
	{
		if (context.getResources().getInteger(AppResources.FeatureFlags.testAds) > 0) return true; else return false;
	}
}

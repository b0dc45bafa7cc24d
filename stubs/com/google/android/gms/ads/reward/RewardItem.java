// Stand-in for the Google Mobile Ads SDK reward (com.google.android.gms.ads.reward.RewardItem).
// The app reads nothing from it; no reward is ever granted here.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}

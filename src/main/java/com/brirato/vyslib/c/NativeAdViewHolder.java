/*
 * Looks up, once per inflated native-ad row, the card container, the two ad-format views, and each
 * format's headline, body, image, logo or icon and call-to-action views. NativeAdBaseAdapter can
 * then fill either format without searching the view tree again. A view missing from the layout
 * leaves its field null; the adapter checks for null only on the image, logo and icon views.
 */
package com.brirato.vyslib.c;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.brirato.vyslib.AppResources;

public final class NativeAdViewHolder extends RecyclerView.ViewHolder {

    /**
     * Public, unlike the other fields, so code outside the package can show or hide the whole row.
     */
    public CardView adCardView;
    /**
     * Both format views come from the same layout; each bind shows one and hides the other.
     */
    NativeContentAdView contentAdView;
    NativeAppInstallAdView appInstallAdView;

    // ContentAd
    TextView contentHeadline, contentBody;
    ImageView contentImage, contentLogo;
    Button contentCallToAction;

    // AppInstallAd
    TextView appInstallHeadline, appInstallBody;
    ImageView appInstallImage, appInstallIcon;
    Button appInstallCallToAction;

    public NativeAdViewHolder(View v) {

        super(v);

        this.adCardView = (CardView) v.findViewById(AppResources.IdRes.adCardView);

        contentAdView = (NativeContentAdView) v.findViewById(AppResources.IdRes.nativeContentAdView);
        appInstallAdView = (NativeAppInstallAdView) v.findViewById(AppResources.IdRes.nativeAppInstallAdView);

        // ContentAd
        contentHeadline = (TextView) v.findViewById(AppResources.IdRes.contentad_headline);
        contentImage = (ImageView) v.findViewById(AppResources.IdRes.contentad_image);
        contentBody = (TextView) v.findViewById(AppResources.IdRes.contentad_body);
        contentLogo = (ImageView) v.findViewById(AppResources.IdRes.contentad_logo);
        contentCallToAction = (Button) v.findViewById(AppResources.IdRes.contentad_call_to_action);

        // AppInstallAd
        appInstallHeadline = (TextView) v.findViewById(AppResources.IdRes.appinstallad_headline);
        appInstallImage = (ImageView) v.findViewById(AppResources.IdRes.appinstallad_image);
        appInstallBody = (TextView) v.findViewById(AppResources.IdRes.appinstallad_body);
        appInstallIcon = (ImageView) v.findViewById(AppResources.IdRes.appinstallad_appicon);
        appInstallCallToAction = (Button) v.findViewById(AppResources.IdRes.appinstallad_call_to_action);
    }
}

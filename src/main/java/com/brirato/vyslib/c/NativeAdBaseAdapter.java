/*
 * Base RecyclerView adapter over a list of arbitrary objects that renders NativeAdWrapper entries
 * as native-ad rows (view type 99). On bind, it stores the holder in the wrapper and then takes
 * one of three paths. A wrapper with no ad and its loaded flag set has its card hidden. A wrapper
 * with no ad and the flag unset has its card left as it is. A wrapper with an ad fills either the
 * content-ad or the app-install-ad view and places that view alone inside the card. Subclasses
 * override getItemViewType, onCreateViewHolder and onBindViewHolder for their own types and call
 * these for the rest.
 */
package com.brirato.vyslib.c;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.brirato.niceeyeslive.R;

import java.util.List;

public abstract class NativeAdBaseAdapter extends RecyclerView.Adapter {

    private final String tag = "RecyclerViewAdapterNativeAds";

    /**
     * Read directly by subclasses; a null list gives a count of zero in getItemCount.
     */
    protected List<Object> items;
    /**
     * Set once in the constructor and used to inflate every type-99 holder.
     */
    private int layoutRes;

    public NativeAdBaseAdapter(List<Object> items) {

        this.items = items;
        this.layoutRes = R.layout.cardview_nativead;
    }

    @Override
    public final int getItemCount() {
        int size = 0;

        if (this.items != null)
            size = this.items.size();

        return size;
    }

    /**
     * Returns 99 for a wrapper and -1 for anything else; subclasses test their own classes before
     * calling this.
     */
    @Override
    public int getItemViewType(int position) {

        Object item = items.get(position);

        if (item instanceof NativeAdWrapper)
            return 99;
        else
            return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == 99) {

            View nativeAdLayout = LayoutInflater.from(viewGroup.getContext()).inflate(this.layoutRes, viewGroup, false);
            return new NativeAdViewHolder(nativeAdLayout);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        int type = getItemViewType(position);

        Log.e("position", "->" + position);

        if (type == 99) {

            final NativeAdWrapper adWraper = (NativeAdWrapper) this.items.get(position);

            // The wrapper keeps the holder most recently bound to it. With recycling, that same
            // holder may later be bound to another wrapper.
            adWraper.viewHolder = (NativeAdViewHolder) holder;

            if (adWraper.viewHolder != null) {

                // With no ad, the card is hidden only once loaded is true; until then its
                // visibility is left unchanged.
                if (adWraper.nativeAd == null) {
                    // NativeAd is not available

                    if (adWraper.loaded) {
                        if (adWraper.viewHolder != null && adWraper.viewHolder.adCardView != null)
                            adWraper.viewHolder.adCardView.setVisibility(View.GONE);
                    }
                } else {

                    NativeAdViewHolder avh = adWraper.viewHolder;
                    com.google.android.gms.ads.formats.NativeAd ad = adWraper.nativeAd;

                    // Visibility is set back because the holder may have been hidden by an earlier
                    // bind to an empty wrapper.
                    if (avh.adCardView != null)
                        avh.adCardView.setVisibility(View.VISIBLE);

                    // Any ad that is not a NativeContentAd is cast to NativeAppInstallAd in the
                    // else branch.
                    if (ad instanceof com.google.android.gms.ads.formats.NativeContentAd) {

                        com.google.android.gms.ads.formats.NativeContentAd add = (com.google.android.gms.ads.formats.NativeContentAd) ad;

                        // Image and logo views are optional in the layout, but headline, body and
                        // call-to-action views must be present, since they are used unchecked.
                        if (avh.contentImage != null) {
                            avh.contentAdView.setImageView(avh.contentImage);

                            List<com.google.android.gms.ads.formats.NativeAd.Image> images = add.getImages();

                            // Only the first image of the ad is shown.
                            if (images.size() > 0) {
                                ((ImageView) avh.contentAdView.getImageView()).setImageDrawable(
                                        images.get(0).getDrawable()
                                );

                            }
                        }

                        if (avh.contentLogo != null) {
                            avh.contentAdView.setLogoView(avh.contentLogo);
                            if (add.getLogo() != null) {
                                ((ImageView) avh.contentAdView.getLogoView()).setImageDrawable(
                                        add.getLogo().getDrawable()
                                );
                            }
                            else if (avh.contentImage == null) {
                                // With no logo asset and no image view, the first ad image fills
                                // the logo slot instead, so a layout without an image view still
                                // shows a picture.
                                List<com.google.android.gms.ads.formats.NativeAd.Image> images = add.getImages();

                                if (images.size() > 0) {
                                    ((ImageView) avh.contentAdView.getLogoView()).setImageDrawable(
                                            images.get(0).getDrawable()
                                    );

                                }
                            }
                        }

                        avh.contentAdView.setHeadlineView(avh.contentHeadline);
                        ((TextView) avh.contentAdView.getHeadlineView()).setText(
                                add.getHeadline());

                        avh.contentAdView.setBodyView(avh.contentBody);
                        ((TextView) avh.contentAdView.getBodyView()).setText(
                                add.getBody());

                        avh.contentAdView.setCallToActionView(avh.contentCallToAction);
                        ((Button) avh.contentAdView.getCallToActionView()).setText(
                                add.getCallToAction());

                        // setNativeAd comes after every asset view is registered, so the SDK knows
                        // which view shows which asset. The card's children are then cleared and
                        // this ad view becomes its only child.
                        avh.contentAdView.setNativeAd(add);
                        avh.adCardView.removeAllViews();
                        avh.adCardView.addView(avh.contentAdView);
                        // The other format's view is hidden so only one format shows in the
                        // holder.
                        avh.appInstallAdView.setVisibility(View.GONE);
                        avh.contentAdView.setVisibility(View.VISIBLE);

                    } else {
                        NativeAppInstallAd aia = (NativeAppInstallAd) ad;

                        if (avh.appInstallImage != null) {
                            avh.appInstallAdView.setImageView(avh.appInstallImage);

                            List<NativeAd.Image> images = aia.getImages();

                            if (images.size() > 0)
                                ((ImageView) avh.appInstallAdView.getImageView()).setImageDrawable(
                                        images.get(0).getDrawable());
                        }

                        if (avh.appInstallIcon != null) {
                            avh.appInstallAdView.setIconView(avh.appInstallIcon);

                            ((ImageView) avh.appInstallAdView.getIconView()).setImageDrawable(
                                    aia.getIcon().getDrawable());
                        }
                        avh.appInstallAdView.setHeadlineView(avh.appInstallHeadline);
                        ((TextView) avh.appInstallAdView.getHeadlineView()).setText(
                                aia.getHeadline());

                        avh.appInstallAdView.setBodyView(avh.appInstallBody);
                        ((TextView) avh.appInstallAdView.getBodyView()).setText(
                                aia.getBody());

                        avh.appInstallAdView.setCallToActionView(avh.appInstallCallToAction);
                        ((Button) avh.appInstallAdView.getCallToActionView()).setText(
                                aia.getCallToAction());

                        avh.appInstallAdView.setNativeAd(aia);
                        avh.adCardView.removeAllViews();
                        avh.adCardView.addView(avh.appInstallAdView);
                        avh.appInstallAdView.setVisibility(View.VISIBLE);
                        avh.contentAdView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}

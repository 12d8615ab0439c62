/*
 * Fills a Google Mobile Ads UnifiedNativeAdView from a loaded UnifiedNativeAd. The layout resource
 * id picks one of two paths: a text layout with either an icon or price, store and rating, or a
 * media layout with video or image plus every optional asset. pickButtonStyle randomly chooses the
 * call-to-action background drawable that callers pass back in. The media path derives the
 * button's text colour from that drawable through colorForButton. Both paths register the asset
 * views on the ad view, fill them, hide those whose asset is null, and call setNativeAd last.
 */
package com.veltario.phrasalverbs.examples;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.model.AdsSettings;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

public class NativeAdHelper {

    /**
     * Static, so every caller in the process shares it; only populateMediaAd sets it, and nothing
     * in this class sets it back to false.
     */
    private static boolean adLoaded=false;// possibility to check if an ad was already loaded

    /**
     * Draws r from 0 to 99 and maps ranges to drawables: type 0 gives blue 20%, green 30%, black
     * 50%; type 3 gives blue 40%, green 20%, black 40%; any type other than 0, 2 or 3 always gives
     * black.
     */
    public static int pickButtonStyle(Context context, int adType){// random number for colored background of the button
        AdsSettings.load(context);
        if (adType==0) {
            int r = (int) (Math.random() * 100);
            if (r < 20) {
                return R.drawable.button_blue;
            } else if (r < 50) {
                return R.drawable.button_green;
            } else {
                return R.drawable.button_black;
            }
        }else if(adType==3){
            int r = (int) (Math.random() * 100);
            if (r < 40) {
                return R.drawable.button_blue;
            } else if (r < 60) {
                return R.drawable.button_green;
            } else {
                return R.drawable.button_black;
            }
        }else if(adType==2) {
            int r = (int) (Math.random() * 100);
            if (r < 10) {
                return R.drawable.button_blue;
            } else if (r >= 50) {
                return R.drawable.button_black;
            }
        }else{
            return R.drawable.button_black;
        }
        // Reached only for adType 2 with r from 10 to 49, so type 2 gives blue 10%, green 40%,
        // black 50%.
        return R.drawable.button_green;
    }

    /**
     * Gives each of the three button drawables a text colour resource, e.g. button_black gets
     * logo_green; any other id, including 0, gets white.
     */
    private static int colorForButton(int drawable){
        switch (drawable){
            case R.drawable.button_blue:
                return android.R.color.white;
            case R.drawable.button_green:
                return R.color.logo_black;
            case R.drawable.button_black:
                return R.color.logo_green;
        }
        return android.R.color.white;
    }

    public static boolean isAdLoaded(){
        return adLoaded;
    }

    /**
     * The four 100 layouts go to the text path, with the green and blue ones taking the icon
     * variant; the three 400-series layouts go to the media path. Any other id binds nothing. The
     * populate methods look up child ids inside adView, so typeLayout should name the layout
     * adView was inflated from.
     */
    public static void populateAdView(Context context, UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView, int typeLayout, int backgroundDrawableCallToAction){
        switch (typeLayout) {
            case R.layout.ad_unified_100:
                populateSimpleAd(context, unifiedNativeAd, adView, backgroundDrawableCallToAction, false);
                break;
            case R.layout.ad_unified_100_green:
                populateSimpleAd(context, unifiedNativeAd, adView, backgroundDrawableCallToAction, true);
                break;
            case R.layout.ad_unified_100_blue:
                populateSimpleAd(context, unifiedNativeAd, adView, backgroundDrawableCallToAction, true);
                break;
            case R.layout.ad_unified_100_grey:
                populateSimpleAd(context, unifiedNativeAd, adView, backgroundDrawableCallToAction, false);
                break;
            case R.layout.ad_unified_400:
                populateMediaAd(context, unifiedNativeAd, adView, backgroundDrawableCallToAction);
                break;
            case R.layout.ad_unified_401:
                populateMediaAd(context, unifiedNativeAd, adView, backgroundDrawableCallToAction);
                break;
            case R.layout.ad_unified_402:
                populateMediaAd(context, unifiedNativeAd, adView, backgroundDrawableCallToAction);
                break;
        }
    }

    /**
     * withIcon true means the layout shows an icon, and price, store and rating are
     * hidden; false means the reverse.
     */
    private static void populateSimpleAd(final Context context, UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView, int backgroundDrawableCallToAction, boolean withIcon){
        VideoController vc = unifiedNativeAd.getVideoController();

        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        // Registering each child tells the ad view which view shows which asset; the icon view is
        // registered only for icon layouts.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        if (withIcon) {
            adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        }

        ((TextView) adView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(unifiedNativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());
        ((Button) adView.getCallToActionView()).setBackground(context.getResources().getDrawable(backgroundDrawableCallToAction));
        ((Button) adView.getCallToActionView()).setTextColor( context.getResources().getColor(android.R.color.white) );

        // Icon only in layouts that have one; price, store and rating only in layouts without it
        if (unifiedNativeAd.getIcon() != null && withIcon) {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    unifiedNativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        } else if (adView.getIconView() != null) {
            // Also reached when the ad has an icon but the layout is not an icon layout; the null
            // check covers ad views with no icon view registered.
            adView.getIconView().setVisibility(View.GONE);
        }

        // The visible branch dereferences the price view without a check, so non-icon layouts need
        // an ad_price child whenever the ad has a price; the same holds for store and rating
        // below.
        if (unifiedNativeAd.getPrice() != null && !withIcon) {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(unifiedNativeAd.getPrice());
        } else if (adView.getPriceView() != null) {
            adView.getPriceView().setVisibility(View.GONE);
        }

        if (unifiedNativeAd.getStore() != null && !withIcon) {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(unifiedNativeAd.getStore());
        } else if (adView.getStoreView() != null) {
            adView.getStoreView().setVisibility(View.GONE);
        }

        if (unifiedNativeAd.getStarRating() != null && !withIcon) {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(unifiedNativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        } else if (adView.getStarRatingView() != null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        }

        // Runs after every asset view is registered and filled, so the ad is bound to the finished
        // view.
        adView.setNativeAd(unifiedNativeAd);
    }

    private static void populateMediaAd(final Context context, UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView, int backgroundDrawableCallToAction){
        VideoController vc = unifiedNativeAd.getVideoController();

        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        // Both views are dereferenced whichever branch runs, so every media layout needs both
        // ad_media and ad_image.
        MediaView mediaView = adView.findViewById(R.id.ad_media);
        ImageView mainImageView = adView.findViewById(R.id.ad_image);

        // When vc.hasVideoContent() is true the MediaView is registered and the static image is
        // hidden; otherwise the image path is used.
        if (vc.hasVideoContent()) {
            adView.setMediaView(mediaView);
            mediaView.setVisibility(View.VISIBLE);
            mainImageView.setVisibility(View.GONE);
        } else {
            adView.setImageView(mainImageView);
            mainImageView.setVisibility(View.VISIBLE);
            mediaView.setVisibility(View.GONE);

            // Precondition: getImages() must return a non-empty list here, or get(0) throws.
            NativeAd.Image image = unifiedNativeAd.getImages().get(0);
            mainImageView.setImageDrawable(image.getDrawable());
        }

        // All eight asset views are registered and then dereferenced without null checks, so each
        // media layout must contain every one of these ids.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());
        adView.getHeadlineView().setVisibility(View.VISIBLE);
        ((TextView) adView.getBodyView()).setText(unifiedNativeAd.getBody());
        adView.getBodyView().setVisibility(View.VISIBLE);
        ((Button) adView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());
        adView.getCallToActionView().setVisibility(View.VISIBLE);
        // A drawable of 0 keeps the button's look from the layout; otherwise the text colour
        // follows colorForButton, unlike the text path, which always uses white.
        if (backgroundDrawableCallToAction != 0) {
            ((Button) adView.getCallToActionView()).setBackground(context.getResources().getDrawable(backgroundDrawableCallToAction));
            ((Button) adView.getCallToActionView()).setTextColor(context.getResources().getColor(colorForButton(backgroundDrawableCallToAction)));
        }
        // Each optional asset below follows one rule: a null asset hides its view, and a present
        // one is written and shown.
        if (unifiedNativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    unifiedNativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (unifiedNativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.GONE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(unifiedNativeAd.getPrice());
        }

        if (unifiedNativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.GONE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(unifiedNativeAd.getStore());
        }

        if (unifiedNativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(unifiedNativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (unifiedNativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(unifiedNativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Set before binding; after the first media ad is filled, isAdLoaded returns true for the
        // rest of the process.
        adLoaded=true;

        adView.setNativeAd(unifiedNativeAd);
    }

}

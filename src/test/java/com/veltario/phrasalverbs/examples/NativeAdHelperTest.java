/*
 * Loads one native ad through AdLoader and binds it with NativeAdHelper.populateAdView into two of
 * the app's ad layouts. It then checks the bound views against the loaded ad's own fields.
 * loadInto inflates the layout and registers a listener that stores the ad in loadedAd and binds
 * it. It then requests an ad and idles the main looper, so the listener has run before the view is
 * returned. The tests compare text, call-to-action styling and which asset views are shown or
 * hidden for an ad with no video, icon, price, store, rating or advertiser.
 */
package com.veltario.phrasalverbs.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.veltario.phrasalverb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A native ad from the stand-in network, loaded and bound into the app's ad layouts the way the
 * screens do it.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdHelperTest {

    /**
     * JUnit builds a new test instance per test, so each test gets its own activity from this
     * initializer.
     */
    private final AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
    /**
     * Set by the load listener; the tests read it only after loadInto's idle, and it stays null if
     * no ad arrived.
     */
    private UnifiedNativeAd loadedAd;

    /** Inflates the layout, loads one ad and lets populateAdView bind it when it arrives. */
    private UnifiedNativeAdView loadInto(final int layout, final int buttonDrawable) {
        // The layout is inflated with no parent, and the cast needs the layout's root to be a
        // UnifiedNativeAdView.
        final UnifiedNativeAdView adView = (UnifiedNativeAdView) activity.getLayoutInflater().inflate(layout, null);
        AdLoader adLoader = new AdLoader.Builder(activity, "unit")
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        loadedAd = unifiedNativeAd;
                        // The layout id and button drawable go to populateAdView with the view;
                        // the two tests show the media layout giving its button the logo_black
                        // text colour and the small layout taking the drawable as its background.
                        NativeAdHelper.populateAdView(activity, unifiedNativeAd, adView, layout, buttonDrawable);
                    }
                }).build();
        adLoader.loadAd(new AdRequest.Builder().build());
        // The listener runs on the main looper, so this idle is what leaves adView bound and
        // loadedAd set when the method returns.
        shadowOf(Looper.getMainLooper()).idle();
        return adView;
    }

    @Test
    public void mediaLayoutShowsTheAdsTextAndImageAndHidesMissingAssets() {
        UnifiedNativeAdView adView = loadInto(R.layout.ad_unified_400, R.drawable.button_green);

        // The headline view registered with the ad view is the layout's own ad_headline, so clicks
        // on it count as ad clicks.
        assertSame(adView.findViewById(R.id.ad_headline), adView.getHeadlineView());
        assertEquals(loadedAd.getHeadline(), ((TextView) adView.getHeadlineView()).getText().toString());
        assertEquals(loadedAd.getBody(), ((TextView) adView.getBodyView()).getText().toString());
        Button callToAction = (Button) adView.getCallToActionView();
        assertEquals(loadedAd.getCallToAction(), callToAction.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.logo_black), callToAction.getCurrentTextColor());
        // no video: the main image is shown instead of the media view
        ImageView image = adView.findViewById(R.id.ad_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());
        assertEquals(View.GONE, adView.findViewById(R.id.ad_media).getVisibility());
        // Each asset this ad lacks is hidden, not left empty: icon, price, store, star rating and
        // advertiser.
        for (int id : new int[]{R.id.ad_app_icon, R.id.ad_price, R.id.ad_store, R.id.ad_stars, R.id.ad_advertiser}) {
            assertEquals(View.GONE, adView.findViewById(id).getVisibility());
        }
    }

    @Test
    public void simpleLayoutWithIconSlotGetsTheTextAndButtonStyle() {
        UnifiedNativeAdView adView = loadInto(R.layout.ad_unified_100_green, R.drawable.button_blue);

        assertEquals(loadedAd.getHeadline(), ((TextView) adView.findViewById(R.id.ad_headline)).getText().toString());
        assertEquals(loadedAd.getBody(), ((TextView) adView.findViewById(R.id.ad_body)).getText().toString());
        Button callToAction = adView.findViewById(R.id.ad_call_to_action);
        assertEquals(loadedAd.getCallToAction(), callToAction.getText().toString());
        // getCreatedFromResId shows the button's background was made from the drawable passed as
        // buttonDrawable.
        assertEquals(R.drawable.button_blue, shadowOf(callToAction.getBackground()).getCreatedFromResId());
        // the ad has no icon, so the icon slot is hidden rather than left empty
        assertSame(adView.findViewById(R.id.ad_app_icon), adView.getIconView());
        assertEquals(View.GONE, adView.getIconView().getVisibility());
        assertEquals(View.GONE, adView.findViewById(R.id.ad_price).getVisibility());
    }
}

// Stand-in for the Google Mobile Ads SDK (play-services-ads 19.7/19.8), which is not served here: an ad
// network that always fills, without network traffic, and reports on the main thread.
package com.google.android.gms.ads.formats;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.google.android.gms.ads.VideoController;

import java.util.Collections;
import java.util.List;

/**
 * A native ad of this network: placeholder headline, body and call to action, one plain grey
 * main image and no video; no icon, price, store, rating or advertiser.
 */
public class UnifiedNativeAd {

    private final List<NativeAd.Image> images =
            Collections.singletonList(new NativeAd.Image(new ColorDrawable(Color.LTGRAY)));
    private final VideoController videoController = new VideoController();

    /**
     * The headline, body and call to action are the same for every ad here; the SDK returns the
     * loaded ad's own text.
     */
    public String getHeadline() {
        return "Sample ad";
    }

    public String getBody() {
        return "A placeholder ad; no ad network is reached.";
    }

    public String getCallToAction() {
        return "Open";
    }

    public NativeAd.Image getIcon() {
        return null;
    }

    public List<NativeAd.Image> getImages() {
        return images;
    }

    public String getPrice() {
        return null;
    }

    public String getStore() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    public String getAdvertiser() {
        return null;
    }

    public VideoController getVideoController() {
        return videoController;
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }
}

// Stand-in for the Google Mobile Ads SDK (play-services-ads 19.7/19.8), which is not served here: an ad
// network that always fills, without network traffic, and reports on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A load reports onAdLoaded on the main thread; show() uses the loaded ad once and reports
 * onAdClosed to the listener set at that time.
 */
public class InterstitialAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    /** Every unit fills alike here. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Loads never fail here; the SDK may call onAdFailedToLoad instead.
     */
    public void loadAd(AdRequest adRequest) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        // Closed is reported at once with nothing on screen; the SDK reports it only after the
        // user dismisses the shown ad.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdClosed();
                }
            }
        });
    }
}

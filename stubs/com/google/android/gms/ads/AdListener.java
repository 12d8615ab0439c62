// Stand-in for the Google Mobile Ads SDK (play-services-ads 19.7/19.8), which is not served here: an ad
// network that always fills, without network traffic, and reports on the main thread.
package com.google.android.gms.ads;

/** Events of an InterstitialAd or AdLoader; every one is empty until overridden. */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}

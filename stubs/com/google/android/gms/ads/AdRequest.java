// Stand-in for the Google Mobile Ads SDK (play-services-ads 19.7/19.8), which is not served here: an ad
// network that always fills, without network traffic, and reports on the main thread.
package com.google.android.gms.ads;

/** A request carries nothing here: every request fills. */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

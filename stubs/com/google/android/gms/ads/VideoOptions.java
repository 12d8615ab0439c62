// Stand-in for the Google Mobile Ads SDK (play-services-ads 19.7/19.8), which is not served here: an ad
// network that always fills, without network traffic, and reports on the main thread.
package com.google.android.gms.ads;

/** Options for ads' video; ads of this network carry none, so nothing is kept. */
public class VideoOptions {

    private VideoOptions() {
    }

    public static class Builder {
        /**
         * The flag is dropped here; the SDK applies it to the ad's video.
         */
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}

// Stand-in for the Google Mobile Ads SDK (play-services-ads 19.7/19.8), which is not served here: an ad
// network that always fills, without network traffic, and reports on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * Loads native ads: each loadAd hands a new UnifiedNativeAd to the listener on the main thread;
 * isLoading() is true until then.
 */
public class AdLoader {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Builder builder;
    private int pending;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public void loadAd(AdRequest adRequest) {
        pending++;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                pending--;
                if (builder.nativeAdListener != null) {
                    builder.nativeAdListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd());
                }
            }
        });
    }

    public boolean isLoading() {
        return pending > 0;
    }

    public static class Builder {
        private final Context context;
        private final String adUnitId;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeAdListener;
        private NativeAdOptions nativeAdOptions;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            this.nativeAdListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions nativeAdOptions) {
            this.nativeAdOptions = nativeAdOptions;
            return this;
        }

        public Builder withAdListener(AdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}

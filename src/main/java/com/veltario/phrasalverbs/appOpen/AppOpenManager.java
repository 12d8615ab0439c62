package com.veltario.phrasalverbs.appOpen;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.veltario.phrasalverbs.model.AppData;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

/**
 * Loads and shows app open ads.
 */
public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    /**
     * Static, so the flag is shared across instances. The callback below sets it true and clears
     * it after the ad is used. While it is true, showAdIfAvailable never starts a second ad.
     */
    private static boolean isShowingAd = false;
    /**
     * This is the most recently started or resumed activity. It is passed to the AppData checks
     * and used as the host for show(). It becomes null after any activity is destroyed.
     */
    private Activity currentActivity;

    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private AppOpenAd appOpenAd = null;
    /**
     * Epoch milliseconds of the last successful load. It stays 0 until then, so
     * wasLoadedWithinHours fails: now minus 0 is the whole epoch time, far above 4 hours.
     */
    private long loadTime = 0;
    //used in the load() method
    private final MyApplication myApplication;

    /**
     * Registers for both activity callbacks and process lifecycle events, so currentActivity is
     * tracked and onStart can show an ad.
     */
    public AppOpenManager(MyApplication myApplication) {
        this.myApplication = myApplication;
        this.myApplication.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Request an ad
     */
    public void loadAd() {
        //only if we don't need to show an ad
        if (shouldShowAd()) {
            // shouldShowAd draws a new random number on each call, so whether this return is taken
            // can differ between two calls in a row.
            return;
        }
        // Create a loadCallback to handle the load events.
        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error if necessary.
                    }

                    @Override
                    public void onAppOpenAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                        // This timestamp starts the 4-hour window checked by wasLoadedWithinHours
                        // before the ad may be shown.
                        loadTime = (new Date()).getTime();
                    }
                };
        AdRequest request = createAdRequest();
        // Loads with the application, not an activity, so the request does not depend on which
        // screen is current.
        AppOpenAd.load(
                myApplication,
                "ca-app-pub-0000000000000000/0000000001",
                request,
                1,
                loadCallback);
    }

    /**
     * Check if we should show AppOpenAd
     */
    public boolean shouldShowAd() {
        // The show probability grows with dayCount. Days 1–5 give 0.2, 6–10 give 0.4, 11–20 give
        // 0.5, 21–30 give 0.6, and over 30 give 0.7. For example, day 12 gives 0.5.
        int dayCount = AppData.instance.getDayCount(currentActivity);
        double probability = 0.0;
        if (dayCount > 30) {
            probability = 0.7;
        } else if (dayCount > 20) {
            probability = 0.6;
        } else if (dayCount > 10) {
            probability = 0.5;
        } else if (dayCount > 5) {
            probability = 0.4;
        } else {
            probability = 0.2;
        }
        // dayCount of 0 or less never shows an ad. The random draw comes before the purchase, ad
        // and freshness checks, and each call draws again.
        return (dayCount > 0) && Math.random() < probability
                && !AppData.instance.hasPremiumPurchase(currentActivity)
                && !AppData.instance.hasNoAdsPurchase(currentActivity)
                && appOpenAd != null
                && wasLoadedWithinHours(4);
    }

    /**
     * Shows ad if it is loaded
     */
    public void showAdIfAvailable() {
        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if (!isShowingAd && shouldShowAd()) {
            Log.d("AppOpenManager", "Will show ad.");
            // This callback frees the ad after one use and triggers the next load.
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            //the appOpenAd is used once
                            appOpenAd = null;
                            // Cleared together with appOpenAd, so the next onStart can show a
                            // freshly loaded ad.
                            isShowingAd = false;
                            //load new ad in advance for the next opening of the app
                            loadAd();
                        }

                        /**
                         * Called when fullscreen content failed to show.
                         */
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            isShowingAd = true;
                        }
                    };
            // appOpenAd is non-null here, because shouldShowAd has just required appOpenAd !=
            // null.
            appOpenAd.show(currentActivity, fullScreenContentCallback);
        } else {
            // When no ad is shown, a load is attempted so an ad may be ready for the next start.
            Log.d("AppOpenManager", "Can not show ad.");
            //if ad was not shown, let's load it to ready to launch
            loadAd();
        }
    }

    /**
     * Utility method to check if ad was loaded less than n hours ago.
     */
    private boolean wasLoadedWithinHours(long numHours) {
        // For 4 hours the limit is 3,600,000 × 4 = 14,400,000 ms. A difference equal to the limit
        // counts as too old.
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    /**
     * Utility method to use for creating new ad requests for this use case.
     */
    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Runs on the process-wide ON_START, so it is triggered when the app as a whole comes to the
     * foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        showAdIfAvailable();
        Log.d("AppOpenManager", "onStart");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityStarted(Activity activity) {
        // Started and resumed both update the field, so it holds the latest visible activity.
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Any destroyed activity clears the field, even one other than the tracked activity. It
        // stays null until another activity starts or resumes.
        currentActivity = null;
    }
}

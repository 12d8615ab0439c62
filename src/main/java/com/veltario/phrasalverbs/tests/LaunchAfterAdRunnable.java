/*
 * Holds everything needed to leave the test screen: the layout to cover, the wait overlay with its
 * progress bar and animation, the intent to start and the activity. TestActivity.exitToMain builds
 * these and posts the runnable 200 ms later; run() either shows the interstitial and lets
 * LaunchAdCallback do the overlay and launch when it closes, or does both itself.
 */
package com.veltario.phrasalverbs.tests;

import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.veltario.phrasalverbs.examples.ProgressBarAnimation;

/**
 * Leaves the test. When interstitialAd.isLoaded() is true, the wait overlay and launch are deferred
 * to LaunchAdCallback; otherwise they run now. The activity is not finished here.
 */
class LaunchAfterAdRunnable implements Runnable {
    final RelativeLayout mainLayout;
    final RelativeLayout waitLayout;
    final ProgressBar progressBar;
    final ProgressBarAnimation animation;
    final Intent intent;
    final TestActivity activity;

    LaunchAfterAdRunnable(TestActivity activity, RelativeLayout mainLayout, RelativeLayout waitLayout, ProgressBar progressBar, ProgressBarAnimation animation, Intent intent) {
        this.activity = activity;
        this.mainLayout = mainLayout;
        this.waitLayout = waitLayout;
        this.progressBar = progressBar;
        this.animation = animation;
        this.intent = intent;
    }

    @Override
    public void run() {
        // isLoaded() is false when loadInterstitial skipped the request (premium, no-ads, ads
        // disabled or a missed random roll) or when the load has not completed.
        if (activity.interstitialAd.isLoaded()) {
            activity.interstitialAd.setAdListener(new LaunchAdCallback(this));
            activity.interstitialAd.show();
        } else {
            mainLayout.addView(waitLayout);
            progressBar.startAnimation(animation);
            activity.startActivity(intent);
        }
    }
}

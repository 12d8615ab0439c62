package com.veltario.phrasalverbs.tests;

import com.google.android.gms.ads.AdListener;

/**
 * Runs the same overlay-and-launch steps as LaunchAfterAdRunnable's direct path, from the
 * onAdClosed() callback.
 */
class LaunchAdCallback extends AdListener {
    final LaunchAfterAdRunnable runnable;

    LaunchAdCallback(LaunchAfterAdRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        runnable.mainLayout.addView(runnable.waitLayout);
        runnable.progressBar.startAnimation(runnable.animation);
        runnable.activity.startActivity(runnable.intent);
    }
}

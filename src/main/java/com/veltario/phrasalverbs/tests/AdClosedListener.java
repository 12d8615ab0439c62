/*
 * After the rewarded ad behind a finish dialog's second-chance button is dismissed, hides that
 * button and asks the activity for a fresh rewarded ad, whose load makes the button visible again.
 */
package com.veltario.phrasalverbs.tests;

import android.view.View;

import com.google.android.gms.ads.FullScreenContentCallback;

class AdClosedListener extends FullScreenContentCallback {
    final AdSkipClickListener skipListener;

    AdClosedListener(AdSkipClickListener skipListener) {
        this.skipListener = skipListener;
    }

    // hide the second chance button and load a new rewarded ad

    @Override
    public void onAdDismissedFullScreenContent() {
        super.onAdDismissedFullScreenContent();
        skipListener.dialog.getSecondChanceButton().setVisibility(View.GONE);
        skipListener.activity.loadRewardedAd(skipListener.dialog.getSecondChanceButton());
    }
}

package com.veltario.phrasalverbs.tests;

import android.view.View;

import com.google.android.gms.ads.m;

class AdClosedListener extends m {
    final AdSkipClickListener skipListener;

    AdClosedListener(AdSkipClickListener skipListener) {
        this.skipListener = skipListener;
    }

    // hide the second chance button and load a new rewarded ad

    @Override
    public void a() {
        // Hides the second-chance button and reloads the ad; a stored ad shows the button again.
        super.a();
        skipListener.dialog.getSecondChanceButton().setVisibility(View.GONE);
        skipListener.activity.loadRewardedAd(skipListener.dialog.getSecondChanceButton());
    }
}

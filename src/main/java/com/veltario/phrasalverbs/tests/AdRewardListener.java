package com.veltario.phrasalverbs.tests;

import com.google.android.gms.ads.s;

class AdRewardListener implements s {
    final AdSkipClickListener skipListener;

    AdRewardListener(AdSkipClickListener skipListener) {
        this.skipListener = skipListener;
    }

    /**
     * Removes one mistake, e.g. 3 to 2, enables Continue, reloads an interstitial and closes the
     * dialog.
     */
    @Override
    public void a(com.google.android.gms.ads.i0.a rewardItem) {
        skipListener.activity.mistakes = skipListener.activity.mistakes - 1;
        skipListener.activity.setNavigationState(2);
        skipListener.activity.loadInterstitial();
        skipListener.dialog.cancel();
    }
}

/*
 * When the user earns the rewarded ad's reward, takes one mistake back, enables the continue
 * button (navigation state 2), starts loading a new interstitial and closes the finish dialog.
 */
package com.veltario.phrasalverbs.tests;

import com.google.android.gms.ads.OnUserEarnedRewardListener;

class AdRewardListener implements OnUserEarnedRewardListener {
    final AdSkipClickListener skipListener;

    AdRewardListener(AdSkipClickListener skipListener) {
        this.skipListener = skipListener;
    }

    @Override
    public void onUserEarnedReward(com.google.android.gms.ads.rewarded.RewardItem rewardItem) {
        skipListener.activity.mistakes = skipListener.activity.mistakes - 1;
        skipListener.activity.setNavigationState(2);
        skipListener.activity.loadInterstitial();
        skipListener.dialog.cancel();
    }
}

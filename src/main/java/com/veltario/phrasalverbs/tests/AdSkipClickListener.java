/*
 * Handles a click on the finish dialog's second-chance button. Premium buyers get the mistake
 * refunded at once, with continue enabled and the dialog closed; everyone else sees the activity's
 * rewarded ad, and AdClosedListener and AdRewardListener do the follow-up.
 */
package com.veltario.phrasalverbs.tests;

import android.view.View;

import com.veltario.phrasalverbs.dialogs.FinishTestDialog;
import com.veltario.phrasalverbs.model.AppData;

class AdSkipClickListener implements View.OnClickListener {
    final TestActivity activity;
    final FinishTestDialog dialog;

    AdSkipClickListener(TestActivity activity, FinishTestDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (AppData.instance.hasPremiumPurchase(this.activity)) {
            activity.mistakes = activity.mistakes - 1;
            activity.setNavigationState(2);
            dialog.cancel();
        } else {// show ad
            // showResult attaches this listener for non-premium users only when rewardedAd was
            // non-null at that moment.
            activity.rewardedAd.setFullScreenContentCallback(new AdClosedListener(this));// preload again
            activity.rewardedAd.show(this.activity, new AdRewardListener(this));
        }
    }
}

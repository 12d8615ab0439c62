/*
 * Reuses RewardedDialog's window, tone and dismiss handling, but with the forced-unlock tips
 * layout and only a watch-ad button, which is wired when the ad is loaded and hidden otherwise.
 */
package com.veltario.phrasalverbs.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import com.veltario.phrasalverb.R;

public class UnlockTipsDialog extends RewardedDialog {

    public UnlockTipsDialog(Activity activity, com.google.android.gms.ads.reward.RewardedVideoAd rewardedAd) {
        super(activity, rewardedAd);
    }

    @Override
    protected void setLayout() {
        // Called from the superclass constructor through initDialog, before setupButtons looks up
        // the watch button in this layout.
        dialog.setContentView(R.layout.dialog_unlock_tips_forced);
    }

    @Override
    protected void setupButtons(Dialog dialog) {
        Button watchRewardedButton = dialog.findViewById(R.id.button_watch_rewarded);
        if (rewardedAd != null && rewardedAd.isLoaded()) {
            watchRewardedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                    rewardedAd.show();
                }
            });
        } else {
            watchRewardedButton.setVisibility(View.GONE);
        }
    }
}

/*
 * Shows a row of lamp icons for hints, split into free (blue) and paid (grey) icons, plus a lock
 * icon that opens a rewarded-ad dialog. Without a premium purchase, the constructor requests a
 * rewarded video and registers this object as its listener. The ad callbacks drive the panel. A
 * loaded ad switches the lock icon to the open lock and starts a shake that repeats every 3 s
 * through ShakeListener and ShakeRestarter. Every fifth load shows UnlockTipsDialog. A reward
 * hides the lock and recolours every paid icon blue. pauseAd, resumeAd and destroyAd pass
 * lifecycle calls on to the ad object.
 */
package com.veltario.phrasalverbs.examples;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.dialogs.RewardedDialog;
import com.veltario.phrasalverbs.dialogs.UnlockTipsDialog;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.RewardedBonuses;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

public class TipsPanel implements com.google.android.gms.ads.reward.RewardedVideoAdListener {

    /**
     * True after a premium or hint purchase, or after a reward callback. While false, shakeView
     * hides and shows the view again.
     */
    private boolean unlocked;

    private LinearLayout rootView;
    private Activity context;
    /**
     * How many of tipsCount are drawn as free icons. Paid icons are always tipsCount minus this.
     */
    private int freeTipCount;
    private int tipsCount;
    /**
     * Count of loaded ads, kept in RewardedBonuses under "hint_skipped". loadAd stops requesting
     * once it reaches 21.
     */
    private int hintsSkipped = 0;
    /**
     * Filled by addTipIcons, which picks the list by comparing the area it is given with
     * freeTipsArea.
     */
    private ArrayList<ImageView> freeTipIcons = new ArrayList<>();
    private ArrayList<ImageView> paidTipIcons = new ArrayList<>();
    private LinearLayout freeTipsArea;
    private LinearLayout paidTipsArea;
    private TextView overNumberView;
    private ImageView lockIcon;
    private com.google.android.gms.ads.reward.RewardedVideoAd adController;

    /**
     * The panel starts unlocked if either a premium or a hint purchase exists. adController is
     * only assigned when loadAd gets past its guard, so it can stay null. destroyAd, pauseAd, resumeAd
     * and the lock dialog must cope with that.
     */
    public TipsPanel(Activity context, LinearLayout rootView, boolean replica, boolean skipHint, boolean reINSERT, int number) {
        this.context = context;
        this.rootView = rootView;

        if (AppData.instance.hasPremiumPurchase(context) || AppData.instance.hasHintPurchase(context)) {
            unlocked = true;
        } else {
            unlocked = false;
        }

        // Must be read before loadAd, whose guard checks this count.
        hintsSkipped = RewardedBonuses.getHintSkipped(context);
        if (!AppData.instance.hasPremiumPurchase(context) && !skipHint)
            loadAd();

        // tipsCount is set and the views are looked up before updateTipLayouts, which uses both.
        this.tipsCount = number;
        initViews();
        updateTipLayouts();
    }

    /**
     * Each call loads a fresh animation with a new ShakeListener. That listener calls this method
     * again 3000 ms after the animation ends, so one call starts a repeating shake.
     */
    final void shakeView(ImageView view) {
        Animation shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shaking);
        shakeAnimation.setAnimationListener(new ShakeListener(this, view));
        view.setAnimation(shakeAnimation);
        if (!unlocked) {
            view.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
        }
    }

    private void initViews() {
        freeTipsArea = rootView.findViewById(R.id.tips_area_free);
        paidTipsArea = rootView.findViewById(R.id.tips_area_paid);
        overNumberView = rootView.findViewById(R.id.tips_over_number);
        lockIcon = rootView.findViewById(R.id.tip_lock);
        if (AppData.instance.hasPremiumPurchase(context) || unlocked) {
            lockIcon.setVisibility(View.GONE);
        } else {
            lockIcon.setImageResource(R.drawable.ic_lock);
            lockIcon.setVisibility(View.VISIBLE);

            // The click listener is attached only while locked. Any exception from building or
            // showing the dialog is printed and swallowed.
            lockIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // get the unlock dialog
                        RewardedDialog dialog = new RewardedDialog(context, adController);
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Returns false when there is no connectivity service or no active network. A connection that
     * is still being set up counts as available.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                return activeNetworkInfo.isConnectedOrConnecting();
            } else return false;
        } else return false;
    }

    private void loadAd() {
        // load only while fewer than 21 hints were skipped and the network is available
        if (hintsSkipped >= 21 || !isNetworkAvailable()) return;

        // Registering this object routes every ad callback below to this panel.
        adController = MobileAds.getRewardedVideoAdInstance(context);
        adController.setRewardedVideoAdListener(this);
        adController.loadAd("ca-app-pub-0000000000000000/0000000000", new com.google.android.gms.ads.AdRequest.Builder().build());
    }

    /**
     * Always empties the area first. When number is zero or negative, it hides the area and adds
     * nothing. Otherwise it adds number lamp icons tinted with the colour through SRC_IN.
     */
    private void addTipIcons(LinearLayout area, int number, int colorResource) {
        area.removeAllViews();
        if (number > 0) {
            area.setVisibility(View.VISIBLE);
        } else {
            area.setVisibility(View.GONE);
            return;
        }
        for (int i = 0; i < number; i++) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(R.drawable.ic_lamp);
            icon.setColorFilter(androidx.core.content.ContextCompat.getColor(context, colorResource), PorterDuff.Mode.SRC_IN);
            if (area == freeTipsArea)
                freeTipIcons.add(icon);
            else
                paidTipIcons.add(icon);
            area.addView(icon);
        }
    }

    /**
     * With a purchase, every tip is a paid icon drawn in blue. Without one, a third of tipsCount
     * (rounded down) is free when tipsCount is below 12, and otherwise exactly 4 are free. For
     * example, 7 gives 2 free and 5 grey paid icons, and 15 gives 4 free and 11 paid.
     */
    private void updateTipLayouts() {
        if (AppData.instance.hasPremiumPurchase(context) || AppData.instance.hasHintPurchase(context)) {
            lockIcon.setVisibility(View.GONE);
            freeTipCount = 0;
            addTipIcons(paidTipsArea, tipsCount - freeTipCount, R.color.logo_blue);
        } else {
            if (tipsCount < 12) {
                freeTipCount = tipsCount / 3;
            } else {
                freeTipCount = 4;
            }
            addTipIcons(freeTipsArea, freeTipCount, R.color.logo_blue);
            addTipIcons(paidTipsArea, (tipsCount - freeTipCount), R.color.textColorLIGHT);
        }
    }

    public LinearLayout getFreeTipsArea() {
        return freeTipsArea;
    }

    public LinearLayout getPaidTipsArea() {
        return paidTipsArea;
    }

    /**
     * A number of zero hides the counter, the paid area and the lock, then falls through to the
     * under-4 branch. At 4 or more, the counter shows number minus 1 and every paid icon but the
     * last is hidden. For example, 6 gives "+5" beside one lamp.
     */
    public void updateOverNumber(int number) {

        if (number == 0) {
            overNumberView.setVisibility(View.GONE);
            paidTipsArea.setVisibility(View.GONE);
            lockIcon.setVisibility(View.GONE);
        }

        if (number < 4) {
            overNumberView.setVisibility(View.GONE);
            for (int i = 0; i < paidTipIcons.size(); i++) {
                paidTipIcons.get(i).setVisibility(View.VISIBLE);
            }
        } else {
            overNumberView.setVisibility(View.VISIBLE);
            overNumberView.setText("+" + (number - 1));
            for (int i = 0; i < paidTipIcons.size() - 1; i++) {
                paidTipIcons.get(i).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRewardedVideoCompleted() {
        // Unlocks the panel. It stops the shake, hides the lock, and rebuilds the paid icons in
        // blue before updating the counter. The same sequence is repeated in onRewarded.
        lockIcon.clearAnimation();
        lockIcon.setVisibility(View.GONE);
        unlocked = true;
        paidTipsArea.removeAllViews();
        addTipIcons(paidTipsArea, tipsCount - freeTipCount, R.color.logo_blue);
        updateOverNumber(tipsCount - freeTipCount);
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    /**
     * If the lock is still visible, no reward arrived, so another ad is requested, subject to
     * loadAd's guard.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        lockIcon.setImageResource(R.drawable.ic_lock);
        if (lockIcon.getVisibility() != View.GONE) {
            loadAd();
        }
    }

    /**
     * Resets only the stored "hint_skipped" count. The hintsSkipped field in this panel keeps its
     * value.
     */
    @Override
    public void onRewardedVideoStarted() {
        RewardedBonuses.setUnlockTime(context, "hint_skipped", 0);
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void destroyAd(){
        try{
            adController.destroy(context);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // Counts one more loaded ad, in the field and in the store.
        RewardedBonuses.setUnlockTime(context, "hint_skipped", ++hintsSkipped);
        lockIcon.setImageResource(R.drawable.ic_lock_open);
        shakeView(lockIcon);

        // With the increment above, the dialog appears on the 5th, 10th, 15th and 20th load.
        if (hintsSkipped != 0 && (hintsSkipped % 5) == 0) {
            new UnlockTipsDialog(context, adController).show();
        }
    }

    public void pauseAd(){
        try{
            adController.pause(context);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onRewarded(com.google.android.gms.ads.reward.RewardItem reward) {
        lockIcon.clearAnimation();
        lockIcon.setVisibility(View.GONE);
        unlocked = true;
        paidTipsArea.removeAllViews();
        addTipIcons(paidTipsArea, tipsCount - freeTipCount, R.color.logo_blue);
        updateOverNumber(tipsCount - freeTipCount);
    }

    /**
     * Shows the closed lock again and does not retry the load.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int error_code) {
        lockIcon.setImageResource(R.drawable.ic_lock);
    }

    public void resumeAd(){
        try{
            adController.resume(context);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}

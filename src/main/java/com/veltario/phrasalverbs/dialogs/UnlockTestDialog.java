/*
 * Lets the user unlock one test, either by opening PremiumActivity or by watching a rewarded video
 * ad; a reward marks the test open through RewardedBonuses and collapses the caller's test row.
 * The constructor first builds the inner dialog's views, then loadAd requests an ad if the
 * rewarded option is allowed. Three events then switch the spinner, the watch button and the no-ad
 * text: the load callback, the failure callback, and a check 5 seconds later. A tone plays once
 * its sample loads, and that SoundPool is released when the inner dialog is dismissed.
 */
package com.veltario.phrasalverbs.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.PremiumActivity;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.RewardedBonuses;

/**
 * Offers two ways to open test testId: going premium or the rewarded path. All UI lives in the
 * inner dialog, and this instance is passed to rewardedAd.setRewardedVideoAdListener, whose
 * callbacks are the overrides below.
 */
public class UnlockTestDialog extends Dialog implements com.google.android.gms.ads.reward.RewardedVideoAdListener {

    /**
     * The dialog that actually appears; cancel and show both delegate to it.
     */
    private Dialog dialog;
    private Activity activity;

    /**
     * container, recyclerView and arrowIcon belong to the caller's test row; unlockTest hides the
     * list, empties the container and resets the arrow.
     */
    private FrameLayout container;
    private RecyclerView recyclerView;
    private ImageView arrowIcon;
    /**
     * Passed to RewardedBonuses.setOpenState when a reward arrives.
     */
    private int testId;

    public UnlockTestDialog(Activity activity,
                            String testType,
                            FrameLayout container,
                            RecyclerView recyclerView,
                            ImageView arrowIcon,
                            final int testId,
                            boolean isRewardedAvailable) {
        super(activity);
        // Dialog
        dialog = new Dialog(activity);
        this.activity = activity;

        // Test elements
        this.container = container;
        this.recyclerView = recyclerView;
        this.arrowIcon = arrowIcon;
        this.testId = testId;
        // Preferences
        this.useRewardedAd = isRewardedAvailable;
        // The views must exist before the ad state is applied to them
        initDialog();
        // When the rewarded option is off, this call at once hides the spinner and shows the no-ad
        // text, leaving only the premium route.
        loadAd();
    }
    // Prefs
    private boolean useRewardedAd;

    /**
     * Stores the views in fields because the delayed check in loadAd and the callbacks
     * onRewardedVideoAdLoaded and onRewardedVideoAdFailedToLoad update them later.
     */
    private void setupButtons() {
        Button premiumButton = dialog.findViewById(R.id.button_go_premium);
        premiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, PremiumActivity.class);
                // Cancelling first lets the dismiss listener release the sound pool before
                // PremiumActivity opens.
                dialog.cancel();
                activity.startActivity(intent);
            }
        });
        watchRewardedButton = dialog.findViewById(R.id.button_watch_rewarded);
        TextView offer0 = dialog.findViewById(R.id.rewarded_offer_0);
        // The layout is shared with RewardedDialog; offer0 is hidden unconditionally here, and
        // offer1 carries the unlock-test text.
        offer0.setVisibility(View.GONE);

        TextView offer1 = dialog.findViewById(R.id.rewarded_offer_1);
        loadingProgress = dialog.findViewById(R.id.progress_loading_ad);
        noAdText = dialog.findViewById(R.id.no_ad_served);
        offer1.setText(activity.getResources().getString(R.string.dialog_unlock_test));
        // The button stays hidden while the progress spinner shows; in this class only
        // onRewardedVideoAdLoaded makes it visible.
        watchRewardedButton.setVisibility(View.GONE);
        if (rewardedAd != null && !rewardedAd.isLoaded()) {
            watchRewardedButton.setVisibility(View.GONE);
        }
        watchRewardedButton.setText(activity.getResources().getString(R.string.prefer_watch_rewarded));
        // The click handler is attached now, but the button becomes visible only through
        // onRewardedVideoAdLoaded, and by then rewardedAd is set.
        watchRewardedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                rewardedAd.show();
            }
        });
        // The spinner is shown whatever useRewardedAd holds; loadAd hides it again straight away
        // when no ad is requested.
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.VISIBLE);
        }
        offer1.setVisibility(View.VISIBLE);
    }

    private com.google.android.gms.ads.reward.RewardedVideoAd rewardedAd;
    private Button watchRewardedButton;
    private TextView noAdText;
    private ProgressBar loadingProgress;
    private void loadAd() {
        // Without the rewarded option rewardedAd stays null, so the else branch shows the no-ad
        // state at once and must null-check before calling destroy.
        if (useRewardedAd) {
            // Registering this object as listener sends load, failure and reward events to the
            // overrides below.
            rewardedAd = com.google.android.gms.ads.MobileAds.getRewardedVideoAdInstance(activity);
            rewardedAd.setRewardedVideoAdListener(this);
            // The request is asynchronous; its result comes back through onRewardedVideoAdLoaded
            // or onRewardedVideoAdFailedToLoad.
            rewardedAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                    new com.google.android.gms.ads.AdRequest.Builder().build());

            // Check after 5s = 5000ms whether the ad has loaded
            new Handler().postDelayed(new Runnable() {
                // The no-argument Handler binds to the looper of the thread that ran the
                // constructor, so this check runs on that thread.
                public void run() {
                    // Same no-ad state as onRewardedVideoAdFailedToLoad, plus a call to
                    // rewardedAd.destroy.
                    if (!rewardedAd.isLoaded()) {
                        if (loadingProgress != null) {
                            loadingProgress.setVisibility(View.GONE);
                        }
                        if (noAdText != null) {
                            noAdText.setVisibility(View.VISIBLE);
                        }
                        if (watchRewardedButton != null) {
                            watchRewardedButton.setVisibility(View.GONE);
                        }
                        // Reached only when no ad had loaded within the 5000 ms window.
                        rewardedAd.destroy(activity);
                    }
                }
            }, 5000);
        } else {
            if (loadingProgress != null) {
                loadingProgress.setVisibility(View.GONE);
            }
            if (noAdText != null) {
                noAdText.setVisibility(View.VISIBLE);
            }
            if (watchRewardedButton != null) {
                watchRewardedButton.setVisibility(View.GONE);
            }
            if (rewardedAd != null) {
                rewardedAd.destroy(activity);
            }
        }
    }

    /**
     * Overridden so that callers close the inner dialog that is actually displayed; cancelling it
     * also runs its dismiss listener.
     */
    public void cancel() {
        dialog.cancel();
    }

    public void show() {
        dialog.show();
    }

    private SoundPool soundPool;
    private int soundId = 0;
    /**
     * Called from the load-complete listener with the loaded sample's id; the sound preference is
     * read at that moment.
     */
    private void playSound(int soundId) {
        if (AppData.instance.isSoundEffects(activity)) {
            soundPool.play(soundId, 1, 1, 0, 0, 1);
        }
    }

    // Initializing the dialog
    private void initDialog() {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The content is set right after the no-title request, which must come first; setupButtons
        // at the end of initDialog looks up its views in this layout.
        dialog.setContentView(R.layout.dialog_update_learning_plan);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCancelable(true);
        // The pool comes first; the sample plays once its load completes. The pool is released
        // when the dialog closes.
        initSoundPool();
        loadSounds();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                soundPool.release();
            }
        });
        setupButtons();
    }
    private void initSoundPool() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            soundPool = new SoundPool.Builder()
                    .setMaxStreams(6)
                    .setAudioAttributes(audioAttributes)
                    .build();
        } else {
            soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
        }
    }
    private void loadSounds() {
        // The sample loads asynchronously, so it is played once it is ready.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                playSound(sampleId);
            }
        });
        try {
            soundId = soundPool.load(activity, R.raw.app_tone_facebook_chat_01, 1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the unlocked state for testId, then collapses the caller's row: it hides the list,
     * removes the container's children and swaps the arrow to the right-pointing icon.
     */
    private void unlockTest() {
        RewardedBonuses.setOpenState(activity, testId);
        Toast.makeText(activity, "" + activity.getResources().getString(R.string.test_has_been_unlocked), Toast.LENGTH_SHORT).show();
        recyclerView.setVisibility(View.GONE);
        container.removeAllViews();
        arrowIcon.setBackground(activity.getResources().getDrawable(R.drawable.ic_dropdown_right));
        // SRC_IN keeps the drawable's shape and replaces its colour with logo_black.
        arrowIcon.getBackground().setColorFilter(activity.getResources().getColor(R.color.logo_black), PorterDuff.Mode.SRC_IN);
    }

    /**
     * onRewardedVideoCompleted and onRewarded both end in unlockTest.
     */
    @Override
    public void onRewardedVideoCompleted() {
        unlockTest();
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // The null checks guard the fields that setupButtons assigns; the button's click handler
        // was already set there.
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
        }
        if (watchRewardedButton != null) {
            watchRewardedButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
        }
        if (noAdText != null) {
            noAdText.setVisibility(View.VISIBLE);
        }
        if (watchRewardedButton != null) {
            watchRewardedButton.setVisibility(View.GONE);
        }
    }

    /**
     * The opened, left-application, started and closed events need no action; only load, failure,
     * completion and reward change state.
     */
    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    @Override
    public void onRewarded(com.google.android.gms.ads.reward.RewardItem rewardItem) {
        // The reward item's contents are not read; any reward unlocks the test.
        unlockTest();
    }
}

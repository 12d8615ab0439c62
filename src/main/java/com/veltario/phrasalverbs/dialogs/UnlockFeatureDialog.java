/*
 * Offers a locked feature either through the premium screen or by watching a rewarded video ad,
 * and plays a tone once that tone has loaded. The constructor runs initDialog first, which
 * inflates the layout, loads the tone into a SoundPool and wires the buttons. It then runs
 * loadRewardedAd, which requests an ad for the pronunciation or practice features and arms a
 * five-second timeout. The class is its own ad listener: load callbacks switch between the loading
 * bar, the watch button and the no-ad text, and reward callbacks record an unlock time in
 * RewardedBonuses keyed by featureName.
 */
package com.veltario.phrasalverbs.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.PremiumActivity;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.RewardedBonuses;

import java.util.Calendar;

public class UnlockFeatureDialog extends Dialog implements
        com.google.android.gms.ads.reward.RewardedVideoAdListener {

    /**
     * All layout, showing and cancelling go through this inner Dialog; the Dialog this class
     * extends only forwards show() and cancel().
     */
    private Dialog dialog;
    private Activity activity;
    private String featureName;

    // adds //
    private boolean rewardedEnabled, adAllowed;
    private com.google.android.gms.ads.reward.RewardedVideoAd rewardedAd;
    private ProgressBar loadingBar;
    private Button watchButton;
    private TextView noAdText;

    // sound //
    private SoundPool soundPool;
    private int soundId = 0;

    public UnlockFeatureDialog(Activity activity,
                               boolean rewardedEnabled,
                               boolean adAllowed,
                               String featureName) {
        super(activity);

        dialog = new Dialog(activity);
        this.activity = activity;
        this.rewardedEnabled = rewardedEnabled;
        this.adAllowed = adAllowed;
        this.featureName = featureName;

        initDialog();
        loadRewardedAd();
    }

    private void setupButtons() {

        Button goPremiumBtn = dialog.findViewById(R.id.button_go_premium);
        goPremiumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                Intent premiumIntent = new Intent(activity, PremiumActivity.class);
                premiumIntent.putExtra("returnToLesson", true);
                activity.startActivity(premiumIntent);
            }
        });

        watchButton = dialog.findViewById(R.id.button_watch_rewarded);
        TextView rewardedOffer0 = dialog.findViewById(R.id.rewarded_offer_0);
        // The first offer line is always hidden; the second keeps its layout text and is shown
        // only when rewards are enabled.
        rewardedOffer0.setVisibility(View.GONE);
        TextView rewardedOffer1 = dialog.findViewById(R.id.rewarded_offer_1);
        loadingBar = dialog.findViewById(R.id.progress_loading_ad);
        noAdText = dialog.findViewById(R.id.no_ad_served);

        // Hidden until onRewardedVideoAdLoaded reveals it.
        watchButton.setVisibility(View.GONE);

        // With rewards off, the watch button stays gone and gets no click listener, leaving only
        // the premium option.
        if (rewardedEnabled == false) {
            rewardedOffer1.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
        } else {

            if (rewardedAd != null) {
                if (!rewardedAd.isLoaded()) {
                    watchButton.setVisibility(View.GONE);
                }
            }

            watchButton.setText(activity.getResources().getString(R.string.prefer_watch_rewarded));

            watchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before show() is called on rewardedAd.
                    dialog.cancel();
                    rewardedAd.show();
                }
            });

            // The loading bar stays until a load callback or the five-second check replaces it.
            loadingBar.setVisibility(View.VISIBLE);
            rewardedOffer1.setVisibility(View.VISIBLE);
        }
    }

    private void loadRewardedAd() {
        if (rewardedEnabled && adAllowed) {
            rewardedAd = com.google.android.gms.ads.MobileAds.getRewardedVideoAdInstance(activity);
            rewardedAd.setRewardedVideoAdListener(this);

            // For any featureName other than these three, the ad instance and listener are set up
            // but no load is started, so the five-second check shows the no-ad message.
            if (featureName.equals("pronunciation")) {
                rewardedAd.loadAd("YOUR_PRONUNCIATION_REWARDED_AD_UNIT_ID",
                        new com.google.android.gms.ads.AdRequest.Builder().build());
            } else if (featureName.equals("practice_writing") || featureName.equals("practice_context")) {
                rewardedAd.loadAd("YOUR_PRACTICE_REWARDED_AD_UNIT_ID",
                        new com.google.android.gms.ads.AdRequest.Builder().build());
            }

            // The Handler posts to the Looper of the thread running the constructor.
            final Handler handler = new Handler();
            // After 5 seconds, if isLoaded() still returns false, the no-ad message replaces the
            // loading bar and destroy(activity) is called.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (!rewardedAd.isLoaded()) {
                        loadingBar.setVisibility(View.GONE);
                        noAdText.setVisibility(View.VISIBLE);
                        watchButton.setVisibility(View.GONE);
                        rewardedAd.destroy(activity);
                    }

                }
            }, 5000);
        } else if (!adAllowed) {
            loadingBar.setVisibility(View.GONE);
            noAdText.setVisibility(View.VISIBLE);
            watchButton.setVisibility(View.GONE);
            if (rewardedAd != null) {
                rewardedAd.destroy(activity);
            }
        }

    }

    private void playSound(int assignedSoundId) {
        // Plays only when sound effects are on, at full volume on both channels, priority 0, no
        // loop, normal rate.
        if (AppData.instance.isSoundEffects(activity)) {
            soundPool.play(assignedSoundId, 1, 1f, 0, 0, 1f);
        }
    }

    private void initDialog() {

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_update_learning_plan);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialog.setCancelable(true);

        // The pool must exist before the sample loads; it is released when the dialog closes.
        initSoundPool();
        loadSound();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // cancel() also dismisses, so either way of closing frees the pool.
                soundPool.release();
            }
        });

        setupButtons();
    }

    private void initSoundPool() {
        // From API 21 the pool is built with media usage and sonification content attributes;
        // older versions use the constructor on the music stream. Both allow six streams.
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

    private void loadSound() {
        int resId = R.raw.app_tone_facebook_chat_01;
        // The sample loads asynchronously, so it is played once it is ready.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                playSound(sampleId);
            }
        });
        try {
            // Load priority is 1; an exception is only printed and leaves soundId at 0.
            soundId = soundPool.load(activity, resId, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // Runs when the request succeeds: the loading bar gives way to the watch button.
        loadingBar.setVisibility(View.GONE);
        watchButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        // The error code is ignored; any failure shows the no-ad message.
        loadingBar.setVisibility(View.GONE);
        noAdText.setVisibility(View.VISIBLE);
        watchButton.setVisibility(View.GONE);
    }

    @Override
    public void onRewardedVideoAdClosed() {
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    /**
     * Both onRewarded and onRewardedVideoCompleted unlock, so the start time may be written twice.
     */
    @Override
    public void onRewarded(com.google.android.gms.ads.reward.RewardItem rewardItem) {
        unlockFeature();
    }

    @Override
    public void onRewardedVideoCompleted() {
        unlockFeature();
    }

    private void unlockFeature() {
        // Records the current time in milliseconds as the unlock start for the named feature.
        Toast toast = Toast.makeText(activity, "Feature has been unlocked for 1 hour", Toast.LENGTH_SHORT);
        toast.show();

        // Names must match exactly; any other featureName still shows the toast but records
        // nothing.
        if (featureName.equals("pronunciation")) {
            RewardedBonuses.setUnlockTime(activity, "pronunciation", Calendar.getInstance().getTimeInMillis());
        } else if (featureName.equals("practice_context")) {
            RewardedBonuses.setPracticeContextUnlock(activity, Calendar.getInstance().getTimeInMillis());
        } else if (featureName.equals("practice_writing")) {
            RewardedBonuses.setPracticeWritingUnlock(activity, Calendar.getInstance().getTimeInMillis());
        }
    }


    /**
     * Overridden so callers close the inner dialog that is on screen.
     */
    @Override
    public void cancel() {
        dialog.cancel();
    }

    @Override
    public void show() {
        dialog.show();
    }


}

/*
 * Offers a learning plan either through the premium screen or by watching a rewarded video ad, on
 * the same layout as the feature unlock dialog. The constructor first runs initDialog, which
 * builds the inner dialog, loads a tone and wires the buttons. It then runs loadRewardedAd, which
 * may randomly keep a no-ad fallback instead of requesting an ad, and otherwise arms a five-second
 * timeout. On a reward, the plan becomes the chosen level with a fresh unlock time, the host
 * activity's plan list is rebuilt from lessonGroups, learned verbs are cleared and saved, and
 * ProgressLoader is started.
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.PremiumActivity;
import com.veltario.phrasalverbs.adapters.VocGroupAdapter;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model2.Word;
import com.veltario.phrasalverbs.model.RewardedBonuses;
import com.veltario.phrasalverbs.tasks.ProgressLoader;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Offers premium or a rewarded ad to unlock the plan named planName. Both onRewarded and
 * onRewardedVideoCompleted call unlockVocabulary, so it can run more than once. Each run rewrites
 * the unlock time and clears progress again.
 */
public class UnlockVocabularyDialog extends Dialog implements
        com.google.android.gms.ads.reward.RewardedVideoAdListener {

    private Dialog dialog;
    private Activity activity;
    private String planName;
    /**
     * Only passed on to the VocGroupAdapter built after a reward.
     */
    private ArrayList<ArrayList<Integer>> lessonGroups;

    // adds //
    private boolean rewardedEnabled, adAllowed, useAdFallback;
    /**
     * Stays null when no request is made; the watch button is then never revealed, since only
     * onRewardedVideoAdLoaded shows it.
     */
    private com.google.android.gms.ads.reward.RewardedVideoAd rewardedAd;
    private ProgressBar loadingBar;
    private Button watchButton;
    private TextView noAdText;

    // sound //
    private SoundPool soundPool;
    private int soundId = 0;

    public UnlockVocabularyDialog(Activity activity,
                                  ArrayList<ArrayList<Integer>> lessonGroups,
                                  String planName,
                                  boolean rewardedEnabled,
                                  boolean adAllowed,
                                  boolean useAdFallback) {
        super(activity);

        dialog = new Dialog(activity);
        this.activity = activity;
        this.planName = planName;
        this.lessonGroups = lessonGroups;
        this.adAllowed = adAllowed;
        this.rewardedEnabled = rewardedEnabled;
        this.useAdFallback = useAdFallback;

        initDialog();
        loadRewardedAd();
    }

    private void setupButtons() {

        Button goPremiumBtn = dialog.findViewById(R.id.button_go_premium);
        goPremiumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No extra is added here, unlike the feature unlock dialog.
                Intent premiumIntent = new Intent(activity, PremiumActivity.class);
                dialog.cancel();
                activity.startActivity(premiumIntent);
            }
        });

        watchButton = dialog.findViewById(R.id.button_watch_rewarded);
        TextView rewardedOffer0 = dialog.findViewById(R.id.rewarded_offer_0);
        // The first offer line is always hidden; the second gets the plan-specific text built
        // below.
        rewardedOffer0.setVisibility(View.GONE);
        TextView rewardedOffer1 = dialog.findViewById(R.id.rewarded_offer_1);
        loadingBar = dialog.findViewById(R.id.progress_loading_ad);
        noAdText = dialog.findViewById(R.id.no_ad_served);

        // Joined with single spaces: a planName of B1 gives the first string, B1, the level string
        // and the last string, in that order.
        String dialogOffer = activity.getResources().getString(R.string.dialog_unlock_for_one_day_0) + " " + planName + " " + activity.getResources().getString(R.string.level) + " " + activity.getResources().getString(R.string.dialog_unlock_for_one_day_2);
        rewardedOffer1.setText(dialogOffer);
        // The watch button stays hidden until onRewardedVideoAdLoaded reveals it.
        watchButton.setVisibility(View.GONE);

        // With rewards off, the offer and loading bar are hidden and the watch button stays gone
        // with no click listener.
        if (rewardedEnabled == false) {
            rewardedOffer1.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
        } else {

            if (rewardedAd != null) {
                if (!rewardedAd.isLoaded()) {
                    watchButton.setVisibility(View.GONE);
                }
            }
            watchButton.setText(activity.getResources().getString(R.string.unlock_for_one_day));

            watchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before show() is called on rewardedAd.
                    dialog.cancel();
                    rewardedAd.show();
                }
            });

            // The loading state stays until a load callback, the fallback delay or the five-second
            // check replaces it.
            loadingBar.setVisibility(View.VISIBLE);
            rewardedOffer1.setVisibility(View.VISIBLE);
        }
    }

    private void loadRewardedAd() {
        // Math.random() is in [0,1), so a true useAdFallback stays true only when n exceeds 0.7,
        // about three times in ten: n = 0.85 keeps the fallback, while n = 0.4 clears it and
        // allows a real request. A false flag is never turned on.
        double n = Math.random();
        if (useAdFallback) {
            useAdFallback = (n > 0.7);
        }

        // A request needs the fallback off and both ad flags set.
        if (!useAdFallback && rewardedEnabled && adAllowed) {
            rewardedAd = com.google.android.gms.ads.MobileAds.getRewardedVideoAdInstance(activity);
            rewardedAd.setRewardedVideoAdListener(this);

            String adUnitId = "YOUR_VOCABULARY_REWARDED_AD_UNIT_ID";

            rewardedAd.loadAd(adUnitId,
                    new com.google.android.gms.ads.AdRequest.Builder().build());

            final Handler handler = new Handler();
            // After 5 seconds, if isLoaded() still returns false, the loading state is replaced by
            // the no-ad message and destroy(activity) is called.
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
        } else if (useAdFallback) {
            // No ad is requested; after 2 seconds the loading state simply gives way to the no-ad
            // message.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingBar.setVisibility(View.GONE);
                    noAdText.setVisibility(View.VISIBLE);
                    watchButton.setVisibility(View.GONE);
                }
            }, 2000);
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

        // The pool must exist before loadSound runs; it is released when the dialog closes.
        initSoundPool();
        loadSound();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // cancel() also dismisses, so every way of closing frees the pool.
                soundPool.release();
            }
        });

        setupButtons();
    }

    private void initSoundPool() {
        // API 21 and later use the builder with media attributes, and older versions use the
        // music-stream constructor; both allow six streams.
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
        // Success: the loading bar gives way to the watch button.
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

    @Override
    public void onRewarded(com.google.android.gms.ads.reward.RewardItem rewardItem) {
        unlockVocabulary();
    }

    @Override
    public void onRewardedVideoCompleted() {
        unlockVocabulary();
    }

    private void unlockVocabulary() {
        // setting new plan //
        AppData.instance.setLanguageLevelChoice(activity, this.planName, true);
        RewardedBonuses.setUnlockTime(activity, this.planName, Calendar.getInstance().getTimeInMillis());

        // Looked up in the host activity, not the dialog, so the activity's layout must contain
        // rv_select_voc or the next call throws NullPointerException.
        RecyclerView rv_plan = activity.findViewById(R.id.rv_select_voc);
        // Old child views are cleared before a new adapter, built from the same lessonGroups and
        // the current flags, is attached.
        rv_plan.removeAllViews();
        rv_plan.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        rv_plan.setLayoutManager(linearLayoutManager);
        VocGroupAdapter adapterPhrasalVerbs =
                new VocGroupAdapter(activity,
                        lessonGroups,
                        this.rewardedEnabled,
                        this.adAllowed,
                        this.useAdFallback);
        rv_plan.setAdapter(adapterPhrasalVerbs);

        // learning progress //
        ArrayList<Word> userProgress = new ArrayList<>();
        AppData.instance.setLearnedVerbs(userProgress);
        AppData.save(activity);

        // An empty long toast is handed, with the activity, to ProgressLoader.getInstance.
        Toast loadingToAchievements = Toast.makeText(activity, "", Toast.LENGTH_LONG);
        ProgressLoader.getInstance(activity, loadingToAchievements);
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

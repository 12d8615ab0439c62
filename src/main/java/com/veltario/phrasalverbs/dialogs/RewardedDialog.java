/*
 * Shows a cancellable pop-up without a title that offers premium or, if a rewarded video ad is
 * already loaded, watching that ad. When the sound is ready it plays a short tone, if sound
 * effects are enabled. The constructor builds an inner Dialog and runs initDialog, which calls the
 * overridable setLayout and setupButtons hooks so subclasses can change the layout and the
 * buttons. Showing and cancelling go through that inner dialog, not through this instance. The
 * SoundPool is created before the sample loads and is released by the inner dialog's dismiss
 * listener.
 */
package com.veltario.phrasalverbs.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.PremiumActivity;
import com.veltario.phrasalverbs.model.AppData;

public class RewardedDialog extends Dialog {

    /**
     * This is the dialog that actually appears, because show delegates to it, so every view lookup
     * and listener must target this field.
     */
    protected Dialog dialog;
    protected Context context;
    protected com.google.android.gms.ads.reward.RewardedVideoAd rewardedAd;

    public RewardedDialog(Context context, com.google.android.gms.ads.reward.RewardedVideoAd rewardedAd) {
        super(context);
        // Dialog
        dialog = new Dialog(context);
        // Context
        this.context = context;
        // Rewarded ad
        this.rewardedAd = rewardedAd;
        // This runs inside the constructor, so subclass overrides of setLayout and setupButtons
        // execute before any subclass constructor body.
        initDialog();
    }

    // Initializing the dialog
    private void initDialog() {
        // The feature request has to come before setContentView, which setLayout calls next; the
        // platform rejects feature requests once content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setLayout();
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
        setupButtons(dialog);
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
            // On older API levels the same limit of 6 simultaneous streams applies, using the
            // music stream.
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
            // The returned id is stored in soundId, but the tone is played with the sampleId that
            // the load listener receives.
            soundId = soundPool.load(context, R.raw.app_tone_facebook_chat_01, 1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void setupButtons(Dialog dialog) {
        Button premiumButton = dialog.findViewById(R.id.button_go_premium);
        premiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, PremiumActivity.class);
                // Cancelling fires the dismiss listener, so the SoundPool is released before
                // PremiumActivity starts.
                dialog.cancel();
                context.startActivity(intent);
            }
        });
        Button watchRewardedButton = dialog.findViewById(R.id.button_watch_rewarded);
        // The watch button is wired only when rewardedAd is present and isLoaded returns true; otherwise
        // it and offer0 are hidden and only the premium route remains.
        if (rewardedAd != null && rewardedAd.isLoaded()) {
            watchRewardedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                    // isLoaded was checked only when the buttons were set up; it is not checked
                    // again on click.
                    rewardedAd.show();
                }
            });
        } else {
            watchRewardedButton.setVisibility(View.GONE);
            TextView offer0 = dialog.findViewById(R.id.rewarded_offer_0);
            offer0.setVisibility(View.GONE);
        }
    }

    public void show() {
        dialog.show();
    }

    private SoundPool soundPool;
    protected int soundId = 0;
    protected void playSound(int soundId) {
        // The preference is read when the tone plays, not when the dialog is built.
        if (AppData.instance.isSoundEffects(context)) {
            // Plays at full left and right volume, priority 0, with no loop, at normal rate 1.
            soundPool.play(soundId, 1, 1, 0, 0, 1);
        }
    }

    /**
     * A subclass can replace this layout; setupButtons then finds its views in whichever layout
     * was set here.
     */
    protected void setLayout() {
        dialog.setContentView(R.layout.dialog_update_learning_plan);
    }
}

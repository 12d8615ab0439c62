/*
 * Asks the user to rate the app and records the answer. The constructor loads AppData and
 * AdsSettings and prepares an analytics bundle holding the source link. It then builds an inner
 * Dialog with the rate layout, a sound pool, a tone, staggered star animations and a rating
 * listener. A 5-star rating routes the rate button to rateAndSaveListener, which saves and opens
 * the store; a lower rating routes it to showFeedbackStep, which collects text before saving. Both
 * save paths set the AppData dirty flag, store the rating and a timestamp in AdsSettings, save
 * both, log a rate_app event and cancel the dialog.
 */
package com.veltario.phrasalverbs.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.model.AdsSettings;
import com.veltario.phrasalverbs.model.AppData;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;

public class RateAppDialog extends Dialog {

    private Dialog dialog;
    private Context context;

    private int soundId = 0;
    private SoundPool soundPool;

    private boolean canShow = true;

    /**
     * Shared by every logEvent call. It holds the constructor's link plus whatever keys the chosen
     * path adds.
     */
    private Bundle eventParams;
    private FirebaseAnalytics analytics;

    /**
     * Captured once in the constructor, so every saved timestamp is the time the dialog was built,
     * not the time of the click.
     */
    private Calendar calendar;
    private TextView notNowButton, rateButton, messageText;
    private EditText feedbackInput;
    private RatingBar ratingBar;
    /**
     * Cleared by the first rating below 5 and never set back. Returning to 5 stars afterwards
     * therefore keeps the lower-rating message.
     */
    private boolean showPositiveMessage = true;
    private ArrayList<ImageView> starViews = new ArrayList<>();
    /**
     * The last value reported by the rating bar; 0 until the user picks one.
     */
    private float rating = 0;
    /**
     * Kept so the rating listener can reattach the 5-star handler after a lower rating replaced
     * it.
     */
    private View.OnClickListener rateAndSaveListener;

    public RateAppDialog(Context context, String sourceLink) {
        super(context);
        dialog = new Dialog(context);
        this.context = context;

        this.calendar = Calendar.getInstance();

        // Both stores are loaded before any handler or playSound reads their instance fields.
        AppData.load(context);
        AdsSettings.load(context);

        this.analytics = FirebaseAnalytics.getInstance(context);
        eventParams = new Bundle();
        eventParams.putString("link", sourceLink);

        setUpDialog();
    }

    /**
     * Loads the bounce animation resource, overrides its interpolator, duration and start delay,
     * then starts it on the view.
     */
    private void animateView(View viewToAnimate, int duration, int offset) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.boolb_anim_01);
        animation.setInterpolator(new OvershootInterpolator());
        animation.setDuration(duration);
        animation.setStartOffset(offset);
        viewToAnimate.startAnimation(animation);
    }

    // next step if the rate is less than 5 stars
    private void showFeedbackStep() {
        // Hiding the bar stops the rating from changing, so the value saved below is the one that
        // led here.
        ratingBar.setVisibility(View.GONE);

        if (messageText != null) {
            messageText.setText(context.getResources().getString(R.string.rate_app_dialog_1));
        }

        feedbackInput.setVisibility(View.VISIBLE);

        // The same button is reused as OK for the feedback text, replacing the handler that opened
        // this step.
        rateButton.setText(context.getResources().getString(R.string.ok_text));
        rateButton.setOnClickListener(null);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppData.instance.setDirty(true);
                AdsSettings.instance.setRatio(rating);
                AdsSettings.instance.setTimestamp(calendar.getTimeInMillis());
                AppData.save(context);
                AdsSettings.save(context);

                // The free text and the rating join the source link in the shared bundle. The cast
                // truncates, so a rating of 4.5 is logged as 4.
                eventParams.putString("rate_description", feedbackInput.getText().toString());
                eventParams.putInt("in_app_rate", (int) rating);
                analytics.logEvent("rate_app", eventParams);
                dialog.cancel();

                // The toast is built with the dialog's context after cancel, so it still shows
                // once the dialog closes.
                Toast toast = Toast.makeText(context, "Thank you!", Toast.LENGTH_SHORT);
                // The toast's view (none for text toasts on newer targets) and its message view,
                // looked up by the platform id, may be missing, so the icon is added only when found.
                TextView toastMessage = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
                if (toastMessage != null) {
                    toastMessage.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_done, 0, 0); //add an icon
                }
                toast.show();

                if (rating == 5) {
                    openStore(AppData.getPackageName());
                }
            }
        });
    }

    private void openStore(String packageName) {

        // Tries the https store page first and falls back to the market scheme only if no activity
        // handles the web link. An ActivityNotFoundException from the fallback is not caught.
        String linkStore = "https://play.google.com/store/apps/details?id="
                + packageName;
        String linkMarket = "market://details?id=" + packageName;

        Intent openWeb = new Intent(Intent.ACTION_VIEW);
        openWeb.setData(Uri.parse(linkStore));
        try {
            context.startActivity(openWeb);
        } catch (ActivityNotFoundException e) {
            Intent openMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(linkMarket));
            context.startActivity(openMarket);
        }
    }

    private void bindViews(final Dialog dialog) {
        ratingBar = dialog.findViewById(R.id.rating_bar);
        messageText = dialog.findViewById(R.id.message);
        feedbackInput = dialog.findViewById(R.id.edit_text);

        notNowButton = dialog.findViewById(R.id.not_now_button);
        notNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not now saves only the timestamp, leaving the rating and the dirty flag
                // unchanged.
                AdsSettings.instance.setTimestamp(calendar.getTimeInMillis());
                AdsSettings.save(context);
                dialog.cancel();
            }
        });

        rateButton = dialog.findViewById(R.id.rate_5_star_button);
        // Stays invisible but keeps its space until the first rating. The rating listener then
        // sets this click handler for 5 stars, or the feedback step below that.
        rateButton.setVisibility(View.INVISIBLE);
        // Assigned inline so the rating listener can put this same instance back for a 5-star
        // rating.
        rateButton.setOnClickListener(rateAndSaveListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppData.instance.setDirty(true);
                AdsSettings.instance.setRatio(rating);
                AdsSettings.instance.setTimestamp(calendar.getTimeInMillis());
                AppData.save(context);
                AdsSettings.save(context);

                // This path logs only the rating and the link, with no description.
                eventParams.putInt("in_app_rate", (int) rating);
                analytics.logEvent("rate_app", eventParams);

                dialog.cancel();

                // The store opens after cancel, so the dialog is already closing when the store
                // activity starts.
                openStore(AppData.getPackageName());
            }
        });

        starViews.add(dialog.findViewById(R.id.star_0));
        starViews.add(dialog.findViewById(R.id.star_1));
        starViews.add(dialog.findViewById(R.id.star_2));
        starViews.add(dialog.findViewById(R.id.star_3));
        starViews.add(dialog.findViewById(R.id.star_4));

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playSound(soundId);
            }
        }, 100);

        // Star i runs for 400 + 10i ms after an 80i ms delay. For example, star_4 runs 440 ms
        // starting at 320 ms, giving a left-to-right stagger.
        for (int i = 0; i < starViews.size(); i++) {
            animateView(starViews.get(i), 400 + i * 10, i * 80);
        }

        setRatingListener();
    }

    private void playSound(int sound) {
        if (AppData.instance.isSoundEffects(context)) {
            soundPool.play(sound, 1, 1, 0, 0, 1);
        }
    }

    private void setUpDialog() {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate_app);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Back presses and outside touches don't close it, so it closes only through Not now or
        // one of the save paths.
        dialog.setCancelable(false);

        initSoundPool();
        loadSound();
        // The pool is released when the dialog closes, by any of its buttons.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                soundPool.release();
            }
        });
        bindViews(dialog);
    }

    /**
     * Each call installs a fresh listener, and the listener calls this again at its end. Because
     * setOnRatingBarChangeListener replaces the previous one, only one listener is ever attached.
     */
    private void setRatingListener() {
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rate, boolean fromUser) {
                ratingBar.setRating(rate);
                rating = rate;

                rateButton.setVisibility(View.VISIBLE);
                // At 5 stars offer the store, otherwise show the next button
                // that leads to the feedback step
                if (rate < 5) {
                    showPositiveMessage = false;
                    if (messageText != null) {
                        messageText.setText(context.getResources().getString(R.string.rate_app_dialog_0));
                    }
                    rateButton.setText(context.getResources().getString(R.string.next_button));
                    rateButton.setOnClickListener(null);
                    rateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showFeedbackStep();
                        }
                    });
                } else {
                    // After any earlier lower rating, showPositiveMessage is false here. The
                    // button still switches back to rating the app, but the message keeps the
                    // lower-rating text.
                    if (messageText != null && showPositiveMessage) {
                        messageText.setText(context.getResources().getString(R.string.reserve_01));
                    }
                    rateButton.setText(context.getResources().getString(R.string.rate_the_app));
                    rateButton.setOnClickListener(rateAndSaveListener);
                }

                setRatingListener();
            }
        });
    }

    private void initSoundPool() {
        if (Build.VERSION.SDK_INT >= 21) {

            AudioAttributes audioAttrib = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setAudioAttributes(audioAttrib).setMaxStreams(6);

            this.soundPool = builder.build();
        } else {
            this.soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
        }
    }

    private void loadSound() {
        try {
            // Any exception from load is printed and swallowed, leaving soundId at 0 for the
            // delayed play.
            soundId = soundPool.load(context, R.raw.app_tone_complete, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void show() {
        // canShow starts true and is not changed in this class, so show always reaches the inner
        // dialog here.
        if (canShow) {
            dialog.show();
        }
    }
}

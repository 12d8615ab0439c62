/*
 * Attaches a click handler to an image button that opens a pronunciation-check dialog for one
 * sentence. A click first checks the microphone permission and requests it if it is missing; this
 * class does not continue the check after the permission result. With permission, the check opens
 * if the feature is unlocked, meaning a rewarded unlock within the last 60 minutes or a premium or
 * pronunciation purchase; otherwise an unlock dialog is shown. Nothing is attached until init is
 * called.
 */
package com.veltario.phrasalverbs.examples;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.dialogs.PronunciationCheckDialog;
import com.veltario.phrasalverbs.dialogs.UnlockFeatureDialog;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.RewardedBonuses;
import com.veltario.phrasalverbs.model2.Word;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;

public class PronunciationButton {

    private Activity activity;
    private TextToSpeech tts;
    private ImageView button;
    private Word phrasalVerb;
    private String sentence;

    public PronunciationButton(Activity activity, TextToSpeech tts, ImageView button, Word phrasalVerb, String sentence) {
        this.activity = activity;
        this.tts = tts;
        this.button = button;
        this.phrasalVerb = phrasalVerb;
        this.sentence = sentence;
    }

    private void requestAudioPermission() {
        // The request code 1 is passed to the Activity's permission-result callback.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.RECORD_AUDIO},
                1);
    }

    /**
     * Integer division truncates, so 59 minutes 59 seconds after the unlock counts as 59 and is
     * allowed, while 60 minutes or more is not. An unlock time in the future gives a negative
     * value, which is also allowed.
     */
    private boolean isWithinLimit() {
        long unlockTime = RewardedBonuses.getPronunciationUnlock(activity);
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long minutesBetween = (currentTime - unlockTime) / 60000;

        return minutesBetween < 60 ||
                AppData.instance.hasPremiumPurchase(activity) ||
                AppData.instance.hasPronunciationPurchase(activity);
    }

    private boolean hasAudioPermission() {
        return ContextCompat.checkSelfPermission(activity,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void showPronunciationCheck() {
        // The id, word and sentence are joined without separators and recorded as a crash-report
        // key before the dialog opens.
        FirebaseCrashlytics.getInstance().setCustomKey("checkPronunciation",
                phrasalVerb.getId() + phrasalVerb.getWord() + sentence);

        new PronunciationCheckDialog(activity, sentence, tts).show();
    }

    /**
     * Returns false if the service or the active network is missing. A network that is still
     * connecting counts as connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        if (cm.getActiveNetworkInfo() == null) return false;
        return cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    private void setupButton() {
        // The button is tinted only when the app-wide default is MODE_NIGHT_YES. Follow-system or
        // unset modes leave it as it is.
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            button.getDrawable().setColorFilter(activity.getResources().getColor(R.color.color_borderless_button_text), PorterDuff.Mode.SRC_IN);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick();
            }
        });
    }

    /**
     * Without the permission, this click only requests it, so the user must tap again after
     * granting it.
     */
    private void handleClick() {
        if (hasAudioPermission()) {
            startPronunciationCheck();
        } else {
            requestAudioPermission();
        }
    }

    /**
     * The time and purchase limits are checked only once microphone permission is held.
     */
    private void startPronunciationCheck() {
        if (isWithinLimit()) {
            showPronunciationCheck();
        } else {
            showUnlockDialog();
        }
    }

    /**
     * Passes whether the no-ads purchase is absent, whether a network is connected, and the
     * feature name.
     */
    private void showUnlockDialog() {
        new UnlockFeatureDialog(
                activity,
                !AppData.instance.hasNoAdsPurchase(activity),
                isNetworkConnected(),
                "pronunciation"
        ).show();
    }

    /**
     * Must be called once after construction. Until then, the button has no click listener.
     */
    public void init() {
        setupButton();
    }
}

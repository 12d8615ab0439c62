/*
 * Shows the results dialog at the end of a practice session. The constructor stores the counts.
 * initDialog then sets up an inner Dialog with the practice-results layout, builds a sound pool,
 * loads one tone and binds the views. Binding fills three rating bars and their counts and sets
 * the footer medal icon. show and cancel forward to that inner dialog, and callers attach click
 * handlers to the OK and try-again buttons through the getters.
 */
package com.veltario.phrasalverbs.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.examples.ScoreScaler;
import com.veltario.phrasalverbs.model.AppData;

public class FinishPracticeDialog extends Dialog {

    /**
     * The dialog that is actually shown. Every view lookup, show and cancel goes through it rather
     * than through this instance.
     */
    private Dialog dialog;
    private Context context;

    /**
     * Set by loadSound. It stays 0 if loading throws, and the delayed playSound call then passes
     * 0.
     */
    private int soundId = 0;
    private SoundPool soundPool;

    private LinearLayout footer;
    private ImageView footerIcon;
    private TextView testTitle, completedText;
    private RatingBar rightAnswersBar, inRowBar, mistakesBar;
    private TextView rightAnswersText, inRowText, mistakesText, tryAgainButton, okButton;

    private int totalCount;
    private int medalResId;
    private int rightAnswers, inRow, mistakes;


    public FinishPracticeDialog(Activity activity, int status, int totalCount,
                                int rightAnswers, int inRow, int mistakes,
                                int medalResId) {

        super(activity);
        dialog = new Dialog(activity);
        context = activity;
        this.totalCount = totalCount;
        this.rightAnswers = rightAnswers;
        this.inRow = inRow;
        this.mistakes = mistakes;
        this.medalResId = medalResId;
        initDialog();
    }

    /**
     * Each bar is rated through ScoreScaler.scaleScore with a star count, a total and a part:
     * right answers of totalCount, in-row answers of right answers, and right answers minus
     * mistakes of right answers.
     */
    private void fillStats(){
        rightAnswersBar.setRating(
                ScoreScaler.scaleScore(rightAnswersBar.getNumStars(), totalCount, rightAnswers));
        inRowBar.setRating(
                ScoreScaler.scaleScore(inRowBar.getNumStars(), rightAnswers, inRow));
        mistakesBar.setRating(
                ScoreScaler.scaleScore(inRowBar.getNumStars(), rightAnswers, rightAnswers-mistakes));

        rightAnswersText.setText(rightAnswers + "");
        inRowText.setText(inRow + "");
        mistakesText.setText(mistakes + "");

        // finalScore is 6 minus the sum of the right-answers and in-row ratings, and the medal
        // view is hidden when it exceeds 1.1. With ratings 3 and 2, 6 - 5 = 1 keeps the medal;
        // with 2 and 2.5, 1.5 hides it.
        float finalScore = 6 - (inRowBar.getRating() + rightAnswersBar.getRating());
        if (finalScore > 1.1F) {
             ImageView medal = dialog.findViewById(R.id.medal);
            medal.setVisibility(View.GONE);
        }
    }

    private void bindViews(final Dialog dialog) {
        footer = dialog.findViewById(R.id.futer);
        footerIcon = dialog.findViewById(R.id.futer_icon);

        testTitle = dialog.findViewById(R.id.test);
        completedText = dialog.findViewById(R.id.completed);

        rightAnswersBar = dialog.findViewById(R.id.rating_bar_right_answers);
        inRowBar = dialog.findViewById(R.id.rating_bar_in_row);
        mistakesBar = dialog.findViewById(R.id.rating_bar_mistakes);

        rightAnswersText = dialog.findViewById(R.id.right_answers);
        inRowText = dialog.findViewById(R.id.in_row);
        mistakesText = dialog.findViewById(R.id.mistakes);

        tryAgainButton = dialog.findViewById(R.id.try_again_button);

        okButton = dialog.findViewById(R.id.ok_button);

        // The tone is posted 100 ms later. The no-argument Handler binds to the current thread's
        // looper, so the constructor must run on a thread that has one, normally the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playSound(soundId);
            }
        }, 100);

        // Runs only after every bar and text above is bound, since fillStats reads them all.
        fillStats();
        // The footer icon always shows the medal resource passed in, whether or not fillStats hid
        // the separate medal view.
        footerIcon.setImageResource(medalResId);

    }

    /**
     * Plays only when the sound-effects setting is on, which needs AppData.instance already
     * loaded. The arguments give full left and right volume, priority 0, no loop and normal rate.
     */
    private void playSound(int sound) {
        if (AppData.instance.isSoundEffects(context)) {
            soundPool.play(sound, 1, 1, 0, 0, 1);
        }
    }

    /**
     * Builds a pool of up to six streams. From API 21 it uses AudioAttributes with media usage and
     * sonification content; below that it uses the older constructor on the music stream.
     */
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

    /**
     * Any exception from load is printed and swallowed, leaving soundId at 0.
     */
    private void loadSound() {
        try {
            soundId = soundPool.load(context, R.raw.app_tone_facebook_typing_text, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public TextView getOkButton() {
        return okButton;
    }

    /**
     * Forwards to the inner dialog. Cancelling also dismisses it, which fires the dismiss listener
     * set in initDialog.
     */
    @Override
    public void cancel() {
        dialog.cancel();
    }

    public TextView getTryAgainButton() {
        return tryAgainButton;
    }

    /**
     * The content view must be set before bindViews looks up views, and the pool must exist before
     * loadSound uses it. The pool is released when the dialog closes.
     */
    protected void initDialog() {
        // Window features must be requested before setContentView, so this line has to come first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_finish_practice);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Back presses and outside touches don't close it, so closing depends on cancel being
        // called, for example from a handler set through the getters.
        dialog.setCancelable(false);

        initSoundPool();
        loadSound();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                soundPool.release();
            }
        });
        bindViews(dialog);
    }

    /**
     * Shows the inner dialog that holds the layout; this instance's own window is not shown.
     */
    @Override
    public void show() {
        dialog.show();
    }
}

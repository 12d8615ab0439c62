/*
 * Shows the results dialog at the end of a test. The constructor stores the scores, then
 * setUpDialog sets up an inner Dialog with the test-results layout, builds a sound pool, loads a
 * tone and binds the views. When status is 1, bindViews switches to the failed area, a red footer
 * and the failed text instead of filling ratings; any other status fills the score, in-row and
 * speed bars. show and cancel forward to the inner dialog. Callers reach the OK, try-again and
 * second-chance buttons through getters to attach handlers.
 */
package com.veltario.phrasalverbs.dialogs;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.examples.ScoreScaler;
import com.veltario.phrasalverbs.model.AppData;

public class FinishTestDialog extends Dialog {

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

    private RatingBar scoreBar, inRowBar, speedBar;
    private TextView scoreText, inRowText, speedText, tryAgainButton, okButton;
    private Button secondChanceButton;

    private int score;
    private int rightAnswers, inRow, speed;
    private int status;
    /**
     * The total for the score bar. The score field itself is only shown as text.
     */
    private int maxScore;

    public FinishTestDialog(Context context, int status,
                            int maxScore, int score,
                            int rightAnswers, int inRow, int speed) {
        super(context);
        dialog = new Dialog(context);
        this.context = context;
        this.status = status;
        this.maxScore = maxScore;
        this.score = score;
        this.rightAnswers = rightAnswers;
        this.inRow = inRow;
        this.speed = speed;
        setUpDialog();
    }

    private void fillResults() {
        // The score bar rates right answers of the maximum score, and the in-row bar in-row
        // answers of the right ones.
        scoreBar.setRating(
                ScoreScaler.scaleScore(scoreBar.getNumStars(), maxScore, rightAnswers));
        inRowBar.setRating(
                ScoreScaler.scaleScore(inRowBar.getNumStars(), rightAnswers, inRow));

        // speed is set as a star rating directly, without scaling. The bar clamps it to its own
        // range, so a speed above the star count shows full stars.
        speedBar.setRating(speed);

        scoreText.setText(score + "");
        inRowText.setText(inRow + "");
        speedText.setText(speed + "");
        speedBar.setRating(speed);

        // finalScore is 9 minus the three ratings, and the medal is hidden when it exceeds 1.5.
        // Ratings 3, 3 and 2 give 9 - 8 = 1, which keeps the medal; 3, 2 and 2 give 2, which hides
        // it.
        float finalScore = 9 - (inRowBar.getRating() + scoreBar.getRating() + speedBar.getRating());
        if (finalScore > 1.5) {
            ImageView medal = dialog.findViewById(R.id.medal);
            medal.setVisibility(View.GONE);
        }
    }

    private void bindViews(final Dialog dialog) {
        scoreBar = dialog.findViewById(R.id.rating_bar_score);
        inRowBar = dialog.findViewById(R.id.rating_bar_in_row);
        speedBar = dialog.findViewById(R.id.rating_bar_speed);

        scoreText = dialog.findViewById(R.id.score);
        inRowText = dialog.findViewById(R.id.in_row);
        speedText = dialog.findViewById(R.id.speed);

        secondChanceButton = dialog.findViewById(R.id.second_chance_button);
        tryAgainButton = dialog.findViewById(R.id.try_again_button);

        okButton = dialog.findViewById(R.id.ok_button);

        // The tone is posted 100 ms later. The no-argument Handler binds to the current thread's
        // looper, so the constructor must run on a thread that has one.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playSound(soundId);
            }
        }, 100);

        // With status 1, fillResults never runs, so the bars and texts keep their layout values
        // and the medal keeps its layout visibility.
        if (status == 1) {
            LinearLayout successArea = dialog.findViewById(R.id.success_area);
            successArea.setVisibility(View.GONE);
            LinearLayout failedArea = dialog.findViewById(R.id.failed_area);
            failedArea.setVisibility(View.VISIBLE);

            LinearLayout futer = dialog.findViewById(R.id.futer);
            futer.setBackground(context.getResources().getDrawable(R.drawable.round_corners_red));

            TextView completedView = dialog.findViewById(R.id.completed);
            completedView.setText(context.getResources().getString(R.string.test_failed));
        } else {
            fillResults();
        }

    }

    /**
     * Plays only when the sound-effects setting in the loaded AppData.instance is on, at full
     * volume with no loop.
     */
    private void playSound(int sound) {
        if (AppData.instance.isSoundEffects(context)) {
            soundPool.play(sound, 1, 1, 0, 0, 1);
        }
    }

    /**
     * The layout must be set before bindViews looks up views, and the pool must be built before
     * loadSound and the delayed play use it.
     */
    private void setUpDialog() {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_finish_test);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Back presses and outside touches don't close it, so closing depends on cancel being
        // called, for example from a button handler.
        dialog.setCancelable(false);

        initSoundPool();
        loadSound();
        // The pool is released when the dialog closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                soundPool.release();
            }
        });
        bindViews(dialog);
    }

    /**
     * Builds a pool of up to six streams, with AudioAttributes from API 21 or with the older
     * music-stream constructor below that.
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
     * Forwards to the inner dialog. Cancelling also dismisses it, which fires the listener that
     * releases the pool.
     */
    @Override
    public void cancel() {
        dialog.cancel();
    }

    /**
     * Bound for both statuses; whatever it does on click is set by the caller.
     */
    public Button getSecondChanceButton() {
        return secondChanceButton;
    }

    public TextView getTryAgainButton() {
        return tryAgainButton;
    }

    @Override
    public void show() {
        dialog.show();
    }
}

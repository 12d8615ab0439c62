/*
 * The flow runs from onCreate, which reads the list, finds the views, builds the tips and starts
 * the first question. startQuestion splits a sentence into sentenceStart, the answer and
 * sentenceEnd, and buildAnswerFields asks the subclass for the field that sits in the blank. Check
 * runs checkAnswer, which asks the subclass's isAnswerCorrect and updates the shared counters and
 * views. Continue swipes the sentence out, and after a second it clears the views and moves to the
 * next question or the result dialog. answerMode is static, so it holds the mode of the last
 * question built by any instance.
 */
package com.veltario.phrasalverbs.practice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.apmem.tools.layouts.FlowLayout;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.dialogs.FinishPracticeDialog;
import com.veltario.phrasalverbs.examples.QuoteViews;
import com.veltario.phrasalverbs.examples.TipsPanel;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.RewardedBonuses;
import com.veltario.phrasalverbs.model2.Word;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the two practice screens. It runs one question per word of the practice list the
 * chooser sends: an example sentence of the word with its caps words blanked, a tips panel, Check
 * and Continue. Subclasses supply the answer field, the hint and the answer check. Right answers,
 * the longest run of them and mistakes are counted, and FinishPracticeDialog shows them at the end.
 */
public abstract class PracticeActivity extends AppCompatActivity {

    // 0 blanks the verb of the phrase (the answer is the verb form used, e.g. "looked"); 1 blanks
    // the words after it (e.g. "up to")
    protected static int answerMode;

    /**
     * The same object as this, for the anonymous listeners below, where this names the listener.
     */
    protected final Activity activity = this;
    /**
     * The expected text of the current question, set by buildAnswerFields; markWrongAnswer shows
     * it.
     */
    protected String answer;
    protected EditText answerInput;
    /**
     * The number of questions: the progress bar's maximum and the point where Continue ends the
     * practice.
     */
    protected int lessonSize;
    /**
     * The animation that animateOutQuestion plays on the sentence when Continue is tapped.
     */
    protected int swipeAnim = R.anim.swipe_out;
    /**
     * Enables Check while the answer field holds text.
     */
    protected final TextWatcher answerWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {
            // Empty text disables Check; any character, a space included, enables it.
            setCheckButtonEnabled(s.length() > 0);
        }
    };

    private ArrayList<Word> practiceList;
    /**
     * The index of the question on screen; it is also the progress shown, so the bar counts
     * finished questions.
     */
    private int currentIndex = 0;
    private int rightAnswers = 0;
    /**
     * inRow is the best run so far; currentInRow is the run still going, and a wrong check resets
     * it.
     */
    private int inRow = 0;
    private int currentInRow = 0;
    /**
     * Counts every wrong check, so one question checked wrong twice adds two.
     */
    private int mistakes = 0;
    // true from a check until the next question: no tip is used meanwhile
    private boolean waiting;

    private LinearLayout header;
    private ProgressBar progressBar;
    private FlowLayout sentenceLayout;
    private TextView rightAnswerView;
    private Button checkButton;
    private Button continueButton;
    private TipsPanel tipsController;

    // a word as leading punctuation, the word, trailing punctuation
    private static final Pattern WORD_PARTS = Pattern.compile("^([^\\p{Alpha}]*)(.*?)([^\\p{Alpha}]*)$");
    // the sentence around the blank
    private String sentenceStart;
    /**
     * Both are set by startQuestion and read by buildAnswerFields; they are trimmed and may be
     * empty.
     */
    private String sentenceEnd;

    /**
     * The number of tips the TipsPanel is built with.
     */
    protected abstract int getTipsCount();

    /**
     * Called once per question, with the length of the correct answer as textLength.
     */
    protected abstract EditText createAnswerEditText(int textSizeDimenRes, int textLength);

    /**
     * Checked before a tip view is removed; false leaves the tips as they are.
     */
    protected abstract boolean canUseHint();

    /**
     * Called by checkAnswer on each Check tap; answer and answerInput are already set for the
     * current question.
     */
    protected abstract boolean isAnswerCorrect();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice);

        Intent intent = getIntent();
        // The list must be present and non-empty: a missing extra fails on size(), and an empty
        // list fails in startQuestion at get(0).
        practiceList = (ArrayList<Word>) intent.getSerializableExtra("practiceList");
        lessonSize = practiceList.size();

        // Views must be found first, because setMax, initTips and startQuestion use them.
        initViews();
        ((TextView) findViewById(R.id.practice_case)).setText(intent.getStringExtra("case"));
        ((TextView) findViewById(R.id.task)).setText("Writing".equals(intent.getStringExtra("type"))
                ? R.string.practice_task_writing : R.string.practice_task_context);
        progressBar.setMax(lessonSize);
        initTips();
        startQuestion();
    }

    /**
     * A subclass that overrides this must still call it, because every question uses the fields it
     * sets.
     */
    protected void initViews() {
        header = findViewById(R.id.practice_header);
        progressBar = findViewById(R.id.progress);
        sentenceLayout = findViewById(R.id.user_answer_flow_layout);
        rightAnswerView = findViewById(R.id.right_answer);
        checkButton = findViewById(R.id.check_button);
        continueButton = findViewById(R.id.continue_button);
    }

    private void initTips() {
        tipsController = new TipsPanel(this, findViewById(R.id.tips_area),
                AppData.instance.hasPremiumPurchase(this), AppData.instance.hasNoAdsPurchase(this),
                AppData.instance.hasHintPurchase(this), getTipsCount());
        // Passes the number of paid tip views; it is passed again after each paid tip is used.
        tipsController.updateOverNumber(tipsController.getPaidTipsArea().getChildCount());

        tipsController.getFreeTipsArea().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each use removes the first free tip view; the shown number is only updated for
                // paid tips.
                if (!waiting && canUseHint()) {
                    tipsController.getFreeTipsArea().removeViewAt(0);
                    // Sets the hint_skipped unlock time to 0 each time a free tip is used.
                    RewardedBonuses.setUnlockTime(activity, "hint_skipped", 0L);
                }
            }
        });
        // paid tips need the panel unlocked by a purchase or a rewarded ad
        tipsController.getPaidTipsArea().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!waiting && tipsController.isUnlocked() && canUseHint()) {
                    tipsController.getPaidTipsArea().removeViewAt(0);
                    tipsController.updateOverNumber(tipsController.getPaidTipsArea().getChildCount());
                }
            }
        });
    }

    /**
     * Takes a random example of the current word and blanks its verb or the words after it. An
     * example with a single caps word always blanks the verb.
     */
    private void startQuestion() {
        // Progress is the number of questions finished, so the first question shows 0.
        progressBar.setProgress(currentIndex);
        Word word = practiceList.get(currentIndex);
        ArrayList<String> sentences = new ArrayList<>();
        // All example groups of the word are merged, so every sentence is equally likely to be
        // picked.
        for (ArrayList<String> examples : word.getExamples()) {
            sentences.addAll(examples);
        }
        // Picks an index in [0, size); the word needs at least one example. Splitting on single
        // spaces keeps punctuation attached to its token.
        String[] tokens = sentences.get((int) (Math.random() * sentences.size())).split(" ");
        ArrayList<Integer> capsIndices = new ArrayList<>();
        for (int i = 0; i < tokens.length; i++) {
            // A token with no letters is skipped even if isAllCapsWord accepts it.
            if (QuoteViews.isAllCapsWord(tokens[i]) && !tokens[i].replaceAll("[^\\p{Alpha}]", "").isEmpty()) {
                capsIndices.add(i);
            }
        }
        // With two or more caps words the mode is 0 or 1 at random; with one it is 0. With none,
        // get below fails, so every example needs a caps word.
        answerMode = capsIndices.size() > 1 ? (int) (Math.random() * 2) : 0;
        // Mode 0 blanks only the first caps word; mode 1 starts at the second.
        int first = capsIndices.get(answerMode);
        int last = first;
        // Extends the blank over caps tokens that follow with no gap: for "She LOOKED UP TO him"
        // the caps are at 1, 2 and 3, so mode 1 gives first 2 and last 3, and the answer is "up
        // to".
        while (answerMode != 0 && capsIndices.contains(last + 1)) {
            last++;
        }

        StringBuilder start = new StringBuilder();
        StringBuilder correct = new StringBuilder();
        StringBuilder end = new StringBuilder();
        for (int i = 0; i < tokens.length; i++) {
            // Caps words are lowercased everywhere, inside the blank and outside it.
            String token = capsIndices.contains(i) ? tokens[i].toLowerCase() : tokens[i];
            if (i < first) {
                // Tokens before the blank end with a space and tokens after it start with one; the
                // trim below removes the extra space at the outer edges.
                start.append(token).append(" ");
            } else if (i > last) {
                end.append(" ").append(token);
            } else {
                // punctuation around the blank stays in the sentence
                Matcher parts = WORD_PARTS.matcher(token);
                // matches() must run before group() can be read. For the token "up," group 1 is
                // empty, group 2 is "up" and group 3 is ",".
                parts.matches();
                // Only the first blanked token's leading punctuation and the last one's trailing
                // punctuation stay in the sentence. Punctuation between blanked tokens is dropped,
                // so "UP, TO" gives the answer "up to".
                if (i == first) start.append(parts.group(1));
                correct.append(parts.group(2)).append(i < last ? " " : "");
                if (i == last) end.append(parts.group(3));
            }
        }
        // A blank at the start of the sentence leaves sentenceStart empty, and a blank at the end
        // leaves only the trailing punctuation in sentenceEnd.
        sentenceStart = start.toString().trim();
        sentenceEnd = end.toString().trim();

        // Resets the screen for the new question: the right answer is hidden, Check is off until
        // typing, Continue is off until a check, and tips can be used again.
        rightAnswerView.setVisibility(View.GONE);
        buildAnswerFields(correct.toString());
        setCheckButtonEnabled(false);
        setContinueButtonEnabled(false);
        onWaitingChanged(false);
    }

    /**
     * Sets answer and places the answer field between the two parts of the sentence.
     */
    protected void buildAnswerFields(String correctAnswer) {
        // answer is set first, so it is already current when createAnswerEditText runs.
        answer = correctAnswer;
        answerInput = createAnswerEditText(R.dimen.textSize_meaning_max, correctAnswer.length());
        // An empty part adds no view, so a blank at either edge puts the field first or last in
        // the flow.
        if (!sentenceStart.isEmpty()) {
            sentenceLayout.addView(QuoteViews.createTextView(this, sentenceStart, R.dimen.textSize_meaning_max, false));
        }
        sentenceLayout.addView(answerInput);
        if (!sentenceEnd.isEmpty()) {
            sentenceLayout.addView(QuoteViews.createTextView(this, sentenceEnd, R.dimen.textSize_meaning_max, false));
        }
    }

    protected void setCheckButtonEnabled(boolean enabled) {
        setButtonState(checkButton, enabled, enabled ? R.drawable.button_check : R.drawable.button_disable,
                enabled ? R.color.color_button_check_text : R.color.color_button_disable_text);
    }

    protected void setContinueButtonEnabled(boolean enabled) {
        setButtonState(continueButton, enabled, enabled ? R.drawable.button_continue : R.drawable.button_disable,
                enabled ? R.color.color_button_continue_text : R.color.color_button_disable_text);
    }

    private void setButtonState(Button button, boolean enabled, int backgroundResId, int textColorResId) {
        button.setEnabled(enabled);
        button.setBackground(getResources().getDrawable(backgroundResId));
        button.setTextColor(getResources().getColor(textColorResId));
    }

    /**
     * True once the answer is submitted: tips are held back until the next question.
     */
    protected void onWaitingChanged(boolean waiting) {
        this.waiting = waiting;
    }

    /**
     * Colours red each letter of field that differs from correct (case ignored), and any letter
     * past its end. The text itself is left as it is.
     */
    protected void highlightMistakes(EditText field, String correct) {
        // Spans are only added here, never removed, so the red stays on those letters.
        Editable text = field.getText();
        for (int i = 0; i < text.length(); i++) {
            // For "lookd" against "looked", letters 0 to 3 match and index 4 ('d' against 'e')
            // turns red.
            if (i >= correct.length() || Character.toLowerCase(text.charAt(i)) != Character.toLowerCase(correct.charAt(i))) {
                text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.redMAIN)), i, i + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    protected void toggleKeyboard(boolean show, EditText target) {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            // Focus is requested first so the keyboard opens for this field.
            target.requestFocus();
            manager.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
        } else {
            manager.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }

    /**
     * Hides the header while the soft keyboard takes a quarter of the screen or more, so the
     * sentence and the buttons stay in view.
     */
    protected void setupKeyboardListener() {
        final View root = findViewById(R.id.main_layout);
        // The listener runs on every layout pass and is never removed, so calling this twice adds
        // two listeners.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                int screenHeight = root.getRootView().getHeight();
                // The keyboard height is the screen height minus the visible frame's bottom: on a
                // 2000 px screen with the bottom at 1400 that is 600, more than 500, so the header
                // hides.
                header.setVisibility(screenHeight - visible.bottom > screenHeight / 4 ? View.GONE : View.VISIBLE);
            }
        });
    }

    public void onClickCheck(View view) {
        // The view argument is not used.
        checkAnswer();
    }

    protected void checkAnswer() {
        if (isAnswerCorrect()) {
            markCorrectAnswer();
        } else {
            markWrongAnswer();
        }
        // Continue is enabled after either result, so a question can be left after a wrong answer.
        setContinueButtonEnabled(true);
    }

    protected void markCorrectAnswer() {
        rightAnswers++;
        currentInRow++;
        // inRow keeps the best run: runs of 3 and then 2 leave it at 3.
        inRow = Math.max(inRow, currentInRow);
        setCheckButtonEnabled(false);
        answerInput.setTextColor(getResources().getColor(R.color.green_main));
        // The field and Check are turned off, so the same question can't be counted right twice.
        answerInput.setEnabled(false);
        toggleKeyboard(false, answerInput);
    }

    /**
     * Counts the mistake and shows the right answer. The field stays as it is, so a typed answer
     * can be mended and checked again.
     */
    protected void markWrongAnswer() {
        mistakes++;
        currentInRow = 0;
        rightAnswerView.setText(answer);
        rightAnswerView.setVisibility(View.VISIBLE);
    }

    /**
     * Both buttons are turned off at once, so no second tap adds another delayed step and skips a
     * question.
     */
    public void onClickContinue(View view) {
        setContinueButtonEnabled(false);
        setCheckButtonEnabled(false);
        toggleKeyboard(false, answerInput);
        animateOutQuestion();
        // After 1 s, longer than the 600 ms swipe, the views are cleared and the next question or
        // the result follows.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                clearAnswerViews();
                // currentIndex reaches lessonSize after the last question, which ends the
                // practice.
                currentIndex++;
                if (currentIndex < lessonSize) {
                    startQuestion();
                } else {
                    showResult();
                }
            }
        }, 1000L);
    }

    protected void animateOutQuestion() {
        animateView(sentenceLayout, swipeAnim, 600L, 0);
    }

    protected void animateView(View view, int anim, long durationMs, int startOffsetMs) {
        Animation animation = AnimationUtils.loadAnimation(this, anim);
        animation.setDuration(durationMs);
        animation.setStartOffset(startOffsetMs);
        // fillAfter keeps the sentence swiped out after 600 ms, until clearAnswerViews removes it.
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    protected void clearAnswerViews() {
        // The kept animation is cleared, or the next question's views would be drawn in its end
        // state.
        sentenceLayout.clearAnimation();
        sentenceLayout.removeAllViews();
    }

    private void showResult() {
        // Fills the bar, since startQuestion only sets it to the index of a question not yet
        // finished.
        progressBar.setProgress(lessonSize);
        // mistakes can be larger than lessonSize, because each wrong check counts.
        final FinishPracticeDialog dialog = new FinishPracticeDialog(this, 0, lessonSize,
                rightAnswers, inRow, mistakes, R.drawable.ic_test_medal);
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                finish();
            }
        });
        // the same practice list again, from the first question
        dialog.getTryAgainButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                // The sentences and blank modes are picked at random again, so the questions can
                // differ.
                startActivity(getIntent());
                finish();
            }
        });
        dialog.show();
    }

    public void onClickClose(View view) {
        // Leaves without the result dialog, and the counts are not kept.
        finish();
    }
}

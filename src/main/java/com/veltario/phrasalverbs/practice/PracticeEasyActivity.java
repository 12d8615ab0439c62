/*
 * Runs the multiple-choice practice mode: buttons in a flow layout hold the correct answer plus
 * generated distractors in shuffled order, and tapping one selects it and enables checking.
 * Distractors are reshaped to resemble the answer, by copying its verb ending in answerMode 0 or
 * by lengthening short phrases otherwise. The read-only answer field is filled only when checking,
 * from selectedButton, which markCorrectAnswer and markWrongAnswer then restyle, so a selection
 * must exist before those calls. Hints fade out wrong buttons, and moving on animates the buttons
 * out and clears them.
 */
package com.veltario.phrasalverbs.practice;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.apmem.tools.layouts.FlowLayout;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.model2.DistractorGenerator;

public class PracticeEasyActivity extends PracticeActivity {

    /**
     * Bound in initViews; buildAnswerFields, animateOutQuestion, clearAnswerViews and canUseHint
     * all use it, so initViews must run first.
     */
    private FlowLayout answerButtons;
    /**
     * Number of distractors requested from DistractorGenerator; with 3, canUseHint hides at most
     * (3 + 1) / 2 = 2 buttons.
     */
    private int distractorCount = 3;
    /**
     * The last button the user tapped; it stays null until the first tap and is read by
     * isAnswerCorrect and the mark methods.
     */
    private TextView selectedButton;

    private void fadeOut(View view, int duration) {
        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
        view.setAlpha(1);
        fadeOut.setDuration(duration);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE rather than GONE keeps the button's space in the flow layout, so the
                // remaining options do not shift.
                view.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        view.startAnimation(fadeOut);
    }

    private View createAnswer(String word) {
        final TextView textView = new TextView(this);

        // Option text is lowercased, which is why comparisons with the answer elsewhere ignore
        // case.
        textView.setText(word.toLowerCase());
        textView.setTextColor(getResources().getColor(R.color.textColorMAIN));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_meaning_max));
        textView.setTypeface(null, Typeface.BOLD);

        int horizontalPadding = (int) getResources().getDimension(R.dimen.activity_double_margin); // For left and right padding
        int verticalPadding = (int) getResources().getDimension(R.dimen.activity_vertical_margin); // For top and bottom padding

        textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        textView.setBackground(getResources().getDrawable(R.drawable.button_black_empty_with_margin));
        textView.setGravity(Gravity.START);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedButton = textView;
                setCheckButtonEnabled(true);
                setContinueButtonEnabled(false);

                styleButton(textView, true, R.drawable.button_blue_with_margin, android.R.color.white);

                // Reset background and text color of all other buttons
                if (answerButtons != null) {
                    for (int i = 0; i < answerButtons.getChildCount(); i++) {
                        View child = answerButtons.getChildAt(i);

                        if (child instanceof TextView && child != textView) {
                            TextView textViewAnswer = (TextView) child;

                            textViewAnswer.setBackground(getResources().getDrawable(R.drawable.button_green_with_margin));
                            // Every other TextView child is re-enabled and reset to the unselected
                            // black outline, so only one option looks selected at a time.
                            styleButton((TextView) answerButtons.getChildAt(i), true, R.drawable.button_black_empty_with_margin, R.color.color_borderless_button_text);
                        }
                    }
                }
            }
        });
        return textView;
    }

    private ArrayList<View> updateAnswerOptions() {
        String correctAnswer = answer;
        ArrayList<View> options = new ArrayList<View>() ;
        ArrayList<String> potentialAnswers;
        // Mode 0 treats options as single words and gives each distractor the correct answer's
        // ending; the checks run in order, so a word that gets "ed" never also gets "s".
        if (PracticeActivity.answerMode == 0) {
            potentialAnswers = DistractorGenerator.generateOptions(answer, new ArrayList<>(), distractorCount);
            for (String word : potentialAnswers) {
                // The slot is looked up before word is reassigned; indexOf returns the first equal
                // entry, so duplicate distractors rewrite the same slot. Calling set inside the
                // loop is allowed because it does not change the list's size.
                int index = potentialAnswers.indexOf(word);
                if (
                        (correctAnswer.length() > 2)
                                &&
                                (correctAnswer.substring(correctAnswer.length() - 2).equalsIgnoreCase("ed"))
                ) {
                    String pastTense = DistractorGenerator.getPastTense(word);
                    // When getPastTense returns null the form is built by rule: "move" would
                    // become "moved", and "jump" would become "jumped".
                    if (pastTense == null) {
                        if (word.substring(word.length() - 1).equalsIgnoreCase("e")) {
                            word += "d";
                        } else {
                            word += "ed";
                        }
                    } else {
                        word = pastTense;
                    }
                } else if (
                        (correctAnswer.length() > 3)
                                &&
                                (correctAnswer.substring(correctAnswer.length() - 3).equalsIgnoreCase("ing"))
                ) {
                    if (
                            (word.length() == 3)
                                    &&
                                    (word.substring(word.length() - 1).equalsIgnoreCase("t"))
                    ) {
                        // A three-letter word ending in t doubles that letter before the suffix,
                        // so "put" becomes "putt" and then "putting".
                        word += word.substring(word.length() - 1);
                    }
                    // A final "e" is replaced by "ing". For example, "make" becomes
                    // "making".
                    if (
                                    (word.substring(word.length() - 1).equalsIgnoreCase("e"))
                    ) {
                        word = word.substring(0, word.length() - 1) + "ing";
                    } else {
                        word += "ing";
                    }
                } else if (
                        (correctAnswer.length() > 2)
                                &&
                                (correctAnswer.substring(correctAnswer.length() - 1).equalsIgnoreCase("s"))
                ) {
                    // A correct answer longer than two characters that ends in s, such as "gets",
                    // makes each distractor end in s too.
                    word += "s";
                }

                potentialAnswers.set(index, word);
            }
        } else {
            potentialAnswers =  DistractorGenerator.generatePhraseOptions(answer.toLowerCase(), distractorCount);

            String[] words = correctAnswer.split("\\s+");
            for (String word : potentialAnswers) {
                String[] wordsChoice = word.split("\\s+");

                // Only distractors with fewer words than the answer are lengthened; for "put up
                // with", the option "give in" has 2 words against 3.
                if (wordsChoice.length < words.length) {
                    int index = potentialAnswers.indexOf(word);

                    String lastCorrectWord = words[words.length - 1];
                    String lastRandomWord = wordsChoice[wordsChoice.length - 1];

                    if (
                            !lastRandomWord.replaceAll("[^\\p{Alpha}]", "")
                                    .equalsIgnoreCase(
                                            lastCorrectWord.replaceAll("[^\\p{Alpha}]", "")
                                    )
                                    && (Math.random() < 0.7)
                    ) {
                         // If the last words differ once non-letters are removed, there is a 70%
                         // chance the answer's last word is appended ("give in with"). If they
                         // match or the chance fails, a final "with" or "by" in the answer appends
                         // the other preposition, and any other case leaves the option unchanged.
                         word = word + " " + lastCorrectWord;
                    } else if (lastCorrectWord.equalsIgnoreCase("with")) {
                        word = word + " by";
                    } else if (lastCorrectWord.equalsIgnoreCase("by")) {
                        word = word + " with";
                    }

                    potentialAnswers.set(index, word);
                }
            }
        }

        // The correct answer is not in this list; buildAnswerFields adds its button separately.
        for (String word: potentialAnswers) {
            options.add(createAnswer(word));
        }

        return options;
    }

    private void styleButton(TextView button, boolean isEnabled, int backgroundResource, int textColorResource) {
        button.setEnabled(isEnabled);
        button.setBackground(getResources().getDrawable(backgroundResource));
        button.setTextColor(getResources().getColor(textColorResource));
    }

    @Override
    protected void markCorrectAnswer() {
        super.markCorrectAnswer();
        // This needs a tapped option; the selected button turns green and is disabled.
        styleButton(selectedButton, false, R.drawable.button_green_with_margin, R.color.logo_black);
    }

    @Override
    protected void markWrongAnswer() {
        super.markWrongAnswer();
        styleButton(selectedButton, false, R.drawable.button_red_soft_with_margin, R.color.redDARK_DARK);
    }

    @Override
    protected int getTipsCount() {
        // The tip budget is 1.1 per lesson item, truncated: 10 items allow 11 tips, and 5 allow 5.
        return (int) (lessonSize * 1.1f);
    }

    @Override
    protected void initViews() {
        super.initViews();

        answerButtons = findViewById(R.id.answer_buttons_flow_layout);
    }

    @Override
    protected EditText createAnswerEditText(int textSizeDimenRes, int textLength) {
        // Add length restriction
        int newMaxLength = 25;
        if (textLength >= 2) {
            newMaxLength = textLength;
        }

        final EditText answerInput = new EditText(this);
        answerInput.setTextColor(getResources().getColor(R.color.textColorMAIN));
        answerInput.setHintTextColor(getResources().getColor(R.color.textColorLIGHT));
        answerInput.setHint(getResources().getString(R.string.reserve_12));
        answerInput.setBackground(getResources().getDrawable(R.drawable.button_grey_main_empty));
        answerInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(newMaxLength)});
        answerInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(textSizeDimenRes));
        answerInput.setSingleLine();
        answerInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        answerInput.setTypeface(null, Typeface.BOLD_ITALIC);

        answerInput.setPadding(
                getResources().getDimensionPixelOffset(R.dimen.activity_half_margin),
                getResources().getDimensionPixelOffset(R.dimen.activity_quoter_margin),
                getResources().getDimensionPixelOffset(R.dimen.activity_half_margin),
                getResources().getDimensionPixelOffset(R.dimen.activity_quoter_margin));

        answerInput.setGravity(Gravity.CENTER_VERTICAL);
        answerInput.addTextChangedListener(answerWatcher);
        answerInput.requestFocus();
        // The field is disabled and not focusable, so the user cannot type in it; isAnswerCorrect
        // fills it from the tapped option.
        answerInput.setEnabled(false);
        answerInput.setFocusable(false);

        return answerInput;
    }

    @Override
    protected void buildAnswerFields(String correctAnswer) {
        super.buildAnswerFields(correctAnswer);

        ArrayList<View> answerOptionsList = updateAnswerOptions();
        // The correct answer's button joins the distractors before the shuffle, so its position
        // varies between questions.
        answerOptionsList.add(createAnswer(answer));
        Collections.shuffle(answerOptionsList);
        for (View view : answerOptionsList) {
            answerButtons.addView(view);
        }
    }

    @Override
    protected void animateOutQuestion() {
        super.animateOutQuestion();

        for (int i = 0; i < answerButtons.getChildCount(); i++) {
            // Each button starts 100 ms after the previous one: the fourth (i = 3) starts after
            // 300 ms, and each runs for 600 ms.
            animateView(answerButtons.getChildAt(i), swipeAnim, 600L, i * 100);
        }
    }

    @Override
    protected void clearAnswerViews() {
        super.clearAnswerViews();
        // Removing the option buttons lets the next buildAnswerFields start from an empty layout.
        answerButtons.removeAllViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean canUseHint() {
        int hiddenCount = 0;

        int maxTryCount = 50;
        int curTryCount = 0;

        boolean isHintUsed = false;

        // Hide random wrong options
        while (
                (hiddenCount < (distractorCount + 1) / 2)
                        && (curTryCount < maxTryCount)
        ) {
            // Random picks continue until enough wrong buttons are hidden or 50 picks are made. A
            // pick landing on a hidden, fading or correct button is wasted, and with no children
            // getChildAt returns null, so nothing is hidden.
            int randIndex = (int)(Math.random() * answerButtons.getChildCount());
            // A button already fading out is still VISIBLE, so its running animation rules it out.
            if ((answerButtons.getChildAt(randIndex) instanceof TextView) &&
                    (answerButtons.getChildAt(randIndex).getVisibility() == View.VISIBLE) &&
                    (answerButtons.getChildAt(randIndex).getAnimation() == null)) {
                TextView button = (TextView) answerButtons.getChildAt(randIndex);
                // The correct answer is never hidden; case is ignored because the option text is
                // lowercased.
                if (!button.getText().toString().equalsIgnoreCase(answer)) {
                    fadeOut(button, 600);
                    hiddenCount++;
                    isHintUsed = true;
                }
            }
            curTryCount++;
        }

        // True if at least one button was faded out, even when fewer than the target were found.
        return isHintUsed;
    }

    @Override
    protected boolean isAnswerCorrect() {
        boolean isCorrect = false;
        onWaitingChanged(true);
        for (int i = 0; i < answerButtons.getChildCount(); i++) {
            // Removing the click listeners freezes the choice, so the selection cannot change
            // after checking.
            answerButtons.getChildAt(i).setOnClickListener(null);
        }
        // The chosen text is copied into the answer field, which highlightMistakes then marks
        // against the answer for right and wrong choices alike.
        answerInput.setText(selectedButton.getText().toString());

        setCheckButtonEnabled(false);

        highlightMistakes(answerInput, answer);
        if (selectedButton.getText().toString().equalsIgnoreCase(answer)) {
            isCorrect = true;
        }
        return isCorrect;
    }
}

/*
 * Runs the typed-answer practice mode: the learner types the whole answer into a single-line
 * field, the soft keyboard opens once the fields are built and hides on Enter, and checking
 * compares the text with the answer ignoring case. The hint button either extends a correct prefix
 * by one letter or briefly highlights mistakes, and both hints and checks read the inherited
 * answer and answerInput state.
 */
package com.veltario.phrasalverbs.practice;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.examples.VibrationHelper;

public class PracticeDifficultActivity extends PracticeActivity {

    // Counts positions where both strings have the same character, ignoring case
    protected int countMatchingChars(String first, String second) {
        int countSimilarities = 0;


        char[] firstChars = first.toCharArray();
        char[] secondChars = second.toCharArray();
        // Only indices present in both strings are compared, so the result never exceeds the
        // shorter length: "Up" against "upx" gives 2, and an empty first string always gives 0.
        for (int i = 0; i < firstChars.length; i++) {
            if (i < secondChars.length) {
                if (Character.toLowerCase(firstChars[i]) == Character.toLowerCase(secondChars[i])) {
                    countSimilarities++;
                }
            }
        }
        return countSimilarities;
    }

    @Override
    protected int getTipsCount() {
        // The tip budget is 1.7 per lesson item, truncated: a lessonSize of 10 allows 17 tips, and
        // 3 allows 5.
        return (int) (lessonSize * 1.7f);
    }

    @Override
    protected EditText createAnswerEditText(int textSizeDimenRes, int textLength){

        // Add length restriction
        int newMaxLength = 25;
        // Answers shorter than two characters fall back to a 25-character cap; otherwise the field
        // holds at most as many characters as the expected text, e.g. 7 for "give up".
        if (textLength >= 2) {
            newMaxLength = textLength;
        }

        final EditText answerInput = new EditText(this);
        answerInput.setTextColor(getResources().getColor(R.color.textColorMAIN));
        answerInput.setHintTextColor(getResources().getColor(R.color.textColorLIGHT));
        answerInput.setHint(getResources().getString(R.string.type_here));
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
        // Consuming the Enter key-down only hides the keyboard; it does not submit the answer.
        answerInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    toggleKeyboard(false, answerInput);
                    return true;
                }
                return false;
            }
        });
        answerInput.addTextChangedListener(answerWatcher);

        // Request focus
        answerInput.requestFocus();

        return answerInput;
    }

    @Override
    protected void buildAnswerFields(String correctAnswer) {
        super.buildAnswerFields(correctAnswer);
        // The keyboard is opened only after the superclass has built the fields.
        toggleKeyboard(true, answerInput);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupKeyboardListener();

    }

    @Override
    protected boolean canUseHint() {
        boolean hintUsed = false;

        // userCorrect can never exceed userTyped, so equality means every typed character matches
        // the answer's prefix, which includes an empty entry.
        int userCorrect = countMatchingChars(answer, answerInput.getText().toString());
        int userTyped = answerInput.getText().toString().length();

        String highlightString = "";
        if (userCorrect == userTyped) {
            if (answer.length() == answerInput.getText().toString().length()) {
                checkAnswer();
            } else if (answer.length() > answerInput.getText().toString().length()) {
                // A correct prefix shorter than the answer grows by the answer's next character:
                // with answer "give up", typed "gi" becomes "giv", and an empty field becomes "g".
                // A complete correct entry is checked instead of hinted.
                hintUsed = true;
                // Reveal the next letter of the answer
                answerInput.setText(answer.substring(0,answerInput.getText().toString().length()+1).toLowerCase());
                answerInput.setSelection(answerInput.getText().length());
            }
        } else if (userCorrect == 0) {
            highlightString = answer;
        } else if (userCorrect > countMatchingChars("", answerInput.getText().toString())) {
            highlightString = answer;
        }

        if (!highlightString.equals("")) {
            hintUsed = true;
            highlightMistakes(answerInput, highlightString);
            // After 600 ms the field is reset to its own plain string, which drops any styling
            // spans, and the cursor returns to the end.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    answerInput.setText(answerInput.getText().toString());
                    answerInput.setSelection(answerInput.getText().length());
                }
            }, 600L);
        }

        // Only a complete, fully correct entry gets here without a hint, so the short vibration
        // goes with the checkAnswer call.
        if (!hintUsed) {
            VibrationHelper.vibrate(this, 50L);
        }

        return  hintUsed;
    }

    @Override
    protected boolean isAnswerCorrect() {
        boolean isCorrect = false;
        onWaitingChanged(true);
        // The comparison ignores case; on a mismatch the check button is disabled and mistakes are
        // highlighted against the answer.
        if (answerInput.getText().toString().equalsIgnoreCase(answer)) {
            isCorrect = true;
        } else {
            setCheckButtonEnabled(false);
            highlightMistakes(answerInput, answer);
        }
        return isCorrect;
    }
}

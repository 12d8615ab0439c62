/*
 * Drives both practice modes end to end under Robolectric, through the same views a user taps.
 * setUp marks the first progress rows as learned with today's date. choose opens the chooser
 * dialog, taps one of its buttons and returns the Intent that tap started. Each practice test
 * builds its activity from that Intent and answers every question through the views. next moves on
 * one question, and assertResult reads the counts off the final dialog and closes it. The lock
 * test pairs each unlock with the practice it opens: the rewarded one opens the writing practice
 * and the purchase opens the context one.
 */
package com.veltario.phrasalverbs.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.dialogs.PracticeChooserDialog;
import com.veltario.phrasalverbs.examples.AssetDatabaseHelper;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.RewardedBonuses;

import org.apmem.tools.layouts.FlowLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

/**
 * Both practices from the chooser's buttons to the result dialog, on the shipped words, with three
 * of them learned today.
 */
@RunWith(RobolectricTestRunner.class)
public class PracticeTest {

    /**
     * Upper bound for the ids setUp marks as learned. Each practice is expected to ask exactly
     * this many questions, and the expected result counts are derived from it.
     */
    private static final int WORDS = 3;

    private AppCompatActivity host;

    @Before
    public void setUp() {
        // A bare AppCompatActivity hosts the chooser dialog, and its shadow records any activity
        // the chooser starts.
        host = Robolectric.setupActivity(AppCompatActivity.class);
        AssetDatabaseHelper helper = new AssetDatabaseHelper(host, "phrasal_verbs_words_progress.db", 1);
        SQLiteDatabase database = helper.getWritableDatabase();
        ContentValues learned = new ContentValues();
        // repeat_calc 2 together with a first_repeat_date of now is the state the chooser is
        // expected to read as learned today; choose asserts this through the visible today area.
        learned.put("repeat_calc", 2);
        learned.put("first_repeat_date", System.currentTimeMillis());
        // The bound goes in as a string selection argument, so only rows with _id below WORDS are
        // changed.
        database.update("table_words_progress", learned, "_id < ?", new String[]{Integer.toString(WORDS)});
        // Closes this writable connection before the activities open the same file.
        helper.close();
    }

    /** Opens the chooser and taps one of its buttons; returns the practice it starts, if any. */
    private Intent choose(int buttonId) {
        // Every call builds and shows a new chooser, so getLatestDialog below always returns the
        // one just shown.
        new PracticeChooserDialog(host, "yesterday").show();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.practice_today_area).getVisibility());
        assertEquals(View.GONE, chooser.findViewById(R.id.practice_mastered_area).getVisibility());
        chooser.findViewById(buttonId).performClick();
        // Returns null when the tap started nothing, which is how a locked practice shows here.
        // getNextStartedActivity also consumes the Intent, so each call sees only its own start.
        return shadowOf(host).getNextStartedActivity();
    }

    /**
     * Taps Continue, then runs one second of main-looper time so that the next question or the
     * result dialog is in place before the caller looks.
     */
    private static void next(PracticeActivity practice) {
        practice.findViewById(R.id.continue_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Checks the result dialog's counts, then leaves it through buttonId. */
    private static void assertResult(PracticeActivity practice, int right, int inRow, int mistakes, int buttonId) {
        // After the last next, the result dialog must be the most recent dialog shown.
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("" + right, ((TextView) result.findViewById(R.id.right_answers)).getText().toString());
        assertEquals("" + inRow, ((TextView) result.findViewById(R.id.in_row)).getText().toString());
        assertEquals("" + mistakes, ((TextView) result.findViewById(R.id.mistakes)).getText().toString());
        result.findViewById(buttonId).performClick();
        // Either exit button has to finish the practice activity.
        assertTrue(practice.isFinishing());
    }

    @Test
    public void lockedPracticeOpensTheUnlockDialogUntilAnUnlockOrPurchase() {
        // With no purchase and no unlock the easy button starts nothing, and the dialog it leaves
        // on top is the one offering premium.
        assertNull(choose(R.id.button_easy));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.button_go_premium));
        assertNull(choose(R.id.button_difficult));

        // an hour-old rewarded unlock has run out
        RewardedBonuses.setPracticeWritingUnlock(host, System.currentTimeMillis() - 61 * 60 * 1000);
        // The unlock is dated 61 minutes ago, a minute past the hour, so the difficult button must
        // still start nothing.
        assertNull(choose(R.id.button_difficult));
        // A fresh unlock opens the writing practice, but the easy button stays locked: the
        // rewarded unlock covers only the difficult practice.
        RewardedBonuses.setPracticeWritingUnlock(host, System.currentTimeMillis());
        assertEquals("Writing", choose(R.id.button_difficult).getStringExtra("type"));
        assertNull(choose(R.id.button_easy));

        // A purchase stored under "practice" opens the context practice as well.
        AppData.instance.setPurchase(host, "practice", "test-order");
        assertEquals("Context", choose(R.id.button_easy).getStringExtra("type"));
    }

    @Test
    public void easyPracticeCountsEachPickedChip() {
        AppData.instance.setPurchase(host, "practice", "test-order");
        // The chooser's Intent carries the type extra, so the activity starts with exactly what
        // the button asked for.
        PracticeEasyActivity easy = Robolectric.buildActivity(PracticeEasyActivity.class,
                choose(R.id.button_easy)).setup().get();
        FlowLayout chips = easy.findViewById(R.id.answer_buttons_flow_layout);

        // a hint fades two of the three wrong chips
        easy.findViewById(R.id.tips_area_free).performClick();
        // A chip counts as faded if it is animating or no longer visible. None of the faded chips
        // may match easy.answer, compared ignoring case.
        int faded = 0;
        for (int i = 0; i < chips.getChildCount(); i++) {
            View chip = chips.getChildAt(i);
            if (chip.getAnimation() != null || chip.getVisibility() != View.VISIBLE) {
                faded++;
                assertFalse(((TextView) chip).getText().toString().equalsIgnoreCase(easy.answer));
            }
        }
        // Exactly two, which leaves one wrong chip beside the right one.
        assertEquals(2, faded);

        for (int question = 0; question < WORDS; question++) {
            // Every question offers four chips, and Check stays disabled until one of them is
            // picked.
            assertEquals(4, chips.getChildCount());
            assertFalse(easy.findViewById(R.id.check_button).isEnabled());
            // the first question is answered wrong, the others right
            for (int i = 0; i < chips.getChildCount(); i++) {
                TextView chip = (TextView) chips.getChildAt(i);
                // The condition flips on question 0: the first chip that is not the answer is
                // clicked there, and on every later question the chip that is the answer.
                if (chip.getText().toString().equalsIgnoreCase(easy.answer) != (question == 0)) {
                    chip.performClick();
                    break;
                }
            }
            easy.findViewById(R.id.check_button).performClick();
            assertTrue(easy.findViewById(R.id.continue_button).isEnabled());
            // The right answer is revealed only after the wrong check on question 0.
            assertEquals(question == 0 ? View.VISIBLE : View.GONE, easy.findViewById(R.id.right_answer).getVisibility());
            next(easy);
        }
        // Three questions with the first one wrong give 2 right, a run of 2 from the last two, and
        // 1 mistake.
        assertResult(easy, WORDS - 1, WORDS - 1, 1, R.id.ok_button);
    }

    @Test
    public void difficultPracticeChecksTheTypedWords() {
        // The rewarded unlock alone is enough to open the difficult practice.
        RewardedBonuses.setPracticeWritingUnlock(host, System.currentTimeMillis());
        PracticeDifficultActivity difficult = Robolectric.buildActivity(PracticeDifficultActivity.class,
                choose(R.id.button_difficult)).setup().get();

        // a hint types the next letter
        difficult.findViewById(R.id.tips_area_free).performClick();
        // The hint fills the empty input with the answer's first letter.
        assertEquals(difficult.answer.substring(0, 1), difficult.answerInput.getText().toString());

        // a wrong answer is marked letter by letter, counted, and may be mended
        difficult.answerInput.setText(difficult.answer.substring(0, 1) + "#");
        difficult.findViewById(R.id.check_button).performClick();
        // The "#" typed after that correct letter is the only character marked: one span, starting
        // at index 1.
        ForegroundColorSpan[] marked = difficult.answerInput.getText().getSpans(0, 2, ForegroundColorSpan.class);
        assertEquals(1, marked.length);
        assertEquals(1, difficult.answerInput.getText().getSpanStart(marked[0]));
        // The input stays editable after a wrong check, so the same word can be retried.
        assertTrue(difficult.answerInput.isEnabled());

        for (int question = 0; question < WORDS; question++) {
            // The answer is typed in upper case and must still be accepted, which the disabled
            // input below confirms.
            difficult.answerInput.setText(difficult.answer.toUpperCase());
            difficult.findViewById(R.id.check_button).performClick();
            // A right answer locks the input until next moves on.
            assertFalse(difficult.answerInput.isEnabled());
            next(difficult);
        }
        // All three answers are right and in a row, but the wrong check on the first word still
        // counts as one mistake.
        assertResult(difficult, WORDS, WORDS, 1, R.id.try_again_button);
        // Try again runs the same words anew
        Intent again = shadowOf(difficult).getNextStartedActivity();
        assertEquals(PracticeDifficultActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(WORDS, ((ArrayList<?>) again.getSerializableExtra("practiceList")).size());
    }
}

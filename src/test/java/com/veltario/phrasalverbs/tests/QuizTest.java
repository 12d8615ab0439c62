/*
 * Runs the Tests tab and the quiz through MainActivity and TestActivity on the shipped data, with
 * every wait driven by hand. setUp pauses the Choreographer, so the quiz timer and animations
 * advance only through idle. It also marks four guide bubbles done so that they never stop the
 * clock. openQuiz goes from a card in the tab to a built TestActivity; answer picks a choice by
 * reading the activity's private answer field; value reads the stored result row back through
 * AppData. The loops with Thread.sleep wait for work the app does off the main thread, such as
 * counting statistics and loading words.
 */
package com.veltario.phrasalverbs.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.MainActivity;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.GuideData;
import com.veltario.phrasalverbs.model.ProgressData;
import com.veltario.phrasalverbs.model.RewardedBonuses;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * The Tests tab and the quiz on the shipped data: the list, a passed and a failed run from the
 * list to the result in phrasal_verbs_tests.db.
 */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {

    // shipped tests rows: "turn" (verbs, 4 cards) and "up" (particles, 9 cards)
    private static final int TURN = 9, UP = 23;

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Initialised for every test, before any activity is built.
        FirebaseApp.initializeApp(app);
        // frames, and so the quiz timer, run only as the clock is moved on
        ShadowChoreographer.setPaused(true);
        // the guide bubbles hold the timer back; the tour is another job
        GuideData.load(app);
        // Marked done and saved, so any activity that loads GuideData sees these four bubbles as
        // already shown.
        for (String key : new String[]{"Test_question", "Test_answer", "Test_check", "Test_score"}) {
            GuideData.guides.get(key).setDone(true);
        }
        GuideData.save(app);
    }

    @Test
    public void testsTabListsBothCategoriesWithTheirStatsAndOpenOrLockedTests() throws Exception {
        // Only the turn test gets an open state, so the give test in the same category stays
        // locked.
        RewardedBonuses.setOpenState(app, TURN);
        RecyclerView tests = testsTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        View verbs = category(tests, 0);
        // Both categories show their titles and passed counts over all their tests: 21 verb tests
        // and 15 particle tests, none passed yet.
        assertEquals("Verbs + ...", text(verbs, R.id.test_name));
        assertEquals("0 / 21", text(verbs, R.id.test_passed));
        assertEquals("... + Particles", text(category(tests, 1), R.id.test_name));
        assertEquals("0 / 15", text(category(tests, 1), R.id.test_passed));

        RecyclerView grid = expand(verbs);
        // All 21 verb tests are laid out as cards in the grid at once.
        assertEquals(21, grid.getChildCount());
        View open = testCard(grid, "turn + ...");
        assertEquals("Open", text(open, R.id.button));
        // An open test hides its lock and offers Open; a locked test shows the lock and offers
        // Unlock.
        assertEquals(View.INVISIBLE, open.findViewById(R.id.lock).getVisibility());
        View locked = testCard(grid, "give + ...");
        assertEquals("Unlock", text(locked, R.id.button));
        assertEquals(View.VISIBLE, locked.findViewById(R.id.lock).getVisibility());
    }

    @Test
    public void aPassedRunScoresEveryLevelAndLandsInTheDatabaseAndTheList() throws Exception {
        // The tests purchase opens every test, so the particle test needs no open state.
        AppData.instance.setPurchase(app, "tests", "test-purchase");
        TestActivity quiz = openQuiz(1, "... + up");
        // No time passes between cards, so each right answer on level one adds the full 30: 30,
        // 60, up to 270 after nine cards.
        for (int card = 0; card < 9; card++) {
            answer(quiz, true, 4);
            assertEquals(String.valueOf(30 * (card + 1)), text(quiz, R.id.score));
            quiz.findViewById(R.id.continue_button).performClick();
        }
        quiz.findViewById(R.id.button_continue).performClick(); // next level
        // 700 ms lets the first card of the next level come in.
        idle(700);
        answer(quiz, false, 5); // a mistake costs 10 per level
        // Level two's first card answered wrong: 270 − 2 × 10 = 250.
        assertEquals("250", text(quiz, R.id.score));
        // Each round continues and then answers the next card right, eight in all; the ninth
        // continue ends the level. That gives 250 + 8 × 30 = 490.
        for (int card = 0; card < 9; card++) {
            quiz.findViewById(R.id.continue_button).performClick();
            if (card < 8) answer(quiz, true, 5);
        }
        quiz.findViewById(R.id.button_finish).performClick();
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, result.findViewById(R.id.success_area).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.failed_area).getVisibility());
        // The dialog shows the success area and the same 490 the quiz reached.
        assertEquals("490", ((TextView) result.findViewById(R.id.score)).getText().toString());
        result.findViewById(R.id.ok_button).performClick();
        idle(600);
        ViewGroup screen = quiz.findViewById(R.id.main_layout);
        // The last child of main_layout is the wait overlay added on OK, and its bar must have
        // moved within those 600 ms.
        ProgressBar wait = screen.getChildAt(screen.getChildCount() - 1).findViewById(R.id.progress);
        assertTrue(wait.getProgress() > 0); // the wait overlay's bar moves on the way out
        Intent main = shadowOf(quiz).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The flag tells MainActivity that a test has just been completed.
        assertTrue(main.getBooleanExtra("isLessonOrTestCompleted", false));

        // Two levels of nine cards give 18 questions and 17 right; the longest run is level one's
        // nine.
        assertEquals(490, value("score", UP));
        assertEquals(18, value("questions", UP));
        assertEquals(17, value("right_answers", UP));
        assertEquals(9, value("right_answers_in_row", UP));
        assertEquals(2, value("speed", UP));
        assertTrue(value("first_time", UP) > 0 && value("last_time", UP) >= value("first_time", UP));

        // the statistics the OK restarted count the test as passed, and its card shows its stars
        for (int i = 0; i < 200 && ProgressData.load(app).getStats("particle").get("passed") == 0; i++) {
            Thread.sleep(50);
            idle(0);
        }
        // Built from the returned Intent, so the main screen starts with isLessonOrTestCompleted
        // set.
        RecyclerView tests = testsTab(Robolectric.buildActivity(MainActivity.class, main).setup().get());
        assertEquals("1 / 15", text(category(tests, 1), R.id.test_passed));
        View card = testCard(expand(category(tests, 1)), "... + up");
        // The speed stars match the speed of 2 stored above.
        assertEquals(3f, ((RatingBar) card.findViewById(R.id.score)).getRating(), 0f);
        assertEquals(2f, ((RatingBar) card.findViewById(R.id.speed)).getRating(), 0f);
    }

    @Test
    public void aFailedRunEndsAtTheThirdMistakeAndOffersASecondChanceAndATryAgain() throws Exception {
        // The turn test is opened by its rewarded open state, with no purchase.
        RewardedBonuses.setOpenState(app, TURN);
        TestActivity quiz = openQuiz(0, "turn + ...");

        // a free tip fades two of the three wrong choices
        quiz.findViewById(R.id.tips_area_free).performClick();
        idle(700);
        // After the 700 ms fade, exactly two choices are INVISIBLE.
        assertEquals(2, fadedChoices(quiz));
        // Together with the fade this puts the card 10 s in, so the score lands between 10 and 30
        // rather than the full 30.
        idle(9_300); // half the time gone: half the speed bonus
        answer(quiz, true, 4);
        int score = Integer.parseInt(text(quiz, R.id.score));
        assertTrue(String.valueOf(score), score > 10 && score < 30);
        quiz.findViewById(R.id.continue_button).performClick();
        answer(quiz, false, 4);
        // After a wrong check, Continue is enabled and Check is disabled.
        assertTrue(quiz.continueButton.isEnabled());
        assertFalse(quiz.checkButton.isEnabled());
        quiz.findViewById(R.id.continue_button).performClick();
        answer(quiz, false, 4);
        quiz.findViewById(R.id.continue_button).performClick();
        // 21 s is more than the whole time for a card, so the card ends unanswered.
        idle(21_000); // the third mistake: the time runs out

        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, result.findViewById(R.id.success_area).getVisibility());
        assertEquals(View.VISIBLE, result.findViewById(R.id.failed_area).getVisibility());
        assertEquals("Test failed", ((TextView) result.findViewById(R.id.completed)).getText().toString());
        // The stored score is the live score less 30: three mistakes at 10 each on level one.
        assertEquals(score - 30, value("score", TURN));
        // One right answer out of the turn test's four cards.
        assertEquals(1, value("right_answers", TURN));
        assertEquals(4, value("questions", TURN));
        assertEquals(1, value("speed", TURN));

        // the rewarded ad loaded at the second mistake buys one mistake back
        View secondChance = result.findViewById(R.id.second_chance_button);
        // The second chance takes mistakes from 3 back to 2 and re-enables Continue, so the run
        // can go on.
        assertEquals(View.VISIBLE, secondChance.getVisibility());
        secondChance.performClick();
        idle(0);
        assertEquals(2, quiz.mistakes);
        assertTrue(quiz.continueButton.isEnabled());
        quiz.findViewById(R.id.continue_button).performClick(); // the level is over
        quiz.findViewById(R.id.button_finish).performClick();
        // Try again must start TestActivity again with the same test, which is checked through its
        // id.
        ShadowDialog.getLatestDialog().findViewById(R.id.try_again_button).performClick();
        idle(0);
        Intent again = shadowOf(quiz).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(TURN, ((TestData) again.getSerializableExtra("test")).getId());
    }

    /** Opens a test from its card in the Tests tab, as a user does, and starts the quiz it opens. */
    private TestActivity openQuiz(int category, String title) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View card = testCard(expand(category(testsTab(main), category)), title);
        // Drains the Intents the main screen started on its own, so the next one read is the one
        // the card's button starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // whatever the main screen started itself
        }
        card.findViewById(R.id.button).performClick();
        Intent quiz = null;
        // Up to 100 rounds of a 20 ms sleep plus one second of looper time, for the word-loading
        // thread to finish and the quiz to start.
        for (int i = 0; i < 100 && quiz == null; i++) {
            Thread.sleep(20); // the words load on a thread of their own
            idle(1000);
            quiz = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(quiz);
        assertEquals(TestActivity.class.getName(), quiz.getComponent().getClassName());
        return Robolectric.buildActivity(TestActivity.class, quiz).setup().get();
    }

    /** Picks the right choice or a wrong one and checks it; the right one is offered once. */
    private void answer(TestActivity quiz, boolean right, int choiceCount) throws Exception {
        // answer is private, so it is read by reflection.
        Field field = TestActivity.class.getDeclaredField("answer");
        field.setAccessible(true);
        String answer = (String) field.get(quiz);
        ViewGroup choices = quiz.findViewById(R.id.answer_buttons_flow_layout);
        assertEquals(choiceCount, choices.getChildCount());
        TextView pick = null;
        int rightOnes = 0;
        for (int i = 0; i < choices.getChildCount(); i++) {
            TextView choice = (TextView) choices.getChildAt(i);
            boolean isRight = choice.getText().toString().equalsIgnoreCase(answer);
            rightOnes += isRight ? 1 : 0;
            // Only visible choices can be picked, so a choice faded by a tip is never clicked;
            // when several match, the last one wins.
            if (isRight == right && choice.getVisibility() == View.VISIBLE) {
                pick = choice;
            }
        }
        // Exactly one choice may equal the answer, ignoring case; on failure the message shows the
        // answer.
        assertEquals(answer, 1, rightOnes);
        pick.performClick();
        quiz.findViewById(R.id.check_button).performClick();
    }

    private static int fadedChoices(TestActivity quiz) {
        ViewGroup choices = quiz.findViewById(R.id.answer_buttons_flow_layout);
        int faded = 0;
        for (int i = 0; i < choices.getChildCount(); i++) {
            // Only INVISIBLE choices count here, so a choice still fading does not.
            faded += choices.getChildAt(i).getVisibility() == View.INVISIBLE ? 1 : 0;
        }
        return faded;
    }

    /** The Tests tab of the main screen, shown once the statistics it reads are counted. */
    private static RecyclerView testsTab(MainActivity main) throws InterruptedException {
        // Tab 1 is the Tests tab. The wait then gives the statistics loader up to 10 s to set a
        // verb total.
        main.selectTab(1);
        idle(100);
        for (int i = 0; i < 200 && ProgressData.load(main).getStats("verb").get("total") == 0; i++) {
            Thread.sleep(50);
            idle(0);
        }
        main.findViewById(R.id.progressbar_loading).performClick();
        idle(100);
        return main.findViewById(R.id.rv_tests);
    }

    private static View category(RecyclerView tests, int position) {
        // Returns null for a position that is not laid out, so only categories on screen can be
        // reached.
        return tests.getLayoutManager().findViewByPosition(position);
    }

    private static RecyclerView expand(View category) {
        category.findViewById(R.id.drop_down_button).performClick();
        idle(2100); // the list fills after 2000 ms when a native ad comes with it
        return category.findViewById(R.id.rv_test_list);
    }

    private static View testCard(RecyclerView grid, String title) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            // The title must match test_word exactly, and only cards already laid out in the grid
            // are searched.
            if (text(grid.getChildAt(i), R.id.test_word).equals(title)) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no card " + title);
    }

    private long value(String column, int testId) {
        return AppData.instance.readTestValue(app, column, testId);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(TestActivity quiz, int id) {
        return ((TextView) quiz.findViewById(id)).getText().toString();
    }

    /** Moves the clock on frame by frame: the animations keep its time. */
    private static void idle(long ms) {
        // First runs whatever is due, then steps by the Choreographer's frame delay until ms is
        // reached. idle(0) only drains. For example, with a 16 ms frame, idle(100) takes 7 steps
        // and moves the clock 112 ms.
        ShadowLooper.idleMainLooper();
        long frame = ShadowChoreographer.getFrameDelay().toMillis();
        for (long time = 0; time < ms; time += frame) {
            ShadowLooper.idleMainLooper(frame, TimeUnit.MILLISECONDS);
        }
    }
}

/*
 * Checks the Learn tab of MainActivity against progress figures saved before the activity starts.
 * It covers the counts, the goal ring, the star rating and its toast, and the daily goal dialog
 * whose choices are stored in AppData. quietDay fixes the goal at 5 x 2 before every test.
 * AsyncTasks are queued in a paused executor until @After runs them, so no loader result can
 * replace the figures while a test reads them.
 */
package com.veltario.phrasalverbs;

import static com.veltario.phrasalverbs.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.ProgressData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LearnFragmentTest {

    /**
     * Robolectric's application, used for every ProgressData and AppData save and load here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // the statistics task would overwrite the figures set here, so tasks wait until the test ends
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() {
        // Must come before any activity is built, so every AsyncTask it starts is queued in
        // background.
        ShadowPausedAsyncTask.overrideExecutor(background);
        MainActivityTest.quietDay(app);
    }

    @After
    public void finishBackgroundTasks() {
        // Draining the queue, then idling so the results post back, leaves no loader task
        // unfinished for the next test.
        background.runAll();
        idle(0);
    }

    private MainActivity startMain() {
        // setup creates, starts and resumes the activity; one second of looper time then lets
        // posted and delayed UI work run.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void learnTabShowsTheCountsTheGoalAndTheStarsOfTheLastFiveDays() {
        ProgressData.instance.setWordCount(120);
        ProgressData.instance.setLearnedCount(30);
        ProgressData.instance.setMasteredCount(12);
        // goal 5 x 2 = 10; a star for each of the last five days above lesson index 5
        ProgressData.instance.setDailyLearned(new int[]{6, 11, 5, 0, 9, 20, 20});
        // Saved before the activity starts, so the tab reads these values on creation.
        ProgressData.save(app);
        MainActivity main = startMain();

        assertEquals("120", text(main, R.id.total_count));
        assertEquals("30", text(main, R.id.learned_count));
        assertEquals("12", text(main, R.id.mastered_count));
        ArcProgress ring = main.findViewById(R.id.arc_progress);
        // The ring shows the goal, lesson index times unit index: 5 x 2 = 10. The next test
        // changes it to 5 x 3 = 15.
        assertEquals(10, ring.getProgress());
        assertEquals(30, ring.getMax());
        RatingBar stars = main.findViewById(R.id.ratingBar);
        assertEquals(3f, stars.getRating(), 0f);
        // touching the stars explains them in a toast placed over them
        stars.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(main.getString(R.string.rating_bar_suggest), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Today's entry, 6, is below the goal of 10, so the button still offers a new lesson;
        // compare the next test.
        assertEquals("Start new lesson", text(main, R.id.start_new_lesson_button));
    }

    @Test
    public void goalMetTurnsTheStartButtonIntoTheDailyGoalDialogWhoseOptionsStoreThePace() {
        // Index 0 is today; 10 equals the 5 x 2 goal, so the goal counts as met and the button
        // changes its label.
        ProgressData.instance.setDailyLearned(new int[]{10, 0, 0, 0, 0, 0, 0});
        ProgressData.save(app);
        MainActivity main = startMain();
        Button start = main.findViewById(R.id.start_new_lesson_button);
        assertEquals("Boost learning speed", start.getText().toString());

        start.performClick();
        Dialog goal = ShadowDialog.getLatestDialog();
        assertEquals("15 words a day", ((TextView) goal.findViewById(R.id.per_day_2)).getText().toString());
        // Option 2 is 15 a day, and its monthly figure is 15 x 30 = 450.
        assertEquals("450 words a month", ((TextView) goal.findViewById(R.id.per_month_2)).getText().toString());
        // The first option is ticked while the goal is the 10 set by quietDay.
        assertTrue(((android.widget.CheckBox) goal.findViewById(R.id.checkbox_1)).isChecked());
        // Picking option 2 stores lesson index 5 and unit index 3. The ring updates to 15 without
        // a restart, the dialog closes, and the button returns to its lesson label.
        goal.findViewById(R.id.learing_speed_layout_2).performClick();

        // Reloading from storage proves the choice was saved, not only changed in memory.
        AppData.load(app);
        assertEquals(5, AppData.instance.getLessonIndex());
        assertEquals(3, AppData.instance.getUnitIndex());
        assertEquals(15, ((ArcProgress) main.findViewById(R.id.arc_progress)).getProgress());
        assertFalse(goal.isShowing());
        assertEquals("Start new lesson", start.getText().toString());
    }

    @Test
    public void lockedGoalOptionsOpenThePremiumScreen() {
        MainActivity main = startMain();
        // A ring click opens the same goal dialog even when today's goal is not met.
        main.findViewById(R.id.arc_progress).performClick();
        Dialog goal = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, goal.findViewById(R.id.checkbox_4).getVisibility());
        // Option 4 has no checkbox; clicking it starts PremiumActivity with isRestore false
        // instead of changing the pace.
        goal.findViewById(R.id.learing_speed_layout_4).performClick();

        Intent premium = shadowOf(app).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        assertFalse(premium.getBooleanExtra("isRestore", true));
        AppData.load(app);
        // The product is still 5 x 2 = 10, so the locked option left the pace unchanged, whichever
        // index holds which factor.
        assertEquals(10, AppData.instance.getLessonIndex() * AppData.instance.getUnitIndex());
    }
}

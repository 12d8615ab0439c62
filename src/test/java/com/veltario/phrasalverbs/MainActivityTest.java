/*
 * Drives MainActivity from launch. The tests cover splash to a three-tab main screen, a first run
 * through the intro to the first lesson, lesson routing behind a wait overlay, the dialog shown
 * when no lesson is due, a learned count refreshed by a new intent, and the exit dialog after a
 * no-ads purchase. The static helpers idle, withText and quietDay are shared with the other test
 * classes. AsyncTasks wait in a paused executor, run only where a test asks and always after each
 * test, because the loaders are shared singletons.
 */
package com.veltario.phrasalverbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.lessons.Lesson0Activity;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.ProgressData;
import com.veltario.phrasalverbs.model2.Word;
import com.veltario.phrasalverbs.tasks.ProgressLoader;
import com.veltario.phrasalverbs.tasks.StatisticsLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    // AsyncTasks wait here until a test runs them
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void holdBackgroundTasks() {
        // Runs before each test builds an activity, so every task it starts is queued here.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void finishBackgroundTasks() {
        // the loaders are singletons that start no new task while one is unfinished
        background.runAll();
        // Runs on the main thread whatever the finished tasks posted.
        idle(0);
    }

    /**
     * Advances the paused main looper's clock by millis and runs everything due by then; 0 runs
     * only work already due.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A depth-first search matching buttons too, since they are TextViews. contentEquals compares
     * characters only, so styled text with the same letters matches. It returns null when nothing
     * matches, and also for a null view.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** No verbs to test or practise, goal 5 x 2, and the intro seen. */
    static void quietDay(Application app) {
        AppData.instance.setTestVerbs(new ArrayList<Word>());
        AppData.instance.setPracticeVerbs(new ArrayList<Word>());
        // Lesson index 5 and unit index 2 give the daily goal 5 x 2 = 10 that the Learn tab tests
        // rely on.
        AppData.instance.setLessonIndex(5);
        AppData.instance.setUnitIndex(2);
        AppData.instance.setIntroShown(app, true);
    }

    private MainActivity startMain() {
        // Called before the activity is built, so it reads these values on creation.
        quietDay(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        return main;
    }

    @Test
    public void launcherOpensTheMainScreenWithItsThreeTabs() {
        AppData.instance.setIntroShown(app, true);
        AppData.save(app);
        // The real launcher intent resolved from the manifest; the assertion below shows it
        // targets SplashActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Read before MainActivity is built, so this is the intent the splash started before
        // finishing itself.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // MainActivity is built from the splash's own intent, so it sees the same extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle(0);
        ViewPager pager = main.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Learn", pager.getAdapter().getPageTitle(0));
        assertEquals("Tests", pager.getAdapter().getPageTitle(1));
        assertEquals("Vocabulary", pager.getAdapter().getPageTitle(2));
        assertTrue(main.findViewById(R.id.start_new_lesson_button).isShown());
        // The intro is marked shown and saved, so the main screen starts nothing else, such as the
        // intro.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void firstRunGoesThroughTheIntroToTheFirstLesson() {
        AppData.instance.setIntroShown(app, false);
        AppData.instance.setLearnedVerbs(new ArrayList<Word>());
        // a loader task an earlier test left unfinished would keep this run from loading words
        StatisticsLoader.getInstance(app, null).cancelTask();
        ProgressLoader.getInstance(app, null).cancelTask();
        // With the intro unseen, MainActivity at once starts IntroActivity with isFirst set to
        // true.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent intro = shadowOf(app).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        assertTrue(intro.getBooleanExtra("isFirst", false));

        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        // Runs the queued loader tasks and their posted results before skip is pressed.
        background.runAll();
        idle(0);
        // On a first run, SKIP opens Lesson0Activity rather than the main screen, finishes the
        // intro and records it as shown.
        withText(introActivity.getWindow().getDecorView(), "SKIP").performClick();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Lesson0Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(introActivity.isFinishing());
        // Reloaded from storage, so the flag is checked as saved.
        AppData.load(app);
        assertTrue(AppData.instance.isIntroShown(app));
    }

    @Test
    public void startOpensTheLessonTheRouterPicks() {
        // today's goal not reached: a new-words lesson
        ProgressData.instance.getDailyLearned()[0] = 0;
        // Saved before the activity starts, so the router sees today's count of 0.
        ProgressData.save(app);
        MainActivity main = startMain();
        ViewGroup drawer = main.findViewById(R.id.drawer_layout);
        // Counted before the click, so the overlay shows up as exactly one extra child.
        int screens = drawer.getChildCount();
        main.findViewById(R.id.start_new_lesson_button).performClick();
        assertEquals(screens + 1, drawer.getChildCount()); // the wait overlay
        // After 200 ms the overlay is removed again and the lesson has been started.
        idle(200);
        assertEquals(screens, drawer.getChildCount());

        Intent lesson = shadowOf(app).getNextStartedActivity();
        assertEquals(Lesson0Activity.class.getName(), lesson.getComponent().getClassName());
        assertEquals(3, lesson.getIntExtra("totalLessonsParts", 0));
    }

    @Test
    public void withNoLessonToStartTheOopsDialogLeadsToTheVocabularyTab() {
        // today's goal reached
        ProgressData.instance.getDailyLearned()[0] = 100;
        ProgressData.save(app);
        MainActivity main = startMain();
        // Calls the router directly: with today's goal met, the start button would open the goal
        // dialog instead.
        main.showLoadingThenLesson();
        idle(200);

        assertNull(shadowOf(app).getNextStartedActivity());
        Dialog oops = ShadowDialog.getLatestDialog();
        assertTrue(oops.isShowing());
        // The dialog's button switches the pager to page 2, the Vocabulary tab, whose list must
        // then be on screen.
        oops.findViewById(R.id.go_settings_button).performClick();
        idle(0);
        assertEquals(2, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        assertTrue(main.findViewById(R.id.rv_select_voc).isShown());
    }

    @Test
    public void aFinishedLessonShowsInTheLearnedCountWithoutARestart() {
        quietDay(app);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the loaders, then gives them three seconds of looper time, so the learned count is
        // final before it is read.
        background.runAll();
        idle(3000);
        TextView learned = controller.get().findViewById(R.id.learned_count);
        int before = Integer.parseInt(learned.getText().toString());

        // a lesson learns a word, then comes back to the main screen (singleTask)
        controller.pause().stop();
        // Loads word 0 from the bundled databases, and the next line writes a repeat count of 1
        // for it.
        Word word = Word.loadFromDatabases(app, "phrasal_verbs_words.db", 1, "table_words",
                "phrasal_verbs_words_progress.db", 1, "table_words_progress", 0);
        word.setRepeatCalc(app, word.getId(), 1);
        // Delivered while stopped, like a singleTask return. The isLessonOrTestCompleted extra
        // must make the screen reload its counts on resume.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("isLessonOrTestCompleted", true));
        controller.restart().start().resume();
        // The same TextView is read again, so the count must change in place, without the activity
        // being rebuilt.
        background.runAll();
        idle(3000);
        assertEquals(String.valueOf(before + 1), learned.getText().toString());
    }

    @Test
    public void afterANoAdsPurchaseTheFirstBackShowsTheExitDialogWithoutAnAd() {
        quietDay(app);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        // The purchase is stored while the screen is stopped, so only resuming can make it notice
        // the change.
        controller.pause().stop();
        AppData.instance.setPurchase(app, "no_ads", "GPA.1111-2222");
        controller.restart().start().resume();

        // The first back press opens the exit dialog; with no_ads bought, its ad placeholder must
        // stay empty.
        controller.get().onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.findViewById(R.id.button_layout).isShown());
        assertEquals(0, ((FrameLayout) exit.findViewById(R.id.fl_adplaceholder)).getChildCount());
    }
}

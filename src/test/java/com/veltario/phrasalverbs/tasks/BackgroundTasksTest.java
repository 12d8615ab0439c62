/*
 * Runs the statistics, purchase re-check and content-patch loaders against the shipped database
 * files and checks what they write back. setUp makes every AsyncTask body run at once on the
 * calling thread, so idle only has to drain the main looper for the results to land. The
 * statistics test seeds progress and test rows, restarts StatisticsLoader and reloads both models
 * from their files. It sets the shared instances to null to do this, and the After method puts
 * them back. The other two tests give WordsLoader a list of orders and DbUpdater a patch string,
 * then check the stored state and the last toast.
 */
package com.veltario.phrasalverbs.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.veltario.phrasalverbs.examples.AssetDatabaseHelper;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.EventsData;
import com.veltario.phrasalverbs.model.ProgressData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The background calls: statistics and milestones, the purchase re-check and the content patch.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTasksTest {

    /**
     * Captured when the test object is built, so the After method can restore the shared instances
     * after a test sets them to null.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ProgressData progressData = ProgressData.instance;
    private final EventsData eventsData = EventsData.instance;
    /**
     * One toast is handed to every loader; what they show is read back through ShadowToast.
     */
    private final Toast toast = Toast.makeText(context, "", Toast.LENGTH_LONG);

    @Before
    public void setUp() {
        // each task's work runs at once on the calling thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void restoreTheSharedInstances() {
        // Without this, a later test in the same run would find null shared instances.
        ProgressData.instance = progressData;
        EventsData.instance = eventsData;
    }

    private static void idle() {
        // Drains the main looper and moves its clock one second, so whatever the tasks posted back
        // to the main thread runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Takes column and value pairs, for example ("score", 10, "questions", 12). Every value is
     * stored in its string form, and an odd count throws at i + 1.
     */
    private static void update(SQLiteDatabase db, String table, int id, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], "" + columnsAndValues[i + 1]);
        }
        db.update(table, values, "_id = ?", new String[]{"" + id});
    }

    @Test
    public void statisticsCountTheShippedDataAndKeepEveryMilestoneFlag() {
        // a fresh install's groups and flags, on copies read from the files
        ProgressData.save(context);
        ProgressData.load(context).setBasicWordGroups(new ArrayList<>());
        ProgressData.save(context);
        EventsData.save(context);
        // Every milestone flag of all three kinds is set false and saved, so any flag that is true
        // afterwards was set by the loader.
        EventsData events = EventsData.load(context);
        for (HashMap<Integer, Boolean> flags : Arrays.asList(events.getLearnedMilestones(), events.getMasteredMilestones(),
                events.getTestMilestones())) {
            flags.replaceAll((milestone, reached) -> false);
        }
        EventsData.save(context);
        long now = Calendar.getInstance().getTimeInMillis();
        AssetDatabaseHelper progress = new AssetDatabaseHelper(context, "phrasal_verbs_words_progress.db", 1);
        // Ten rows with repeat_calc 3 and today's date are expected to count as 10 learned, all of
        // them today.
        for (int id = 0; id < 10; id++) {
            update(progress.getWritableDatabase(), "table_words_progress", id, "repeat_calc", 3, "first_repeat_date", now);
        }
        // Row 15, with repeat_calc 11 and mastered today, gives the single mastered word.
        update(progress.getWritableDatabase(), "table_words_progress", 15, "repeat_calc", 11, "mastered_date", now);
        progress.close();
        AssetDatabaseHelper tests = new AssetDatabaseHelper(context, "phrasal_verbs_tests.db", 1);
        // Five tests scoring 10 each: the verb stats are expected to show 5 passed and 5 × 10 = 50
        // score.
        for (int id = 0; id < 5; id++) {
            update(tests.getWritableDatabase(), "tests", id, "score", 10, "questions", 12, "right_answers", 8);
        }
        tests.close();

        // as after a test: the running task is cancelled and a new one started
        StatisticsLoader.getInstance(context, toast).cancelTask();
        StatisticsLoader.getInstance(context, toast);
        idle();

        // read back from the files, as a new process does
        ProgressData.instance = null;
        EventsData.instance = null;
        ProgressData data = ProgressData.load(context);
        // The seeded rows show up here: the ten learned rows in the first list and the one
        // mastered row in the second.
        assertEquals(Arrays.asList(Arrays.asList(15, 10, 0), Arrays.asList(15, 0, 1), Arrays.asList(17, 0, 0)),
                data.getLevelProgress());
        assertEquals(10, data.getLearnedCount());
        // Index 0 carries today's counts: the ten learned rows and the one mastered row, all dated
        // now.
        assertEquals(10, data.getDailyLearned()[0]);
        assertEquals(1, data.getDailyMastered()[0]);
        assertEquals(5, (int) data.getStats("verb").get("passed"));
        assertEquals(50, (int) data.getStats("verb").get("score"));
        assertEquals(15, (int) data.getStats("particle").get("total"));
        // come back | get on, get up, give up, go back, go out | look after, look for | pick up, put on | ...
        List<List<Integer>> basicGroups = Arrays.asList(Arrays.asList(0), Arrays.asList(1, 2, 3, 4, 5),
                Arrays.asList(6, 7), Arrays.asList(8, 9), Arrays.asList(10), Arrays.asList(11, 12, 13),
                Arrays.asList(14));
        // The group list was empty on file before the run, so these seven groups over ids 0 to 14
        // were rebuilt by the loader.
        assertEquals(basicGroups, data.getBasicWordGroups());
        // every milestone reached is flagged, the tests one too
        EventsData saved = EventsData.load(context);
        // Ten learned reaches milestone 10 but not 30; one mastered word stays below 10; five
        // passed tests reach 5 but not 10.
        assertTrue(saved.getLearnedMilestones().get(10));
        assertFalse(saved.getLearnedMilestones().get(30));
        assertFalse(saved.getMasteredMilestones().get(10));
        assertTrue(saved.getTestMilestones().get(5));
        assertFalse(saved.getTestMilestones().get(10));
    }

    @Test
    public void theRecheckResetsTheListedPurchasesAndSaysWhich() {
        AppData.instance.setPurchase(context, "premium", "order-1");
        AppData.instance.setPurchase(context, "no_ads", "order-2");
        AppData.instance.setPurchase(context, "practice", "order-3");

        // The second argument names orders, separated by commas. Only the purchases holding
        // order-1 and order-3 are expected to be reset, so order-2 keeps no_ads.
        WordsLoader.getInstance(context, "order-1,order-3", toast);
        idle();

        assertFalse(AppData.instance.hasPremiumPurchase(context));
        assertFalse(AppData.instance.hasPracticePurchase(context));
        assertTrue(AppData.instance.hasNoAdsPurchase(context));
        // The toast names each reset product in upper case on a line of its own and leaves out the
        // one that was kept.
        String message = ShadowToast.getTextOfLatestToast();
        assertTrue(message, message.contains("There is something with your PREMIUM in-app-purchase\n"));
        assertTrue(message, message.contains("There is something with your PRACTICE in-app-purchase\n"));
        assertFalse(message, message.contains("NO_ADS"));
    }

    @Test
    public void aPatchRewritesTheNamedColumnsAndSaysSo() {
        // The patch holds rows split by ';'. Each row is a number and then column:value pairs
        // split by '~'. meaning_0 keeps its own inner colon, so only the first ':' separates a
        // name from its value.
        DbUpdater.getInstance(context, "12~word:switch off~meaning_0:to stop: a machine or a light;"
                + "11~example_00:TAKE OFF your coat.", toast);
        idle();

        AssetDatabaseHelper words = new AssetDatabaseHelper(context, "phrasal_verbs_words.db", 1);
        Cursor cursor = words.getReadableDatabase().query("table_words", null, null, null, null, null, null);
        // Read in stored order, so position 12 and position 11 are the rows the patch numbered.
        cursor.moveToPosition(12);
        assertEquals("switch off", cursor.getString(cursor.getColumnIndex("word")));
        assertEquals("to stop: a machine or a light", cursor.getString(cursor.getColumnIndex("meaning_0")));
        cursor.moveToPosition(11);
        assertEquals("TAKE OFF your coat.", cursor.getString(cursor.getColumnIndex("example_00")));
        // Row 11 keeps its word: only the columns the patch names change.
        assertEquals("take off", cursor.getString(cursor.getColumnIndex("word")));
        cursor.close();
        words.close();
        // The loader reports success through the toast it was given.
        assertEquals("DataBase has been successfully updated", ShadowToast.getTextOfLatestToast());
    }
}

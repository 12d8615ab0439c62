/*
 * Runs a premium user's progress through FirestoreSync: a push stores word progress, test values
 * and the lesson index, a reset clears the local word progress, and a pull merges the stored copy
 * back. Outcomes are read from the local database, AppData and the latest toast after the main
 * looper is idled. The steps must run in this order, since the reset's push and the second pull
 * are refused for coming too soon after the push and the first pull. setUp makes DbSyncTask's work
 * run on the calling thread and swaps in an AppData read from file, and the After method puts back
 * the AppData and UserIdData instances held when the test object was built.
 */
package com.veltario.phrasalverbs.cloudsync;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.dialogs.ResetProgressDialog;
import com.veltario.phrasalverbs.examples.AssetDatabaseHelper;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.UserIdData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * A premium user's progress, open tests and settings go to the cloud document and come back.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    /**
     * Captured when the test object is created, before setUp replaces the instance, so the After
     * method can put the original back.
     */
    private final AppData appData = AppData.instance;
    private final UserIdData userIdData = UserIdData.instance;
    private Activity activity;

    @Before
    public void setUp() {
        // DbSyncTask's work runs at once on the calling thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.setupActivity(Activity.class);
        // work on a copy read from the file, so the shared instance stays as it was
        AppData.save(activity);
        AppData.load(activity);
    }

    @After
    public void restoreTheSharedInstances() {
        AppData.instance = appData;
        UserIdData.instance = userIdData;
    }

    /**
     * Reads repeat_calc from one word's progress row; the row must exist.
     */
    private long repeatCalc(int id) {
        AssetDatabaseHelper helper = new AssetDatabaseHelper(activity, "phrasal_verbs_words_progress.db", 1);
        Cursor cursor = helper.getReadableDatabase().query("table_words_progress", new String[]{"repeat_calc"},
                "_id = ?", new String[]{"" + id}, null, null, null);
        cursor.moveToFirst();
        long value = cursor.getLong(0);
        cursor.close();
        helper.close();
        return value;
    }

    private static void idle() {
        // One second of main-looper time lets the posted callbacks and their toasts run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void aPushedDocumentOutlivesAResetAndAPullMergesItBack() {
        long now = Calendar.getInstance().getTimeInMillis();
        // nothing signs in: the purchase and the id are this test's own
        AppData.instance.setPurchase(activity, "premium", "order-1");
        // Saved to file as well, since the reset below finds the id only there.
        UserIdData.instance = new UserIdData("42", 0, 0);
        UserIdData.save(activity);
        ContentValues word = new ContentValues();
        word.put("repeat_calc", 4);
        word.put("first_repeat_date", now);
        AssetDatabaseHelper helper = new AssetDatabaseHelper(activity, "phrasal_verbs_words_progress.db", 1);
        // Word 3 gets progress that the push must carry and the pull must restore.
        helper.getWritableDatabase().update("table_words_progress", word, "_id = ?", new String[]{"3"});
        helper.close();
        // Test 2 open with score 40, and lesson 10, are the values in the pushed document.
        AppData.instance.saveTestValue(activity, "is_open", 2, 1);
        AppData.instance.saveTestValue(activity, "score", 2, 40);
        AppData.instance.setLessonIndex(10);
        AppData.save(activity);

        // as after a lesson
        FirestoreSync.getInstance(activity).pushProgress(activity);
        idle();
        assertEquals("Progress data successfully written!", ShadowToast.getTextOfLatestToast());

        // a reset in a new process: only the file knows the id, and its push waits out the 20 minutes
        UserIdData.instance = new UserIdData("", 0, 0);
        new ResetProgressDialog(activity).show();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_reset).performClick();
        idle();
        // The reset zeroes word 3 locally, and its own push is refused because the first push was
        // moments ago.
        assertEquals(0, repeatCalc(3));
        assertEquals("Please try to sync your progress a bit later", ShadowToast.getTextOfLatestToast());
        // Test 2 is closed locally after the reset; the pull reopens it from the cloud.
        AppData.instance.saveTestValue(activity, "is_open", 2, 0);
        // a newer local result than the cloud's
        AppData.instance.saveTestValue(activity, "score", 2, 90);
        AppData.instance.saveTestValue(activity, "last_time", 2, now);
        // Lesson 5 locally, which the pull replaces with the cloud's 10.
        AppData.instance.setLessonIndex(5);
        AppData.save(activity);

        FirestoreSync.getInstance(activity).pullProgress(activity);
        idle();
        // The cloud's repeat count of 4 returns, test 2 is open again and lesson 10 is back, while
        // score 90 stays because its last_time is newer than the pushed result.
        assertEquals(4, repeatCalc(3));
        assertEquals(1, AppData.instance.readTestValue(activity, "is_open", 2));
        assertEquals(90, AppData.instance.readTestValue(activity, "score", 2));
        // AppData.load reads the file, so this also shows that the pull saved what it merged.
        assertEquals(10, AppData.load(activity).getLessonIndex());
        assertEquals("Synchronization has been done successfully!", ShadowToast.getTextOfLatestToast());

        // the next pull waits 30 minutes
        FirestoreSync.getInstance(activity).pullProgress(activity);
        idle();
        assertEquals("Please try to sync your progress a bit later", ShadowToast.getTextOfLatestToast());
    }
}

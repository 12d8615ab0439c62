/*
 * Covers the persistent stores the app reads: purchase keys and rewarded unlock times, per-test
 * values keyed by name and test number, the AppData and UserIdData objects written by save and
 * read back by load, and the word and test databases copied from assets. All of it runs against
 * the Robolectric application context, so each test starts from empty storage but shares the
 * static AppData.instance, which restoreTheSharedInstance puts back after each test.
 */
package com.veltario.phrasalverbs.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veltario.phrasalverbs.course.Language;
import com.veltario.phrasalverbs.examples.AssetDatabaseHelper;
import com.veltario.phrasalverbs.model2.Word;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.HashSet;

/**
 * The stores every job reads: purchases, rewarded unlocks, test results, the saved AppData and
 * the shipped databases.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ModelDataTest {

    /**
     * Milliseconds in one hour, the length of a practice unlock and the unit for the three-day
     * launch time below.
     */
    private static final long HOUR = 60 * 60 * 1000;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every purchase key that hasPurchase is asked about, so the test can check that setting one
     * key never makes another look paid.
     */
    private final String[] keys = {"tests_verb", "tests_particle", "tests", "hint", "no_ads", "intermediate",
            "advanced", "premium", "pronunciation", "practice", "practice_context", "practice_writing"};

    @After
    public void restoreTheSharedInstance() {
        // Each line undoes one value that a test in this class changes on the shared instance:
        // bookmarks, course, the day-1 hour-7 slot, the advanced level choice and the first launch
        // time.
        AppData.instance.setBookmarks(new HashSet<>());
        AppData.instance.setCourse(null);
        AppData.instance.getSchedule().get(1).set(7, false);
        AppData.instance.setLanguageLevelChoice(context, "advanced", false);
        AppData.instance.setFirstLaunchTime(context, 0);
    }

    @Test
    public void purchasesStartUnpaidAndOnlyTheKeySetIsSeen() {
        // Fresh storage holds no purchase under any key.
        for (String key : keys) {
            assertFalse(key, AppData.instance.hasPurchase(context, key));
        }
        AppData.instance.setPurchase(context, "no_ads", "order-1");
        AppData.instance.setPurchase(context, "practice_writing", "order-2");
        for (String key : keys) {
            // Only the two keys set report a purchase; every other key stays unpaid, so no two
            // keys share a stored value.
            assertEquals(key, key.equals("no_ads") || key.equals("practice_writing"),
                    AppData.instance.hasPurchase(context, key));
        }
        assertTrue(AppData.instance.hasNoAdsPurchase(context));
        // A no-ads purchase by itself is not premium.
        assertFalse(AppData.instance.isPremium(context));
        // the re-check blanks a purchase with "", and "empty" owns nothing either
        AppData.instance.setPurchase(context, "no_ads", "");
        AppData.instance.setPurchase(context, "practice_writing", "empty");
        assertFalse(AppData.instance.hasNoAdsPurchase(context));
        assertFalse(AppData.instance.hasPracticeWritingPurchase(context));
    }

    @Test
    public void aLevelUnlockHoldsForItsDayAndAPracticeUnlockForOneHour() {
        // Yesterday at 23:59 is always before the start of today, yet can be only hours ago: at
        // 10:00 it is about ten hours earlier but still must not count, so an unlock lasts for its
        // calendar day and not for 24 hours.
        long now = Calendar.getInstance().getTimeInMillis();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 23);
        yesterday.set(Calendar.MINUTE, 59);
        assertFalse(RewardedBonuses.isUnlockedToday(context, "intermediate"));
        RewardedBonuses.setUnlockTime(context, "intermediate", now);
        RewardedBonuses.setUnlockTime(context, "advanced", yesterday.getTimeInMillis());
        assertTrue(RewardedBonuses.isUnlockedToday(context, "intermediate"));
        assertFalse(RewardedBonuses.isUnlockedToday(context, "advanced"));

        assertFalse(RewardedBonuses.isPracticeContextUnlocked(context));
        // Unlocked 59 minutes ago still counts and 61 minutes ago has run out, which pins the
        // practice unlock to one hour.
        RewardedBonuses.setPracticeContextUnlock(context, now - HOUR + 60000);
        RewardedBonuses.setPracticeWritingUnlock(context, now - HOUR - 60000);
        assertTrue(RewardedBonuses.isPracticeContextUnlocked(context));
        assertFalse(RewardedBonuses.isPracticeWritingUnlocked(context));

        // The generic setter writes the same stored values that the pronunciation and hint-skipped
        // getters read, including a small count such as 5.
        RewardedBonuses.setUnlockTime(context, "pronunciation", now);
        RewardedBonuses.setUnlockTime(context, "hint_skipped", 5);
        assertEquals(now, RewardedBonuses.getPronunciationUnlock(context));
        assertEquals(5, RewardedBonuses.getHintSkipped(context));
    }

    @Test
    public void testResultsAndTheOpenStateAreStoredPerTest() {
        // A value that was never written reads as 0.
        assertEquals(0, AppData.instance.readTestValue(context, "first_time", 3));
        // A value beyond int range and a negative one both come back unchanged, so test values are
        // stored as longs.
        AppData.instance.saveTestValue(context, "first_time", 3, 1717000000000L);
        AppData.instance.saveTestValue(context, "score", 3, -20);
        // Opening test 4 writes is_open as 1 for test 4 only; test 3 and test 4's other values
        // stay 0.
        RewardedBonuses.setOpenState(context, 4);
        assertEquals(1717000000000L, AppData.instance.readTestValue(context, "first_time", 3));
        assertEquals(-20, AppData.instance.readTestValue(context, "score", 3));
        assertEquals(0, AppData.instance.readTestValue(context, "first_time", 4));
        assertEquals(1, AppData.instance.readTestValue(context, "is_open", 4));
        assertEquals(0, AppData.instance.readTestValue(context, "is_open", 3));
    }

    @Test
    public void theModelSurvivesASaveAndLoad() {
        // Builds the word with id 2 from the words table together with its row in the progress
        // database.
        Word word = Word.loadFromDatabases(context, "phrasal_verbs_words.db", 1, "table_words",
                "phrasal_verbs_words_progress.db", 1, "table_words_progress", 2);
        HashSet<Word> bookmarks = new HashSet<>();
        bookmarks.add(word);
        AppData.instance.setBookmarks(bookmarks);
        AppData.instance.setCourse(Language.FRENCH);
        AppData.instance.getSchedule().get(1).set(7, true);
        // Bookmarks, course and schedule are saved here; the course is then set to null, so
        // reading FRENCH after load proves it came from storage.
        AppData.save(context);
        // setters taking a Context write through without a save of their own
        AppData.instance.setLanguageLevelChoice(context, "advanced", true);
        // Three days before now, so getDayCount must give 3 after the reload.
        AppData.instance.setFirstLaunchTime(context, Calendar.getInstance().getTimeInMillis() - 3 * 24 * HOUR);
        AppData.instance.setCourse(null);
        UserIdData.instance.setLastFirestoreWrite(42L);
        UserIdData.save(context);
        // Zeroed after the save so that reading 42 after load proves load took it from storage.
        UserIdData.instance.setLastFirestoreWrite(0L);

        AppData.load(context);
        UserIdData.load(context);
        // The loaded bookmark is a new Word object, so it is matched by its text.
        assertEquals(word.getWord(), AppData.instance.getBookmarks().iterator().next().getWord());
        assertEquals(Language.FRENCH, AppData.instance.getCourse());
        assertTrue(AppData.instance.getSchedule().get(1).get(7));
        assertTrue(AppData.instance.isLanguageLevelChosen(context, "advanced"));
        assertFalse(AppData.instance.isLanguageLevelChosen(context, "intermediate"));
        assertEquals(3, AppData.instance.getDayCount(context));
        assertEquals(42L, UserIdData.instance.getLastFirestoreWrite());
        // The id was never set, so it loads as an empty string.
        assertEquals("", UserIdData.instance.getId());
    }

    @Test
    public void theShippedDatabasesOpenAndPairTheirRowsById() {
        // Each helper opens a database shipped in the assets by file name and version.
        SQLiteDatabase words = new AssetDatabaseHelper(context, "phrasal_verbs_words.db", 1).getReadableDatabase();
        SQLiteDatabase progress = new AssetDatabaseHelper(context, "phrasal_verbs_words_progress.db", 1).getReadableDatabase();
        SQLiteDatabase tests = new AssetDatabaseHelper(context, "phrasal_verbs_tests.db", 1).getReadableDatabase();
        Cursor wordCursor = words.query("table_words", null, null, null, null, null, null);
        Cursor progressCursor = progress.query("table_words_progress", null, null, null, null, null, null);
        // Each word row must have exactly one progress row.
        assertEquals(wordCursor.getCount(), progressCursor.getCount());
        int[] perLevel = new int[3];
        HashSet<String> verbsAndParticles = new HashSet<>();
        // Both cursors advance together and stop when either runs out; each _id must equal its
        // position, so ids start at 0 with no gaps and the two tables pair row by row.
        while (wordCursor.moveToNext() && progressCursor.moveToNext()) {
            assertEquals(wordCursor.getPosition(), wordCursor.getInt(wordCursor.getColumnIndex("_id")));
            assertEquals(wordCursor.getPosition(), progressCursor.getInt(progressCursor.getColumnIndex("_id")));
            Word word = Word.fromCursors(context, wordCursor, progressCursor);
            assertEquals(8, word.getMeanings().size());
            assertFalse(word.getWord(), word.getExamples().get(0).isEmpty());
            // A level outside the three gives index -1, and the array access then throws, failing
            // the test.
            perLevel[java.util.Arrays.asList("basic", "intermediate", "advanced").indexOf(word.getLevel())]++;
            verbsAndParticles.add("verb " + wordCursor.getString(wordCursor.getColumnIndex("verb")));
            verbsAndParticles.add("particle " + wordCursor.getString(wordCursor.getColumnIndex("particle")));
        }
        for (int count : perLevel) {
            // Each level holds at least 12 words.
            assertTrue(count >= 12);
        }
        Cursor testCursor = tests.query("tests", null, null, null, null, null, null);
        HashSet<String> testNames = new HashSet<>();
        while (testCursor.moveToNext()) {
            assertEquals(testCursor.getPosition(), testCursor.getInt(testCursor.getColumnIndex("_id")));
            // Test rows are named by their part column plus word, in the same form as the verb and
            // particle names built above.
            testNames.add(testCursor.getString(testCursor.getColumnIndex("part")) + " "
                    + testCursor.getString(testCursor.getColumnIndex("word")));
        }
        // Every verb and particle used by a word has a test, and no test names one that no word
        // uses.
        assertEquals(verbsAndParticles, testNames);
    }
}

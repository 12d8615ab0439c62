/*
 * Keeps no state in memory: every read loads the whole map from its file, and every write loads
 * it, puts one key and writes the full map back. Unlock checks compare a stored millisecond time
 * with now, by calendar date for levels and by an hour's span for the practice modes. A missing
 * key reads as 0, the epoch, so its check is false. Test unlocks bypass the map and write the
 * tests database directly.
 */
package com.veltario.phrasalverbs.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.veltario.phrasalverbs.examples.AssetDatabaseHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.HashMap;

/**
 * What a rewarded ad unlocks: a level for the day, pronunciation and the practice modes for an
 * hour, one test for good. Times are stored per key in milliseconds and persisted with Java
 * serialization on every call; "hint_skipped" is a counter kept in the same store.
 */
public class RewardedBonuses {

    /**
     * 3,600,000 ms; the product fits in int before it widens to long.
     */
    private static final long ONE_HOUR = 60 * 60 * 1000;

    /**
     * Reads the saved map; a missing or unreadable file gives an empty one.
     */
    @SuppressWarnings("unchecked")
    private static synchronized HashMap<String, Long> load(Context context) {
        // Returned as is when reading fails, so callers always get a map.
        HashMap<String, Long> times = new HashMap<>();
        try {
            FileInputStream fileIn = context.openFileInput("phrasalVerbsRewardedBonuses.ser");
            ObjectInputStream in = new ObjectInputStream(fileIn);
            // Unchecked cast: the file is trusted to hold what setUnlockTime wrote.
            times = (HashMap<String, Long>) in.readObject();
            in.close();
            fileIn.close();
        } catch (IOException i) {
            i.printStackTrace();
        } catch (ClassNotFoundException c) {
            c.printStackTrace();
        }
        return times;
    }

    private static long getUnlockTime(Context context, String key) {
        Long value = load(context).get(key);
        // A key never set reads as 0.
        return value == null ? 0 : value;
    }

    /**
     * load is static synchronized on the same class lock, so this read-modify-write is not
     * interleaved with another call in the same process.
     */
    public static synchronized void setUnlockTime(Context context, String key, long value) {
        HashMap<String, Long> times = load(context);
        times.put(key, value);
        try {
            // MODE_PRIVATE replaces the previous file with the full map.
            FileOutputStream fileOut = context.openFileOutput("phrasalVerbsRewardedBonuses.ser", Context.MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(times);
            out.close();
            fileOut.close();
        } catch (IOException i) {
            i.printStackTrace();
        }
    }

    /**
     * True when the level's unlock time falls on today's date.
     */
    public static boolean isUnlockedToday(Context context, String level) {
        Calendar unlocked = Calendar.getInstance();
        // A level never unlocked has time 0, whose 1970 date does not match today.
        unlocked.setTimeInMillis(getUnlockTime(context, level));
        Calendar today = Calendar.getInstance();
        return unlocked.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && unlocked.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    }

    public static long getPronunciationUnlock(Context context) {
        return getUnlockTime(context, "pronunciation");
    }

    public static int getHintSkipped(Context context) {
        // The counter is stored as a long in the same map and narrowed here.
        return (int) getUnlockTime(context, "hint_skipped");
    }

    public static void setPracticeContextUnlock(Context context, long time) {
        setUnlockTime(context, "practice_context", time);
    }

    public static void setPracticeWritingUnlock(Context context, long time) {
        setUnlockTime(context, "practice_writing", time);
    }

    /**
     * Unlocked for one hour from the stored time.
     */
    public static boolean isPracticeContextUnlocked(Context context) {
        // Worked example: unlocked at 10:00, at 10:59 the gap is 59 minutes, so true; at 11:00 it
        // equals an hour, so false.
        return Calendar.getInstance().getTimeInMillis() - getUnlockTime(context, "practice_context") < ONE_HOUR;
    }

    public static boolean isPracticeWritingUnlocked(Context context) {
        return Calendar.getInstance().getTimeInMillis() - getUnlockTime(context, "practice_writing") < ONE_HOUR;
    }

    /**
     * Opens one test: is_open = 1 in its row of the tests database.
     */
    public static void setOpenState(Context context, int testId) {
        AssetDatabaseHelper helper = new AssetDatabaseHelper(context, "phrasal_verbs_tests.db", 1);
        SQLiteDatabase database = helper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_open", 1);
        // The same database and table AppData.saveTestValue writes; an id with no row changes
        // nothing.
        database.update("tests", contentValues, "_id = ?", new String[]{Integer.toString(testId)});
        helper.close();
    }
}

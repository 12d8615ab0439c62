/*
 * Applies a cloud snapshot of one progress category to local storage on a background thread, then
 * reports the result with a toast. The constructor captures a database name, version, table and an
 * untyped map. doInBackground picks one of three merge routines by the database name, and
 * onPostExecute shows the accumulated message only when a routine set one. Word progress and test
 * results are merged row by row into SQLite, keeping whichever side has the larger repeat count or
 * later timestamp, while settings are copied straight into AppData. In the two row-based merges a
 * failing entry is logged and skipped so the remaining entries still apply.
 */
package com.veltario.phrasalverbs.cloudsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import com.veltario.phrasalverbs.examples.AssetDatabaseHelper;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model2.Word;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;

public class DbSyncTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    /**
     * Chooses the merge routine in doInBackground and, for progress and tests, names the SQLite
     * file that is opened.
     */
    private String dbName;
    private int dbVersion;
    private String tableName;
    /**
     * Created by the caller and only touched in onPostExecute, which runs on the main thread.
     */
    private Toast toast;
    /**
     * Only syncLearningProgress appends to it, so settings and tests syncs finish without showing
     * the toast.
     */
    private String message = "";
    /**
     * Untyped so one constructor serves all three modes; each routine casts it to a Map keyed by
     * row id as a string (progress, tests) or by setting name (settings).
     */
    private Object data; // data map


    /**
     * @param c the context of activity
     */
    public DbSyncTask(Context c, String db, int v, String table, Object d, Toast t) {
        this.context = c;
        this.dbName = db;
        this.dbVersion = v;
        this.tableName = table;
        this.data = d;
        this.toast = t;
    }

    /**
     * Merges each cloud word-progress entry into the local progress table, and adds to the AppData
     * bookmarks each word whose cloud repeat stage puts its shifted review time on today's date.
     * It opens two databases, the progress table named by the task and the fixed words table, and
     * moves both cursors to the entry's _id so Word.fromCursors can combine the word with its
     * progress row. Nothing is merged unless both tables return at least one row.
     */
    private synchronized void syncLearningProgress() {
        Map<String, Object> dataTemp = (Map<String, Object>) data;
        AssetDatabaseHelper dbHelper = new AssetDatabaseHelper(context, dbName, dbVersion); //Current DB
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(tableName, null, null, null, null, null, null);
        // words db
        AssetDatabaseHelper dbHelperWords = new AssetDatabaseHelper(context, "phrasal_verbs_words.db", 1);
        // Fixed words database; it supplies the word data for the bookmarks, and its cursor is
        // moved to the same position as the progress cursor.
        SQLiteDatabase dbWords = dbHelperWords.getWritableDatabase();
        Cursor cursorWords = dbWords.query("table_words", null, null, null, null, null, null);

        if (cursor.moveToFirst() && cursorWords.moveToFirst()) {
            Calendar c = Calendar.getInstance();
            // Day of the year for now, later compared with the shifted calendar to decide whether
            // a word goes into today's review.
            int today_day = c.get(Calendar.DAY_OF_YEAR);
            // AppData is reloaded so the bookmark set edited in the loop starts from the saved
            // state; it is written back once after the loop.
            AppData.load(context);
            Set<Word> bookmarks = AppData.instance.getBookmarks();
            for (Map.Entry<String, Object> entry : dataTemp.entrySet()) {
                try {
                    Map<String, Object> dataList = (Map<String, Object>) entry.getValue();
                    boolean applyChanges = false;
                    ContentValues cv = new ContentValues();
                    // The entry's _id is used directly as the cursor position; a missing or
                    // non-Long _id throws, and the catch skips only this entry.
                    cursor.moveToPosition(((Long) dataList.get("_id")).intValue());
                    long repeatCalc_this = cursor.getLong(cursor.getColumnIndex("repeat_calc"));
                    // Firestore hands integer fields back as Long, which these unboxing casts rely
                    // on; a missing field throws a NullPointerException that is caught below.
                    long repeatCalc_firestore = (long) dataList.get("repeat_calc");
                    long firstRepeatDate_this = cursor.getLong(cursor.getColumnIndex("first_repeat_date"));
                    long firstRepeatDate_firestore = (long) dataList.get("first_repeat_date");

                    // check the latest repeat
                    if (repeatCalc_this < repeatCalc_firestore) {
                        // The cloud values win only when the cloud has counted more repeats;
                        // example: local 2 and cloud 5 takes the cloud's dates and flags.
                        applyChanges = true;
                        // check if this repeated this week, if it was repeat
                        if (firstRepeatDate_this > firstRepeatDate_firestore
                                && (firstRepeatDate_this - firstRepeatDate_firestore) / (24L * 60L * 60L * 1000L) < 7) {
                            // Reached when the local first repeat date is later than the cloud's
                            // and less than 7 days later (the millisecond gap divided by
                            // 86,400,000); the counts are then summed, so local 2 plus cloud 5
                            // stores 7, otherwise the cloud count replaces the local one.
                            cv.put("repeat_calc", repeatCalc_this + repeatCalc_firestore);
                        } else {
                            cv.put("repeat_calc", repeatCalc_firestore);
                        }
                        // put other values for further repeat
                        cv.put("is_learning", ((Long) dataList.get("is_learning")).longValue());
                        cv.put("first_repeat_date", ((Long) dataList.get("first_repeat_date")).longValue());
                        cv.put("mastered_date", ((Long) dataList.get("mastered_date")).longValue());
                        cv.put("next_repeat_date", ((Long) dataList.get("next_repeat_date")).longValue());
                    } else if (cursor.getLong(cursor.getColumnIndex("is_learning")) != (long) dataList.get("is_learning")) {
                        // With no larger cloud repeat count, only a differing is_learning flag is
                        // copied, so a change to that flag on another device still reaches this
                        // one.
                        applyChanges = true;
                        cv.put("is_learning", ((Long) dataList.get("is_learning")).longValue());
                    }
                    // Skipped when nothing was put into cv, so unchanged rows cause no write.
                    if (applyChanges)
                        db.update(tableName, cv, "_id = ?",
                                new String[]{Integer.toString(((Long) dataList.get("_id")).intValue())});
                    // add words for review
                    Calendar calendarFR = Calendar.getInstance();
                    // Moves now back by the review interval for the cloud repeat stage: below 4
                    // one hour, 4 eight hours, 5 to 11 from 1 up to 21 days, and above 11 one
                    // month.
                    if (repeatCalc_firestore < 4) {
                        calendarFR.add(Calendar.HOUR, -1);
                    } else if (repeatCalc_firestore == 4) {
                        calendarFR.add(Calendar.HOUR, -8);
                    } else if (repeatCalc_firestore == 5) {
                        calendarFR.add(Calendar.DAY_OF_YEAR, -1);
                    } else if (repeatCalc_firestore == 6) {
                        calendarFR.add(Calendar.DAY_OF_YEAR, -2);
                    } else if (repeatCalc_firestore == 7) {
                        calendarFR.add(Calendar.DAY_OF_YEAR, -3);
                    } else if (repeatCalc_firestore == 8) {
                        calendarFR.add(Calendar.DAY_OF_YEAR, -5);
                    } else if (repeatCalc_firestore == 9) {
                        calendarFR.add(Calendar.DAY_OF_YEAR, -7);
                    } else if (repeatCalc_firestore == 10) {
                        calendarFR.add(Calendar.DAY_OF_YEAR, -14);
                    } else if (repeatCalc_firestore == 11) {
                        calendarFR.add(Calendar.DAY_OF_YEAR, -21);
                    } else {
                        calendarFR.add(Calendar.MONTH, -1);
                    }
                    // Example: a stage 2 word at 10:00 shifts to 09:00, still today, so it is
                    // bookmarked; at 00:30 it shifts to the previous day and is not.
                    if (calendarFR.get(Calendar.DAY_OF_YEAR) == today_day) {
                        cursorWords.moveToPosition(((Long) dataList.get("_id")).intValue());
                        bookmarks.add(Word.fromCursors(context,cursorWords,cursor));
                    }
                } catch (Exception e) {
                    // A failure on one entry, such as a missing key or a position outside the
                    // table, is logged and the loop carries on with the next entry.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().log("Exception in SyncDBRead.syncDBProgress()");
                }
            }
            // Bookmarks are stored and saved once after all entries rather than per entry.
            AppData.instance.setBookmarks(bookmarks);
            AppData.save(context);
        }
        // Cursors and helpers are closed whether or not the tables returned rows.
        cursor.close();
        dbHelper.close();
        cursorWords.close();
        dbHelperWords.close();

        // Appended even if some entries failed inside the loop, since those errors are only
        // logged.
        message = message + "Synchronization has been done successfully!";
    }

    /**
     * Copies the cloud settings map into AppData and saves it, using the same keys readSettings in
     * FirestoreSync writes. One try covers the whole block, so a missing or mistyped value skips
     * every later setter and the final AppData.save.
     */
    private synchronized void syncSettings() {
        Map<String, Object> dataTemp = (Map<String, Object>) data;
        try {
            AppData.load(context);
            AppData.instance.setLanguageTag((String) dataTemp.get("voice"));
            // learningSpeed feeds the lesson index and lessonsFrequently the unit index, mirroring
            // how readSettings fills these keys.
            AppData.instance.setLessonIndex(((Long) dataTemp.get("learningSpeed")).intValue());
            AppData.instance.setUnitIndex(((Long) dataTemp.get("lessonsFrequently")).intValue());
            AppData.instance.setSoundEffects(context, (Boolean) dataTemp.get("isSoundEffects"));
            AppData.instance.setVibrateEnabled(context, (Boolean) dataTemp.get("isVibrate"));
            AppData.instance.setSendNotifications(context, (Boolean) dataTemp.get("isSendNotifications"));
            AppData.instance.setTranslateEnabled(context, (Boolean) dataTemp.get("isTranslate"));
            // schedule
            ArrayList<ArrayList<Boolean>> schedule = new ArrayList<>();
            Map<String, Object> scheduleTemp = (Map<String, Object>) dataTemp.get("schedule");
            // Schedule rows are keyed by their index as strings "0", "1" and so on; the loop runs
            // to the local schedule's length, so extra cloud rows are ignored, and a failing
            // lookup stops it while keeping the rows read so far.
            for (int i = 0; i < AppData.instance.getSchedule().size(); i++) {
                try {
                    schedule.add((ArrayList<Boolean>)scheduleTemp.get(""+i));
                } catch (Exception e){
                    e.printStackTrace();
                    break;
                }
            }
            // The rebuilt list replaces the local schedule even when it holds fewer rows than
            // before.
            AppData.instance.setSchedule(schedule);
            AppData.save(context);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log("Exception in SyncDBRead.syncDBSettings()");
        }
    }

    /**
     * Merges cloud test records into the local tests table. A record with a later last_time
     * overwrites every result column, and is_open is copied whenever the cloud time is later or
     * the cloud marks the test open, so a test opened on another device opens here too.
     */
    private synchronized void syncTests() {
        Map<String, Object> dataTemp = (Map<String, Object>) data;
        AssetDatabaseHelper dbHelper = new AssetDatabaseHelper(context, dbName, dbVersion); //Current DB
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(tableName, null, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            for (Map.Entry<String, Object> entry : dataTemp.entrySet()) {
                try {
                    Map<String, Object> dataTest = (Map<String, Object>) entry.getValue();
                    boolean applyChanges = false;
                    ContentValues cv = new ContentValues();
                    // As in the progress merge, _id doubles as the cursor position.
                    cursor.moveToPosition(((Long) dataTest.get("_id")).intValue());
                    long lastTime_this = cursor.getLong(cursor.getColumnIndex("last_time"));
                    long lastTime_firestore = (long) dataTest.get("last_time");
                    long isOpen = (long) dataTest.get("is_open");
                    // check if test results just updated
                    if (lastTime_this < lastTime_firestore || isOpen != 0) {
                        // Example: local last_time 100, cloud 200 and is_open 1 copies is_open
                        // plus all result columns; local 300, cloud 200 and is_open 1 updates only
                        // is_open.
                        applyChanges = true;
                        cv.put("is_open", ((Long) dataTest.get("is_open")).longValue());
                    }
                    if (lastTime_this < lastTime_firestore) {
                        // put the test results
                        cv.put("first_time", ((Long) dataTest.get("first_time")).longValue());
                        cv.put("last_time", ((Long) dataTest.get("last_time")).longValue());
                        cv.put("test_time", ((Long) dataTest.get("test_time")).longValue());
                        cv.put("score", ((Long) dataTest.get("score")).longValue());
                        cv.put("questions", ((Long) dataTest.get("questions")).longValue());
                        cv.put("right_answers", ((Long) dataTest.get("right_answers")).longValue());
                        cv.put("right_answers_in_row", ((Long) dataTest.get("right_answers_in_row")).longValue());
                        cv.put("speed", ((Long) dataTest.get("speed")).longValue());
                    }
                    if (applyChanges)
                        db.update(tableName, cv, "_id = ?",
                                new String[]{Integer.toString(((Long) dataTest.get("_id")).intValue())});
                } catch (Exception e) {
                    // A malformed record is logged and skipped; the other records are still
                    // merged.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().log("Exception in SyncDBRead.syncDBTests()");
                }
            }
        }
        cursor.close();
        dbHelper.close();
    }



    /**
     * Dispatches on the database name; any other name does nothing and leaves message empty, so no
     * toast appears.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        switch (dbName){
            case "phrasal_verbs_words_progress.db":
                syncLearningProgress();
                break;
            case "phrasal_verbs_settings.db":
                syncSettings();
                break;
            case "phrasal_verbs_tests.db":
                syncTests();
                break;
        }
        return null;
    }

    /**
     * Runs on the main thread after doInBackground, which is why the toast is shown here rather
     * than inside the sync routines.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (!message.equals("")) {
            toast.setText(message);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.show();
        }
    }
}

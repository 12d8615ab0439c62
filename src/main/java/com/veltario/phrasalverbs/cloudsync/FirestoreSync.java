/*
 * Moves the user's word progress, test results and settings between local storage and one per-user
 * Firestore document. pushProgress gathers the progress table, the open tests and the AppData
 * settings into three maps and overwrites the document with them. pullProgress fetches the
 * document and passes each of the three sections to a DbSyncTask that merges it locally in the
 * background. Both directions first need a stored user id, which also sets the document key, and
 * both are rate-limited by the last read and write times kept in UserIdData.
 */
package com.veltario.phrasalverbs.cloudsync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.examples.AssetDatabaseHelper;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.UserIdData;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class FirestoreSync {

    // Singleton pattern: private instance, singleton method
    private static volatile FirestoreSync instance = null;
    // instance of Firestore
    private FirebaseFirestore firestore;
    // document name in Firestore
    private static String userDocumentKey = "";

    /**
     * A direct call skips the UserIdData.load that getInstance performs.
     */
    public FirestoreSync() {
        this.firestore = FirebaseFirestore.getInstance();
    }

    // Singleton pattern: lazy loader
    public static FirestoreSync getInstance(Context c) {
        if (instance == null) {
            synchronized (FirestoreSync.class) {
                if (instance == null) {
                    instance = new FirestoreSync();
                    // UserIdData is loaded only on the first call; later calls use what is already
                    // loaded.
                    UserIdData.load(c);
                }
            }
        }
        return instance;
    }

    /**
     * Returns false and shows a login prompt when the stored id is empty; otherwise builds the
     * document key as "userId_" followed by the id.
     */
    private boolean checkLogin(Context context){
        String id = UserIdData.instance.getId();
        if (id.equals("")) {
            Toast.makeText(context, context.getResources().getString(R.string.log_in_dialog) + "", Toast.LENGTH_LONG).show();
            return false;
        } else {
            userDocumentKey = "userId_"+id;
            return true;
        }
    }

    /**
     * Allows a read only when more than 30 whole minutes have passed since the last recorded read,
     * and a write after more than 20 since the last write. The gap is floored to minutes, so 30
     * minutes 59 seconds counts as 30 and the read is refused. Any other mode returns false
     * without a toast.
     */
    private boolean canSyncNow(Context context, String mode){
        long currentTime = Calendar.getInstance().getTimeInMillis();
        switch(mode) {
            case "read":
                if ((currentTime - UserIdData.instance.getLastFirestoreRead())/60000 > 30) {
                    return true;
                } else {
                    Toast.makeText(context, "Please try to sync your progress a bit later", Toast.LENGTH_SHORT).show();
                    return false;
                }
            case "write":
                if ((currentTime - UserIdData.instance.getLastFirestoreWrite())/60000 > 20) {
                    return true;
                } else {
                    Toast.makeText(context, "Please try to sync your progress a bit later", Toast.LENGTH_SHORT).show();
                    return false;
                }
        }
        return false;
    }



    /**
     * creates Map structure of the settings for Firestore
     */
    private Map<String, Object> readSettings(Context context){
        AppData.load(context);
        Map<String, Object> settings = new HashMap<>();
        settings.put("voice", AppData.instance.getLanguageTag());
        // Keys must match the ones syncSettings in DbSyncTask reads; learningSpeed carries the
        // lesson index and lessonsFrequently the unit index.
        settings.put("learningSpeed", AppData.instance.getLessonIndex());
        settings.put("lessonsFrequently", AppData.instance.getUnitIndex());
        settings.put("isSoundEffects", AppData.instance.isSoundEffects(context));
        settings.put("isVibrate", AppData.instance.isVibrate(context));
        settings.put("isSendNotifications", AppData.instance.isSendNotifications(context));
        settings.put("isTranslate", AppData.instance.isTranslateEnabled(context));
        // schedule
        Map<String, Object> scheduleTemp = new HashMap<>();
        ArrayList<ArrayList<Boolean>> schedule = AppData.instance.getSchedule();
        for (int i=0; i<schedule.size(); i++) {
            scheduleTemp.put(""+i, schedule.get(i));
        }
        settings.put("schedule", scheduleTemp);
        return settings;
    }

    /**
     * creates Map structure of the opened tests for Firestore
     */
    private Map<String, Object> readTestsProgress(Context context){
        AssetDatabaseHelper dbHelperTests = new AssetDatabaseHelper(context, "phrasal_verbs_tests.db", 1);
        SQLiteDatabase dbTestCurrent = dbHelperTests.getReadableDatabase();
        Cursor cursorTestCurrent = dbTestCurrent.query("tests", null, null, null, null, null, null);
        Map<String, Object> testProgress = new HashMap<>();
        int idTc = cursorTestCurrent.getColumnIndex("_id");
        int isOpenTc = cursorTestCurrent.getColumnIndex("is_open");
        int firstTimeTc = cursorTestCurrent.getColumnIndex("first_time");
        int lastTimeTc = cursorTestCurrent.getColumnIndex("last_time");
        int testTimeTc = cursorTestCurrent.getColumnIndex("test_time");
        int scoreTc = cursorTestCurrent.getColumnIndex("score");
        int questionsTc = cursorTestCurrent.getColumnIndex("questions");
        int rightAnswersTc = cursorTestCurrent.getColumnIndex("right_answers");
        int rightAnswersInRowTc = cursorTestCurrent.getColumnIndex("right_answers_in_row");
        int speedTc = cursorTestCurrent.getColumnIndex("speed");

        if (cursorTestCurrent.moveToFirst()) {
            do {
                Map<String, Object> dataTest = new HashMap<>();
                // continue inside a do-while jumps to the moveToNext condition, so closed tests
                // are skipped without ending the loop.
                if(cursorTestCurrent.getInt(isOpenTc)==0) {
                    continue;
                }
                try {
                    dataTest.put("_id", cursorTestCurrent.getInt(idTc));
                    dataTest.put("is_open", cursorTestCurrent.getInt(isOpenTc));
                    dataTest.put("first_time", cursorTestCurrent.getLong(firstTimeTc));
                    dataTest.put("last_time", cursorTestCurrent.getLong(lastTimeTc));
                    dataTest.put("test_time", cursorTestCurrent.getLong(testTimeTc));
                    dataTest.put("score", cursorTestCurrent.getInt(scoreTc));
                    dataTest.put("questions", cursorTestCurrent.getInt(questionsTc));
                    dataTest.put("right_answers", cursorTestCurrent.getInt(rightAnswersTc));
                    dataTest.put("right_answers_in_row", cursorTestCurrent.getInt(rightAnswersInRowTc));
                    dataTest.put("speed", cursorTestCurrent.getInt(speedTc));
                    testProgress.put(""+cursorTestCurrent.getInt(idTc), dataTest);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursorTestCurrent.moveToNext());
            cursorTestCurrent.close();
            dbHelperTests.close();
        }
        return testProgress;
    }

    /**
     * creates Map structure of the words learning progress for Firestore
     */
    private Map<String, Object> readWordsProgress(Context context){
        AssetDatabaseHelper dbHelper = new AssetDatabaseHelper(context, "phrasal_verbs_words_progress.db", 1);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("table_words_progress", null, null, null, null, null, null);
        Map<String, Object> learningProgress = new HashMap<>();
        int idLp = cursor.getColumnIndex("_id");
        int isLearningLp = cursor.getColumnIndex("is_learning");
        int repeatCalcLp = cursor.getColumnIndex("repeat_calc");
        int firstRepeatDateLp = cursor.getColumnIndex("first_repeat_date");
        int masteredDateLp = cursor.getColumnIndex("mastered_date");
        int nextRepeatDateLp = cursor.getColumnIndex("next_repeat_date");
        if (cursor.moveToFirst()) {
            do {
                Map<String, Object> dataList = new HashMap<>();
                // Example: a row with repeat_calc 0, is_learning 1 and first_repeat_date 0 is left
                // out of the upload.
                if((cursor.getInt(repeatCalcLp)>0) || (cursor.getInt(isLearningLp)==0) || (cursor.getInt(firstRepeatDateLp)!=0)) {
                    try {
                        dataList.put("_id", cursor.getInt(idLp));
                        dataList.put("is_learning", cursor.getInt(isLearningLp));
                        dataList.put("repeat_calc", cursor.getInt(repeatCalcLp));
                        dataList.put("first_repeat_date", cursor.getLong(firstRepeatDateLp));
                        dataList.put("mastered_date", cursor.getLong(masteredDateLp));
                        dataList.put("next_repeat_date", cursor.getLong(nextRepeatDateLp));
                        learningProgress.put(""+cursor.getInt(idLp), dataList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } while (cursor.moveToNext());
            cursor.close();
            dbHelper.close();
        }
        return learningProgress;
    }




    /**
     * Builds the three sections and writes them with set, which replaces the whole document, so
     * all sections always go up together. The write time is saved only in the success listener, so
     * a failed write does not start the 20-minute wait.
     */
    private void uploadProgress(Context context){
        if (checkLogin(context) && canSyncNow(context, "write")) {
            Map<String, Object> dataWrite = new HashMap<>();
            dataWrite.put("LearningProgress", readWordsProgress(context));
            dataWrite.put("TestProgress", readTestsProgress(context));
            dataWrite.put("Settings", readSettings(context));
            // Write the user's document (asynchronously) in collection
            Task<Void> writeTask = firestore.collection("phrasalVerbs")
                    .document(userDocumentKey).set(dataWrite);
            writeTask.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    UserIdData.instance.setLastFirestoreWrite(Calendar.getInstance().getTimeInMillis());
                    UserIdData.save(context);
                    Toast.makeText(context, "Progress data successfully written!", Toast.LENGTH_SHORT).show();
                }
            });
            writeTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Toast.makeText(context, "SyncError writing document", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * keys selects which sections of the fetched document are applied, in list order, each through
     * its own DbSyncTask started from the completion listener.
     */
    private void downloadProgress(final Context context, ArrayList<String> keys){
        if (checkLogin(context) && canSyncNow(context, "read")) {
            Task<DocumentSnapshot> task = firestore.collection("phrasalVerbs").document(userDocumentKey).get();
            task.addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        try {
                            Map<String, Object> cloudProgress = task.getResult().getData();
                            // A document with no data skips every section but still records the
                            // read time below.
                            if (cloudProgress!=null) {
                                for (String key : keys) {
                                    switch (key) {
                                        case "LearningProgress":
                                            writeWordsProgress(context,cloudProgress.get(key));
                                            break;
                                        case "TestProgress":
                                            writeTests(context,cloudProgress.get(key));
                                            break;
                                        case "Settings":
                                            writeSettings(context,cloudProgress.get(key));
                                            break;
                                    }
                                }
                            }
                            // The read time is stored after any successful fetch, even when some
                            // sections were absent, which starts the 30-minute wait.
                            UserIdData.instance.setLastFirestoreRead(Calendar.getInstance().getTimeInMillis());
                            UserIdData.save(context);
                        }catch (NullPointerException e){
                            e.printStackTrace();
                        }
                    } else {
                        // On a failed fetch no read time is stored, so the user can retry without
                        // waiting.
                        Toast.makeText(context, "SyncError reading document: " + task.getException(), Toast.LENGTH_SHORT).show();
                        FirebaseCrashlytics.getInstance().log("FirestoreSync.class SyncError reading document: " + task.getException());
                    }
                }
            });
        }
    }

    /**
     * writes learning progress into SQLite
     * @param c the context
     * @param param the data Map structure after reading from Firestore
     */
    private void writeWordsProgress(Context c, Object param){
        // The empty toast is made here and only shown later by the task's onPostExecute, with the
        // task's own message.
        Toast toast = Toast.makeText(c,"", Toast.LENGTH_LONG);
        DbSyncTask syncTask = new DbSyncTask(c,"phrasal_verbs_words_progress.db",1,"table_words_progress",param,toast);
        syncTask.execute();
    }
    /**
     * writes Settings parameters into SQLite
     * @param c the context
     * @param param the data Map structure after reading from Firestore
     */
    private void writeSettings(Context c, Object param){
        Toast toast = Toast.makeText(c,"", Toast.LENGTH_LONG);
        // Version 0 and an empty table are passed because the settings branch of DbSyncTask never
        // opens a database.
        DbSyncTask syncTask = new DbSyncTask(c,"phrasal_verbs_settings.db",0,"",param,toast);
        syncTask.execute();
    }
    /**
     * writes test progress into SQLite
     * @param c the context
     * @param param the data Map structure after reading from Firestore
     */
    private void writeTests(Context c, Object param){
        Toast toast = Toast.makeText(c,"", Toast.LENGTH_LONG);
        DbSyncTask syncTask = new DbSyncTask(c,"phrasal_verbs_tests.db",1,"tests",param,toast);
        syncTask.execute();
    }



    // Task to download progress data from Firestore and write them into SQLite
    public void pullProgress(Context c){
        downloadProgress(c, new ArrayList<String>(){{
            add("LearningProgress");
            add("TestProgress");
            add("Settings");
        }});
    }
    // Task to upload progress data into Firestore
    public void pushProgress(Context c){
        uploadProgress(c);
    }
}

/*
 * One static instance is shared by the whole app; load replaces it from the file and save writes
 * it back, so screens call load before reading saved state. The word queues, switches and schedule
 * live in the object and change only in memory until a save. Purchase and test lookups instead
 * open an asset SQLite database on every call and close it again. The hourly notification schedule
 * starts from defaultSchedule.
 */
package com.veltario.phrasalverbs.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.veltario.phrasalverbs.course.Language;
import com.veltario.phrasalverbs.examples.AssetDatabaseHelper;
import com.veltario.phrasalverbs.model2.Word;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The user's word queues, settings and schedule, held in the static instance and persisted with
 * Java serialization. Setters that take a Context save at once; the others change the instance
 * only, until the next save. Purchases and test results are not kept here but in their asset
 * databases.
 */
public class AppData implements Serializable {

    /** The saved file's version: fixed, so renamed accessors don't make saved files unreadable. */
    private static final long serialVersionUID = 5656507346765978655L;

    /**
     * load assigns a new object here, so a reference taken before a load keeps pointing at the old
     * instance.
     */
    public static AppData instance = new AppData();

    /**
     * The getters return these live collections; changes made through them are written only by the
     * next save.
     */
    private ArrayList<Word> learnedVerbs = new ArrayList<>();
    private ArrayList<Word> reviewVerbs = new ArrayList<>();
    private ArrayList<Word> testVerbs = new ArrayList<>();
    private ArrayList<Word> practiceVerbs = new ArrayList<>();
    private Set<Word> bookmarks = new HashSet<>();
    private HashSet<Word> hiddenVerbs = new HashSet<>();
    /**
     * Level name ("basic", "intermediate", "advanced") to whether the user switched it on. A level
     * with no entry is off.
     */
    private HashMap<String, Boolean> levelChoices = new HashMap<>();
    /**
     * Both start null until set.
     */
    private Language course;
    private String languageTag;
    /**
     * Words per lesson and lessons per day: the first of the goals LearnFragment offers.
     */
    private int lessonIndex = 5;
    private int unitIndex = 2;
    private boolean soundEffects = true;
    private boolean vibrate = true;
    private boolean sendNotifications = true;
    private boolean showGuide = true;
    private boolean translate = false;
    private boolean introShown;
    private boolean dirty;
    private boolean noOpFlag;
    /**
     * The night mode SplashActivity applies.
     */
    private int appVersion = AppCompatDelegate.MODE_NIGHT_NO;
    /**
     * 0 means not recorded, which getDayCount turns into a count of 0.
     */
    private long firstLaunchTime;
    private long lastLaunchTime;
    private Calendar periodEnd = Calendar.getInstance();
    private ArrayList<ArrayList<Boolean>> schedule = defaultSchedule();

    private AppData() {
        // Calendar.getInstance() starts at the current time; it is reset to the epoch so a new
        // instance holds no real end time.
        periodEnd.setTimeInMillis(0);
    }

    /**
     * Seven days, 0 = Sunday to 6 = Saturday, of 24 hourly flags each; 9, 12, 15, 18 and 21 are
     * on.
     */
    private static ArrayList<ArrayList<Boolean>> defaultSchedule() {
        ArrayList<ArrayList<Boolean>> days = new ArrayList<>();
        for (int day = 0; day < 7; day++) {
            ArrayList<Boolean> hours = new ArrayList<>();
            for (int hour = 0; hour < 24; hour++) {
                // Worked example: hour 9 is on, 10 and 11 are off, 12 is on; hour 6 is off because
                // it is below 9, and hour 0 is off too.
                hours.add(hour >= 9 && hour % 3 == 0);
            }
            days.add(hours);
        }
        return days;
    }

    /**
     * Replaces the static instance with the saved copy and returns it. On a missing or unreadable
     * file the error is printed and the current instance is kept.
     */
    public static synchronized AppData load(Context context) {
        try {
            // Same file name as save; a first launch has no file, so the exception below is
            // printed and the default instance stays.
            FileInputStream fileIn = context.openFileInput("phrasalVerbsAppData.ser");
            ObjectInputStream in = new ObjectInputStream(fileIn);
            // The whole instance is replaced by the saved copy.
            instance = (AppData) in.readObject();
            in.close();
            fileIn.close();
        } catch (IOException i) {
            i.printStackTrace();
        } catch (ClassNotFoundException c) {
            c.printStackTrace();
        }
        return instance;
    }

    /**
     * Writes the static instance under the file name load reads. MODE_PRIVATE replaces the
     * previous file.
     */
    public static synchronized void save(Context context) {
        try {
            FileOutputStream fileOut = context.openFileOutput("phrasalVerbsAppData.ser", Context.MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(instance);
            out.close();
            fileOut.close();
        } catch (IOException i) {
            i.printStackTrace();
        } catch (ConcurrentModificationException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    //Play Store id, used in the share and rate links
    public static String getApplicationId() {
        // Matches the package of the R class, which differs from the Java package these classes
        // live in.
        return "com.veltario.phrasalverb";
    }

    public static String getPackageName() {
        return getApplicationId();
    }

    /**
     * The practice features are kept in their own purchases database.
     */
    private static String purchasesDatabase(String key) {
        // Worked example: "pronunciation", "practice", "practice_context" and "practice_writing"
        // go to the practice database; "premium", "no_ads" and "hint" go to the main one.
        if (key.equals("pronunciation") || key.startsWith("practice")) {
            return "phrasal_verbs_purchases_practice.db";
        }
        return "phrasal_verbs_purchases.db";
    }

    /**
     * Reads column purchase_<key> of the first row; null, "" and "empty" mean not owned.
     */
    public boolean hasPurchase(Context context, String key) {
        // Each check opens and closes the database, so a purchase check is one database open and
        // one query.
        AssetDatabaseHelper helper = new AssetDatabaseHelper(context, purchasesDatabase(key), 1);
        SQLiteDatabase database = helper.getReadableDatabase();
        // The column name is built from the key, so the key must match an existing purchase_
        // column.
        Cursor cursor = database.query("purchases", new String[]{"purchase_" + key},
                null, null, null, null, null);
        String value = null;
        // Only the first row is read; an empty table leaves value null, which counts as not owned.
        if (cursor.moveToFirst()) {
            value = cursor.getString(0);
        }
        cursor.close();
        helper.close();
        return value != null && !value.equals("") && !value.equals("empty");
    }

    public void setPurchase(Context context, String key, String value) {
        AssetDatabaseHelper helper = new AssetDatabaseHelper(context, purchasesDatabase(key), 1);
        SQLiteDatabase database = helper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("purchase_" + key, value);
        // With no where clause every row of purchases is updated; no row is inserted, so an empty
        // table stores nothing.
        database.update("purchases", contentValues, null, null);
        helper.close();
    }

    public boolean hasPremiumPurchase(Context context) {
        return hasPurchase(context, "premium");
    }

    public boolean isPremium(Context context) {
        return hasPremiumPurchase(context);
    }

    public boolean hasNoAdsPurchase(Context context) {
        return hasPurchase(context, "no_ads");
    }

    public boolean hasHintPurchase(Context context) {
        return hasPurchase(context, "hint");
    }

    public boolean hasPronunciationPurchase(Context context) {
        return hasPurchase(context, "pronunciation");
    }

    public boolean hasPracticePurchase(Context context) {
        return hasPurchase(context, "practice");
    }

    public boolean hasPracticeContextPurchase(Context context) {
        return hasPurchase(context, "practice_context");
    }

    public boolean hasPracticeWritingPurchase(Context context) {
        return hasPurchase(context, "practice_writing");
    }

    /**
     * Reads one column of the tests row with this _id; 0 when the row or the value is missing.
     */
    public long readTestValue(Context context, String column, int testId) {
        AssetDatabaseHelper helper = new AssetDatabaseHelper(context, "phrasal_verbs_tests.db", 1);
        SQLiteDatabase database = helper.getReadableDatabase();
        // The column name goes into the projection as given, while the id is passed as a bound
        // argument.
        Cursor cursor = database.query("tests", new String[]{column},
                "_id = ?", new String[]{Integer.toString(testId)}, null, null, null);
        long value = 0;
        if (cursor.moveToFirst()) {
            value = cursor.getLong(0);
        }
        cursor.close();
        helper.close();
        return value;
    }

    public void saveTestValue(Context context, String column, int testId, long value) {
        AssetDatabaseHelper helper = new AssetDatabaseHelper(context, "phrasal_verbs_tests.db", 1);
        SQLiteDatabase database = helper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(column, value);
        // An update only: an id with no row changes nothing.
        database.update("tests", contentValues, "_id = ?", new String[]{Integer.toString(testId)});
        helper.close();
    }

    public boolean isLanguageLevelChosen(Context context, String level) {
        // The null check comes first because unboxing a missing entry would throw.
        return levelChoices.get(level) != null && levelChoices.get(level);
    }

    public void setLanguageLevelChoice(Context context, String level, boolean chosen) {
        levelChoices.put(level, chosen);
        save(context);
    }

    /**
     * Days from the first launch to today, by calendar date; 0 before the first launch is
     * recorded.
     */
    public int getDayCount(Context context) {
        if (firstLaunchTime == 0) {
            return 0;
        }
        // Worked example: first launch on 30 December, today 2 January: the loop steps back
        // through 1 January, 31 December and 30 December and returns 3. Calendar dates are
        // counted, not 24-hour spans, so 23:00 to 01:00 the next day gives 1; a first launch in
        // the future gives 0.
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(firstLaunchTime);
        Calendar day = Calendar.getInstance();
        int count = 0;
        while (day.get(Calendar.YEAR) > first.get(Calendar.YEAR)
                || (day.get(Calendar.YEAR) == first.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) > first.get(Calendar.DAY_OF_YEAR))) {
            day.add(Calendar.DAY_OF_YEAR, -1);
            count++;
        }
        return count;
    }

    public void setFirstLaunchTime(Context context, long firstLaunchTime) {
        this.firstLaunchTime = firstLaunchTime;
        save(context);
    }

    public long getLastSession(Context context) {
        // Returns the time stored by setLastLaunchTime.
        return lastLaunchTime;
    }

    public void setLastLaunchTime(Context context, long lastLaunchTime) {
        this.lastLaunchTime = lastLaunchTime;
        save(context);
    }

    public boolean isIntroShown(Context context) {
        return introShown;
    }

    public void setIntroShown(Context context, boolean introShown) {
        this.introShown = introShown;
        save(context);
    }

    public boolean isSoundEffects(Context context) {
        return soundEffects;
    }

    public void setSoundEffects(Context context, boolean soundEffects) {
        this.soundEffects = soundEffects;
        save(context);
    }

    public boolean isVibrate(Context context) {
        return vibrate;
    }

    public void setVibrateEnabled(Context context, boolean vibrate) {
        this.vibrate = vibrate;
        save(context);
    }

    public boolean isSendNotifications(Context context) {
        return sendNotifications;
    }

    public void setSendNotifications(Context context, boolean sendNotifications) {
        this.sendNotifications = sendNotifications;
        save(context);
    }

    /**
     * The "show guides" switch of the settings screen.
     */
    public boolean isShowGuide(Context context) {
        return showGuide;
    }

    public void setShowGuide(Context context, boolean showGuide) {
        this.showGuide = showGuide;
        save(context);
    }

    /**
     * The translation switch, synced as "isTranslate"; the lists, the meaning cards and the
     * flashcard read it under the names below.
     */
    public boolean isTranslateEnabled(Context context) {
        return translate;
    }

    public boolean isShowTranslation(Context context) {
        return translate;
    }

    public boolean isTranslationMode(Context context) {
        return translate;
    }

    public boolean isLoadingEnabled(Context context) {
        return translate;
    }

    public boolean getLoadingPreference(Context context) {
        return translate;
    }

    public void setTranslateEnabled(Context context, boolean translate) {
        this.translate = translate;
        save(context);
    }

    public int getNightMode() {
        return appVersion;
    }

    public ArrayList<Word> getLearnedVerbs() {
        return learnedVerbs;
    }

    public void setLearnedVerbs(ArrayList<Word> learnedVerbs) {
        this.learnedVerbs = learnedVerbs;
    }

    public ArrayList<Word> getReviewVerbs() {
        return reviewVerbs;
    }

    public void setReviewVerbs(ArrayList<Word> reviewVerbs) {
        this.reviewVerbs = reviewVerbs;
    }

    public ArrayList<Word> getTestVerbs() {
        return testVerbs;
    }

    public void setTestVerbs(ArrayList<Word> testVerbs) {
        this.testVerbs = testVerbs;
    }

    public ArrayList<Word> getPracticeVerbs() {
        return practiceVerbs;
    }

    public void setPracticeVerbs(ArrayList<Word> practiceVerbs) {
        this.practiceVerbs = practiceVerbs;
    }

    public Set<Word> getBookmarks() {
        return bookmarks;
    }

    public void setBookmarks(Set<Word> bookmarks) {
        this.bookmarks = bookmarks;
    }

    public HashSet<Word> getHiddenVerbs() {
        return hiddenVerbs;
    }

    public void setHiddenVerbs(HashSet<Word> hiddenVerbs) {
        this.hiddenVerbs = hiddenVerbs;
    }

    public Language getCourse() {
        return course;
    }

    public void setCourse(Language course) {
        this.course = course;
    }

    public String getLanguageTag() {
        return languageTag;
    }

    public void setLanguageTag(String languageTag) {
        this.languageTag = languageTag;
    }

    public int getLessonIndex() {
        return lessonIndex;
    }

    public void setLessonIndex(int lessonIndex) {
        this.lessonIndex = lessonIndex;
    }

    /**
     * Words per lesson, which also sizes the queues the tasks build.
     */
    public int getWordLearningIndex() {
        return lessonIndex;
    }

    public int getUnitIndex() {
        return unitIndex;
    }

    public void setUnitIndex(int unitIndex) {
        this.unitIndex = unitIndex;
    }

    /**
     * Indexed as days then hours, as defaultSchedule builds it; the returned list is the live one.
     */
    public ArrayList<ArrayList<Boolean>> getSchedule() {
        return schedule;
    }

    public void setSchedule(ArrayList<ArrayList<Boolean>> schedule) {
        this.schedule = schedule;
    }

    /**
     * The live Calendar is returned, so changing it changes the instance's field without a setter
     * and without a save.
     */
    public Calendar getPeriodEnd() {
        return periodEnd;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setNoOpFlag(boolean noOpFlag) {
        this.noOpFlag = noOpFlag;
    }
}

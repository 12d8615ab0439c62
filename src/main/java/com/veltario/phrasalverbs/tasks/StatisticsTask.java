/*
 * Rebuilds the stored learning statistics in the background. It counts words, learned and mastered
 * per level and per day over the last seven days, regroups word IDs by first letter when the
 * stored groups hold too few, sums test results per part, and logs analytics events for newly
 * reached milestones. doInBackground fixes the order: buildCalendars sets the formatter and dates
 * that countDate needs, and buildWordStats sets the level counts needsRecount compares and loads
 * EventsData, which buildTestStats reuses. Results go into ProgressData, which is saved even when
 * a step inside the try throws.
 */
package com.veltario.phrasalverbs.tasks;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.veltario.phrasalverbs.examples.AssetDatabaseHelper;
import com.veltario.phrasalverbs.model.EventsData;
import com.veltario.phrasalverbs.model.ProgressData;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Processes all available data, counts the number of questions solved, processed verbs,
 * calculates the achievements by the learned and solved words
 */
public class StatisticsTask extends AsyncTask<Void, Void, Void> {
    /**
     * Set at the start of doInBackground; the milestone logging in buildWordStats and
     * buildTestStats needs it.
     */
    private FirebaseAnalytics analytics;
    private Context context;
    /**
     * Per-level word counts from buildWordStats; needsRecount compares the stored group sizes
     * against them.
     */
    private int basicCount = 0, intermediateCount = 0, advancedCount = 0;

    /**
     * Slot i counts words whose first-repeat date falls i days before today, so slot 0 is today;
     * the mastered array does the same by mastered date.
     */
    private int[] dailyProgressFirstRep = new int[7];
    private int[] dailyProgressMastered = new int[7];
    private Calendar[] dates = new Calendar[7];
    /**
     * Created in buildCalendars; countDate needs it, so buildCalendars must run first.
     */
    SimpleDateFormat formatter;

    /**
     * The toast isn't kept; this task shows nothing on completion.
     */
    public StatisticsTask(Context context, Toast toast) {
        this.context = context;
    }

    /**
     * Formats both timestamps as yyyy-MM-dd, so time of day doesn't matter: a record at 23:59
     * yesterday and dates[1] give the same string, so only progress[1] grows. The seven dates are
     * distinct days, so a record adds at most one, and records older than six days add nothing.
     */
    private void countDate(long recordDate, int[] progress) {
        Calendar recordCalendar = Calendar.getInstance();
        recordCalendar.setTimeInMillis(recordDate);
        for (int i = 0; i < progress.length; i++) {
            String todayString = formatter.format(recordCalendar.getTime());
            String dayString = formatter.format(dates[i].getTime());
            if (todayString.equals(dayString)) {
                progress[i]++;
            }

        }
    }

    /**
     * True when any level's word groups hold fewer IDs in total than buildWordStats counted for
     * that level.
     */
    private boolean needsRecount() {
        boolean needsRecount = false;
        int basicSum = 0, intermediateSum = 0, advancedSum = 0;
        for (ArrayList<Integer> group : ProgressData.instance.getBasicWordGroups()) {
            basicSum += group.size();
        }
        for (ArrayList<Integer> group : ProgressData.instance.getIntermediateWordGroups()) {
            intermediateSum += group.size();
        }
        for (ArrayList<Integer> group : ProgressData.instance.getAdvancedWordGroups()) {
            advancedSum += group.size();
        }
        // Only a shortfall triggers regrouping. For example, 120 basic words counted against
        // groups totalling 118 IDs returns true, while totals of 120 or more return false.
        if (basicSum < basicCount || intermediateSum < intermediateCount || advancedSum < advancedCount) {
            needsRecount = true;
        }
        return needsRecount;
    }

    /**
     * Reads repeat_calc on the cursor's current row: above 10 counts as mastered, 1 to 10 as
     * learned, and 0 or below as neither. For example, 11 returns {0, 1} and adds to the day tally
     * by mastered_date, while 3 returns {1, 0} and adds by first_repeat_date.
     */
    private int[] countRepeats(Cursor cursor) {
        int[] progress = new int[2];
        progress[0] = 0;
        progress[1] = 0;
        if (cursor.getInt(cursor.getColumnIndex("repeat_calc")) > 10) {
            progress[1]++;
            countDate(cursor.getLong(cursor.getColumnIndex("mastered_date")), dailyProgressMastered);
        } else if (cursor.getInt(cursor.getColumnIndex("repeat_calc")) > 0) {
            progress[0]++;
            countDate(cursor.getLong(cursor.getColumnIndex("first_repeat_date")), dailyProgressFirstRep);
        }
        return progress;
    }

    /**
     * Sums each row of the tests table into the map for its part, "verb" or "particle". A row with
     * any other part gets null from testProgress, and the exception ends the work in
     * doInBackground's try before the stats are stored.
     */
    private HashMap<String, HashMap<String, Integer>> buildTestStats() {
        HashMap<String, Integer> verbStats = new HashMap<String, Integer>() {{
            put("score", 0);
            put("questions", 0);
            put("right_answers", 0);
            put("right_answers_in_row", 0);
            put("speed", 0);
            put("passed", 0);
            put("total", 0);
        }};
        HashMap<String, Integer> particleStats = new HashMap<String, Integer>() {{
            put("score", 0);
            put("questions", 0);
            put("right_answers", 0);
            put("right_answers_in_row", 0);
            put("speed", 0);
            put("passed", 0);
            put("total", 0);
        }};
        HashMap<String, HashMap<String, Integer>> testProgress = new HashMap<String, HashMap<String, Integer>>() {{
            put("verb", verbStats);
            put("particle", particleStats);
        }};

        AssetDatabaseHelper testsDB = new AssetDatabaseHelper(context, "phrasal_verbs_tests.db", 1);
        SQLiteDatabase db = testsDB.getReadableDatabase();
        Cursor cursor = db.query("tests", null, null, null, null, null, null);

        // Takes the per-part passed count after each passing row; its last value is what the tests
        // milestones are checked against.
        int passed = 0;

        if (cursor.moveToFirst()) {
            do {
                int rightAnswers = cursor.getInt(cursor.getColumnIndex("right_answers"));
                int total = testProgress.get(cursor.getString(cursor.getColumnIndex("part"))).get("total") + 1;
                // Every row counts toward total, but only rows with at least one right answer
                // count as passed and add their score, questions, right answers, in-row answers
                // and speed.
                if (rightAnswers > 0) {
                    passed = testProgress.get(cursor.getString(cursor.getColumnIndex("part"))).get("passed") + 1;
                    int score = testProgress.get(cursor.getString(cursor.getColumnIndex("part"))).get("score") + cursor.getInt(cursor.getColumnIndex("score"));
                    int questions = testProgress.get(cursor.getString(cursor.getColumnIndex("part"))).get("questions") + cursor.getInt(cursor.getColumnIndex("questions"));
                    int rightAnswers_inRow = testProgress.get(cursor.getString(cursor.getColumnIndex("part"))).get("right_answers_in_row") + cursor.getInt(cursor.getColumnIndex("right_answers_in_row"));
                    int speed = testProgress.get(cursor.getString(cursor.getColumnIndex("part"))).get("speed") + cursor.getInt(cursor.getColumnIndex("speed"));

                    testProgress.get(cursor.getString(cursor.getColumnIndex("part"))).put("score", score);
                    testProgress.get(cursor.getString(cursor.getColumnIndex("part"))).put("questions", questions);
                    testProgress.get(cursor.getString(cursor.getColumnIndex("part"))).put("right_answers", testProgress.get(cursor.getString(cursor.getColumnIndex("part"))).get("right_answers") + rightAnswers);
                    testProgress.get(cursor.getString(cursor.getColumnIndex("part"))).put("right_answers_in_row", rightAnswers_inRow);
                    testProgress.get(cursor.getString(cursor.getColumnIndex("part"))).put("speed", speed);
                    testProgress.get(cursor.getString(cursor.getColumnIndex("part"))).put("passed", passed);
                }
                testProgress.get(cursor.getString(cursor.getColumnIndex("part"))).put("total", total);
            } while (cursor.moveToNext());
        }

        // Uses EventsData as loaded by buildWordStats, which runs before this method, and saves it
        // again so the tests flags persist.
        logMilestones(passed, EventsData.instance.getTestMilestones(), "tests", 10);
        EventsData.save(context);

        cursor.close();
        testsDB.close();
        // Plain copies: the anonymous maps above hold this task, which ProgressData.save can't
        // serialize.
        HashMap<String, HashMap<String, Integer>> stats = new HashMap<>();
        for (Map.Entry<String, HashMap<String, Integer>> part : testProgress.entrySet()) {
            stats.put(part.getKey(), new HashMap<>(part.getValue()));
        }
        return stats;
    }

    /**
     * Walks table_words and table_words_progress together, pairing the nth row of each, so both
     * tables must list words in the same order. If the progress table is empty, nothing is counted
     * and all totals stay 0. Returns one [word count, learned, mastered] list each for basic,
     * intermediate and advanced.
     */
    private ArrayList<ArrayList<Integer>> buildWordStats() {
        ArrayList<ArrayList<Integer>> wordProgress = new ArrayList<>();

        AssetDatabaseHelper wordsDB = new AssetDatabaseHelper(context, "phrasal_verbs_words.db", 1);
        SQLiteDatabase wordsDataBase = wordsDB.getReadableDatabase();
        Cursor cursorWords = wordsDataBase.query("table_words", null, null, null, null, null, null);

        AssetDatabaseHelper wordsProgressDB = new AssetDatabaseHelper(context,
                "phrasal_verbs_words_progress.db", 1);
        SQLiteDatabase wordsProgressDataBase = wordsProgressDB.getReadableDatabase();
        Cursor cursorProgress = wordsProgressDataBase.query("table_words_progress", null, null, null, null, null, null);

        ArrayList<Integer> beginnerProgress = new ArrayList<>(Arrays.asList(0, 0, 0)); // word count, learned, mastered
        ArrayList<Integer> intermediateProgress = new ArrayList<>(Arrays.asList(0, 0, 0));
        ArrayList<Integer> advancedProgress = new ArrayList<>(Arrays.asList(0, 0, 0));

        boolean moved = false;
        if (cursorProgress.moveToFirst()) {
            moved = true;
        }
        if (cursorWords.moveToFirst() && moved) {
            do {
                String level = cursorWords.getString(cursorWords.getColumnIndex("level"));
                int[] progress = countRepeats(cursorProgress);
                // A level outside the three cases adds to no total, but its progress row is still
                // read and both cursors move on.
                switch (level) {
                    case "basic": {
                        beginnerProgress.set(0, beginnerProgress.get(0) + 1);
                        beginnerProgress.set(1, beginnerProgress.get(1) + progress[0]);
                        beginnerProgress.set(2, beginnerProgress.get(2) + progress[1]);
                        break;
                    }
                    case "intermediate": {
                        intermediateProgress.set(0, intermediateProgress.get(0) + 1);
                        intermediateProgress.set(1, intermediateProgress.get(1) + progress[0]);
                        intermediateProgress.set(2, intermediateProgress.get(2) + progress[1]);
                        break;
                    }
                    case "advanced": {
                        advancedProgress.set(0, advancedProgress.get(0) + 1);
                        advancedProgress.set(1, advancedProgress.get(1) + progress[0]);
                        advancedProgress.set(2, advancedProgress.get(2) + progress[1]);
                        break;
                    }
                }
            } while (cursorWords.moveToNext() && cursorProgress.moveToNext());
        }

        cursorWords.close();
        wordsDB.close();
        cursorProgress.close();
        wordsProgressDB.close();

        wordProgress.add(beginnerProgress);
        wordProgress.add(intermediateProgress);
        wordProgress.add(advancedProgress);

        // Totals across levels.
        ProgressData.instance.setWordCount(beginnerProgress.get(0) + intermediateProgress.get(0) + advancedProgress.get(0));
        ProgressData.instance.setLearnedCount(beginnerProgress.get(1) + intermediateProgress.get(1) + advancedProgress.get(1));
        ProgressData.instance.setMasteredCount(beginnerProgress.get(2) + intermediateProgress.get(2) + advancedProgress.get(2));

        // needsRecount, called right after this in doInBackground, compares the grouped IDs
        // against these counts.
        basicCount = beginnerProgress.get(0);
        intermediateCount = intermediateProgress.get(0);
        advancedCount = advancedProgress.get(0);

        // Loads the milestone flags once; buildTestStats later updates this same instance without
        // reloading.
        EventsData.load(context);
        // Learned milestones below 30 only set a flag in the progress event; from 30 up, each one
        // also gets its own named event. Mastered milestones use 10 as that limit.
        logMilestones(beginnerProgress.get(1) + intermediateProgress.get(1) + advancedProgress.get(1),
                EventsData.instance.getLearnedMilestones(), "learned", 30);
        logMilestones(beginnerProgress.get(2) + intermediateProgress.get(2) + advancedProgress.get(2),
                EventsData.instance.getMasteredMilestones(), "mastered", 10);
        EventsData.save(context);
        return wordProgress;
    }

    /**
     * Splits table_words _id values by level in cursor order, then stores each level's IDs in
     * ProgressData, grouped by the first letter of the word.
     */
    private void updateWordLists() {
        AssetDatabaseHelper wordsDB = new AssetDatabaseHelper(context, "phrasal_verbs_words.db", 1);
        SQLiteDatabase wordsDataBase = wordsDB.getReadableDatabase();
        Cursor cursorWords = wordsDataBase.query("table_words", null, null, null, null, null, null);

        ArrayList<Integer> basicVerbs = new ArrayList<>();
        ArrayList<Integer> intermediateVerbs = new ArrayList<>();
        ArrayList<Integer> advancedVerbs = new ArrayList<>();
        if (cursorWords.moveToFirst()) {
            do {
                String level = cursorWords.getString(cursorWords.getColumnIndex("level"));
                switch (level) {
                    case "basic": {
                        basicVerbs.add(cursorWords.getInt(cursorWords.getColumnIndex("_id")));
                        break;
                    }
                    case "intermediate": {
                        intermediateVerbs.add(cursorWords.getInt(cursorWords.getColumnIndex("_id")));
                        break;
                    }
                    case "advanced": {
                        advancedVerbs.add(cursorWords.getInt(cursorWords.getColumnIndex("_id")));
                        break;
                    }
                }
            } while (cursorWords.moveToNext());
        }
        // groupByFirstLetter moves this same cursor around, so it is closed only after all three
        // calls.
        ProgressData.instance.setBasicWordGroups(groupByFirstLetter(basicVerbs, cursorWords));
        ProgressData.instance.setIntermediateWordGroups(groupByFirstLetter(intermediateVerbs, cursorWords));
        ProgressData.instance.setAdvancedWordGroups(groupByFirstLetter(advancedVerbs, cursorWords));

        cursorWords.close();
        wordsDB.close();
    }

    /**
     * Always logs a "progress" event carrying a flag named after the milestone, such as
     * learned_50. Only when the milestone reaches limit does it also log an event with that name
     * and the active-day counts, so with limit 30, learned_20 gets only the progress event.
     */
    private void logProgressEvent(String name, int count, int limit) {
        if (count >= limit) {
            Bundle bundle = new Bundle();
            bundle.putInt("day_active", EventsData.instance.getActiveDays());
            bundle.putInt("day_active_in_row", EventsData.instance.getActiveDaysInRow());
            analytics.logEvent(name + "_" + count, bundle);
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean(name + "_" + count, true);
        analytics.logEvent("progress", bundle);
    }

    /**
     * Logs each milestone whose threshold count has reached and that isn't flagged yet, then flags
     * it so later runs skip it. For example, count 25 with {10: false, 20: true, 50: false} logs
     * 10 only. HashMap order decides the order of the events.
     */
    private void logMilestones(int count, HashMap<Integer, Boolean> milestones, String type, int limit) {
        for (Map.Entry<Integer, Boolean> entry : milestones.entrySet()) {
            if (count >= entry.getKey() && !entry.getValue()) {
                logProgressEvent(type, entry.getKey(), limit);
                // Replacing the value of an existing key is not a structural change, so the
                // iteration goes on.
                milestones.put(entry.getKey(), true);
            }
        }
    }

    /**
     * Uses the configuration locale, or Locale.US if reading it throws. dates[0] is now and
     * dates[i] is i days back, so dates[6] is six days ago; the same array is kept for countDate
     * and returned for ProgressData.
     */
    private Calendar[] buildCalendars() {
        Locale currentLocale = Locale.US;
        try {
            Resources resources = context.getResources();
            Configuration config = resources.getConfiguration();
            currentLocale = config.locale;
        } catch (Exception e) {
            e.printStackTrace();
        }
        formatter = new SimpleDateFormat("yyyy-MM-dd", currentLocale);
        for (int i = 0; i < dates.length; i++) {
            dates[i] = Calendar.getInstance();
            dates[i].add(Calendar.DAY_OF_MONTH, -i);
        }
        return dates;
    }

    /**
     * Reads the word at the cursor position equal to each ID and splits the IDs into runs of the
     * same first letter, in the given order, starting from 'a'. For example, act, ask, back, call
     * yields [[act, ask], [back], [call]]: at back the letter changes, [act, ask] is closed, and
     * back is checked again against b. A letter that reappears after another starts a new group.
     */
    private ArrayList<ArrayList<Integer>> groupByFirstLetter(ArrayList<Integer> verbIDs, Cursor cursor) {
        ArrayList<ArrayList<Integer>> verbs = new ArrayList<>();
        if (cursor.moveToFirst()) {
            char lastLetter = 'a';
            ArrayList<Integer> temp = new ArrayList<>();
            for (int i = 0; i < verbIDs.size(); i++) {
                cursor.moveToPosition(verbIDs.get(i));
                String verb = cursor.getString(cursor.getColumnIndex("word"));
                char firstLetter = verb.toLowerCase().charAt(0);
                if (("" + firstLetter).equals("" + lastLetter)) {
                    temp.add(verbIDs.get(i));
                } else {
                    if (temp.size() > 0) {
                        verbs.add(temp);
                    }
                    temp = new ArrayList<>();
                    // re-check the same word against the new letter
                    i--;
                    lastLetter = firstLetter;
                }
            }
            // The last run is added even when empty, so no IDs gives one empty group; a first word
            // not starting with 'a' leaves the empty first run out.
            verbs.add(temp);
        }
        return verbs;
    }

    @Override
    protected Void doInBackground(Void... params) {
        analytics = FirebaseAnalytics.getInstance(context);
        // Loads saved progress first; this line is outside the try, so a failure here isn't
        // caught.
        ProgressData.load(context);
        try {
            ProgressData.instance.setDayDates(buildCalendars());
            ProgressData.instance.setLevelProgress(buildWordStats());

            if (needsRecount()) { // regroup the word lists when they hold fewer words than the database
                updateWordLists();
            }
            ProgressData.instance.setStatsByType(buildTestStats());
            ProgressData.instance.setDailyLearned(dailyProgressFirstRep);
            ProgressData.instance.setDailyMastered(dailyProgressMastered);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Saves whatever the steps set before any exception, together with the values loaded
        // above.
        ProgressData.save(context);

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }
}

/*
 * Builds today's review sets for the phrasal-verb trainer and saves them through AppData. It pulls
 * test verbs and practice verbs from two asset databases. For each chosen level, doInBackground
 * passes a shuffled list of row positions to fillWords. fillWords walks the word table and the
 * progress table with the same positions, and adds each due word to the shared tests or practicals
 * list until that list's cap is reached. The merged lists are then shuffled and trimmed, the saved
 * hidden verbs are appended to the tests, and both lists are stored.
 */
package com.veltario.phrasalverbs.tasks;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import com.veltario.phrasalverbs.examples.AssetDatabaseHelper;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.ProgressData;
import com.veltario.phrasalverbs.model.RewardedBonuses;
import com.veltario.phrasalverbs.model2.Word;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;

/**
 * Runs its selection in doInBackground, off the UI thread, because every fillWords call opens and
 * fully scans two databases.
 */
public class AchievementTask extends AsyncTask<Void, Void, Void> {

    /**
     * Used both to open the asset databases and for every AppData, purchase and bonus lookup.
     */
    private Context context;

    /**
     * Filled across all fillWords calls in one run, so the size limits apply to the combined total
     * of all levels, not to each level.
     */
    private ArrayList<Word> tests = new ArrayList<>();
    private ArrayList<Word> practicals = new ArrayList<>();

    public AchievementTask(Context context, Toast toast) {
        this.context = context;
    }


    /*
        This method joins the index lists into one shuffled list
     */
    private ArrayList<Integer> shuffledIndexes(ArrayList<ArrayList<Integer>> lists) {
        ArrayList<Integer> indexList = new ArrayList<>();

        for (ArrayList<Integer> list : lists) {
            indexList.addAll(list);
        }
        // Shuffling keeps the early break in fillWords from always favouring the first groups'
        // rows; duplicate positions across groups are kept, and an empty input gives an empty
        // list.
        Collections.shuffle(indexList);

        return indexList;
    }


    /*
        Based on a given list w/indexes, this method loads the words that are due for repetition
        into the tests and practicals lists.
     */
    private void fillWords(ArrayList<Integer> indexes, int verbsInSet, int practicalsInSet) {
        SQLiteDatabase phrasalVerbsMainDB;
        Cursor phrasalVerbsMainCursor;
        // Each call opens fresh helpers and reads the whole of both tables, then closes everything
        // at the end.
        AssetDatabaseHelper phrasalVerbsMainHelper = new AssetDatabaseHelper
                (context, "phrasal_verbs_words.db", 1);
        phrasalVerbsMainDB = phrasalVerbsMainHelper.getReadableDatabase();
        phrasalVerbsMainCursor = phrasalVerbsMainDB.query(
                "table_words",
                null,
                null,
                null,
                null,
                null,
                null
        );

        SQLiteDatabase phrasalVerbsProgressDB;
        Cursor phrasalVerbsProgressCursor;
        AssetDatabaseHelper phrasalVerbsProgressHelper = new AssetDatabaseHelper
                (context, "phrasal_verbs_words_progress.db", 1);
        phrasalVerbsProgressDB = phrasalVerbsProgressHelper.getReadableDatabase();
        phrasalVerbsProgressCursor = phrasalVerbsProgressDB.query(
                "table_words_progress",
                null,
                null,
                null,
                null,
                null,
                null
        );

        // current date
        Calendar now = Calendar.getInstance();

        // Calendar for the next repeat date from the DB
        if (phrasalVerbsProgressCursor.moveToFirst() && phrasalVerbsMainCursor.moveToFirst()) {
            // A single Calendar is reused for every row; it is reset from next_repeat_date before
            // each check.
            Calendar calendar = Calendar.getInstance();

            // Each index is used as the row position in both cursors, so row N of table_words and
            // row N of table_words_progress must describe the same verb.
            for (int index : indexes) {
                // move respective orders to current positions
                phrasalVerbsMainCursor.moveToPosition(index);
                phrasalVerbsProgressCursor.moveToPosition(index);

                // next repeat date in millis:
                calendar.setTimeInMillis(
                        phrasalVerbsProgressCursor.getLong(
                                phrasalVerbsProgressCursor.getColumnIndex("next_repeat_date")
                        )
                );

                // if this verb goes to the tests:
                if ((tests.size() < verbsInSet)
                        // learning
                        && phrasalVerbsProgressCursor.getInt(phrasalVerbsProgressCursor.getColumnIndex("is_learning")) == 1
                        // already repeated
                        && phrasalVerbsProgressCursor.getInt(phrasalVerbsProgressCursor.getColumnIndex("repeat_calc")) > 0
                        && (phrasalVerbsProgressCursor.getInt(phrasalVerbsProgressCursor.getColumnIndex("repeat_calc")) < 4 || phrasalVerbsProgressCursor.getInt(phrasalVerbsProgressCursor.getColumnIndex("repeat_calc")) == 6)
                        && (now.getTime().after(calendar.getTime()))
                    ) {

                    // If a Word cannot be built from the two rows, the stack trace is printed and
                    // the row is skipped, so the set can come out smaller than the limit.
                    try {
                        Word word = Word.fromCursors(context, phrasalVerbsMainCursor, phrasalVerbsProgressCursor);
                        tests.add(word);
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }

                // if this verb must be practised:
                if ((practicals.size() < practicalsInSet)
                        // learning
                        && phrasalVerbsProgressCursor.getInt(phrasalVerbsProgressCursor.getColumnIndex("is_learning")) == 1
                        && phrasalVerbsProgressCursor.getInt(phrasalVerbsProgressCursor.getColumnIndex("repeat_calc")) >= 4
                        && phrasalVerbsProgressCursor.getInt(phrasalVerbsProgressCursor.getColumnIndex("repeat_calc")) < 11
                        && (now.getTime().after(calendar.getTime()))
                    ) {

                    // A row with repeat_calc 6 meets both the test condition and this one, so the
                    // same word can end up in both lists.
                    try {
                        Word word = Word.fromCursors(context, phrasalVerbsMainCursor, phrasalVerbsProgressCursor);
                        practicals.add(word);
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }

                // stop when both collections are filled:
                if ((tests.size() >= verbsInSet)
                        && (practicals.size() >= practicalsInSet)) {
                    // Ends the scan once both lists are full; otherwise the loop runs through
                    // every index in the list.
                    break;
                }
            }
        }

        // Each cursor is closed before its database, and each database before its helper.
        phrasalVerbsMainCursor.close();
        phrasalVerbsMainDB.close();
        phrasalVerbsMainHelper.close();
        phrasalVerbsProgressCursor.close();
        phrasalVerbsProgressDB.close();
        phrasalVerbsProgressHelper.close();
    }


    @Override
    protected Void doInBackground(Void... voids) {
        // When no level is chosen, basic is switched on so that at least the basic fill below can
        // run.
        if (!AppData.instance.isLanguageLevelChosen(context, "advanced")
                && !AppData.instance.isLanguageLevelChosen(context, "intermediate")
                && !AppData.instance.isLanguageLevelChosen(context, "basic")) {
            AppData.instance.setLanguageLevelChoice(context, "basic", true);
        }

        // get parameters from the word learning index
        int verbsInTests = (int)(AppData.instance.getWordLearningIndex() * 1.9f); // number of verbs in tests
        // The casts truncate toward zero: with a learning index of 5, tests get 9 (from 9.5) and
        // practicals 12, and the caps below become 25 and 30.
        int verbsInPracticals = (int)(AppData.instance.getWordLearningIndex() * 2.4f); // number of verbs in practicals
        int maxInTests = (int)(AppData.instance.getWordLearningIndex() * 5f); // predetermined number for the tests
        int maxInPractical = (int)(AppData.instance.getWordLearningIndex() * 6f); // predetermined number for the practicals

        // verbs are filled from the chosen levels that are purchased or unlocked:
        if (AppData.instance.isLanguageLevelChosen(context, "advanced") && (
                AppData.instance.hasPurchase(context, "advanced")
                        || AppData.instance.hasPurchase(context, "premium")
                        || RewardedBonuses.isUnlockedToday(context, "advanced")
                )) {
            // The levels run in the order advanced, intermediate, basic, and the limits are
            // shared, so an earlier level can fill a list before a later level adds to it.
            fillWords(shuffledIndexes(ProgressData.instance.getAdvancedWordGroups()), verbsInTests, verbsInPracticals);
        }
        if (AppData.instance.isLanguageLevelChosen(context, "intermediate") && (
                AppData.instance.hasPurchase(context, "intermediate")
                        || AppData.instance.hasPurchase(context, "premium")
                        || RewardedBonuses.isUnlockedToday(context, "intermediate")
                )) {
            fillWords(shuffledIndexes(ProgressData.instance.getIntermediateWordGroups()), verbsInTests, verbsInPracticals);
        }
        // Basic needs no purchase or daily unlock, only the level choice.
        if (AppData.instance.isLanguageLevelChosen(context, "basic")) {
            fillWords(shuffledIndexes(ProgressData.instance.getBasicWordGroups()), verbsInTests, verbsInPracticals);
        }

        // shuffle final set:
        Collections.shuffle(tests);
        // Shuffling before the trim means the words kept are picked at random rather than by level
        // order.
        Collections.shuffle(practicals);

        // get sublist for the predetermined number
        if (tests.size() > maxInTests) {
            // subList returns a view of the list, so it is copied into a new ArrayList before
            // being stored.
            tests = new ArrayList<>(tests.subList(0, maxInTests));
        }
        if (practicals.size() > maxInPractical) {
            practicals = new ArrayList<>(practicals.subList(0, maxInPractical));
        }

        // add the hidden verbs to the tests
        // and save it:
        AppData.load(context);
        // AppData is loaded again before the hidden verbs are read, and the saved set is cleared
        // only when it held something.
        if (AppData.instance.getHiddenVerbs().size() > 0) {
            for (Word unshown: AppData.instance.getHiddenVerbs()) {
                boolean shown = false; // true when the verb is listed; false by default.
                for (Word verb : tests) {
                    // Words are matched case-insensitively by their text, so a hidden verb that is
                    // already in the tests is not added twice.
                    if (verb.getWord().equalsIgnoreCase(unshown.getWord())) {
                        shown = true;
                        break;
                    }
                }
                if (!shown) {
                    // Hidden verbs are appended after the trim, so the tests list can grow past
                    // maxInTests.
                    tests.add(unshown);
                }
            }
            // empty the list of unshown verbs after moving them to the Tests section:
            AppData.instance.setHiddenVerbs(new HashSet<Word>());
        }
        // Both lists replace the stored sets, and the save that follows persists them together
        // with the cleared hidden verbs.
        AppData.instance.setTestVerbs(tests);
        AppData.instance.setPracticeVerbs(practicals);
        AppData.save(context);

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }
}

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
import java.util.Collections;

/**
 * Picks words that are being learned and were never repeated, from the chosen levels that are
 * bought or unlocked. The result is stored as AppData's learned verbs.
 */
public class ProgressLoadTask extends AsyncTask<Void, Void, Void> {

    private Context context;

    public ProgressLoadTask(Context context, Toast toast) {
        this.context = context;
    }


    /*
        This method joins the index lists into one shuffled list
     */
    private ArrayList<Integer> shuffledIndexes(ArrayList<ArrayList<Integer>> lists) {
        // Indexes present in several lists are kept as duplicates, and the order is random on
        // every call.
        ArrayList<Integer> indexList = new ArrayList<>();

        for (ArrayList<Integer> list : lists) {
            indexList.addAll(list);
        }
        Collections.shuffle(indexList);

        return indexList;
    }


    /*
        Based on a given list w/indexes, this method loads the words that are being learned
        and have not been repeated yet, until the limit is reached.
     */
    private ArrayList<Word> loadWords(ArrayList<Integer> indexes, int limit) {
        // Each index is used as a row position in both tables, so row N of table_words and row N
        // of table_words_progress must describe the same word.
        ArrayList<Word> words = new ArrayList<>();

        SQLiteDatabase phrasalVerbsMainDB;
        Cursor phrasalVerbsMainCursor;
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
        // column indexes for is_learning and repeat_calc
        int index_learning = phrasalVerbsProgressCursor.getColumnIndex("is_learning");
        int index_calculation = phrasalVerbsProgressCursor.getColumnIndex("repeat_calc");
        // If either table has no rows, the result is an empty list.
        if (phrasalVerbsProgressCursor.moveToFirst() && phrasalVerbsMainCursor.moveToFirst()) {
            for (int index : indexes) {
                phrasalVerbsMainCursor.moveToPosition(index);
                phrasalVerbsProgressCursor.moveToPosition(index);

                // if both conditions are matched:
                // if word is being learned && it has not been repeated yet
                if (
                        // learning
                        phrasalVerbsProgressCursor.getInt(index_learning) == 1
                                // not repeated yet
                                && phrasalVerbsProgressCursor.getInt(index_calculation) == 0) {

                    Word word = Word.fromCursors(context, phrasalVerbsMainCursor, phrasalVerbsProgressCursor);
                    words.add(word);
                }

                // The limit is checked after each candidate. With limit 0 or below, at most one
                // word is returned.
                if (words.size() >= limit) {
                    break;
                }
            }
        }

        phrasalVerbsMainCursor.close();
        phrasalVerbsMainDB.close();
        phrasalVerbsProgressCursor.close();
        phrasalVerbsProgressDB.close();

        return words;
    }


    @Override
    protected Void doInBackground(Void... voids) {
        // Falls back to "basic" so that at least the basic branch below can run.
        if (!AppData.instance.isLanguageLevelChosen(context, "advanced")
                && !AppData.instance.isLanguageLevelChosen(context, "intermediate")
                && !AppData.instance.isLanguageLevelChosen(context, "basic")) {
            AppData.instance.setLanguageLevelChoice(context, "basic", true);
        }

        // Loads AppData before the learning index is read.
        AppData.load(context);

        // get parameters from the word learning index
        int verbsInSet = (int)(AppData.instance.getWordLearningIndex() * 2.4f); // number of verbs in every collection (set)
        int numberToLearn = (int)(AppData.instance.getWordLearningIndex() * 6f); // maximum number of verbs in the list

        // create the empty List and load verbs into it
        ArrayList<Word> words = new ArrayList<>();

        // verbs are loaded from the chosen levels that are purchased or unlocked:
        if (AppData.instance.isLanguageLevelChosen(context, "advanced") && (
                AppData.instance.hasPurchase(context, "advanced")
                        || AppData.instance.hasPurchase(context, "premium")
                        || RewardedBonuses.isUnlockedToday(context, "advanced")
                )) {
            // Limits are cumulative totals. With verbsInSet 12, the running total is capped at 12
            // after advanced, 24 after intermediate and 36 after basic. A skipped level leaves its
            // room to the next one.
            words.addAll(loadWords(shuffledIndexes(ProgressData.instance.getAdvancedWordGroups()), verbsInSet));
        }
        if (AppData.instance.isLanguageLevelChosen(context, "intermediate") && (
                AppData.instance.hasPurchase(context, "intermediate")
                        || AppData.instance.hasPurchase(context, "premium")
                        || RewardedBonuses.isUnlockedToday(context, "intermediate")
                )) {
            words.addAll(loadWords(shuffledIndexes(ProgressData.instance.getIntermediateWordGroups()), verbsInSet * 2 - words.size()));
        }
        if (AppData.instance.isLanguageLevelChosen(context, "basic")) {
            words.addAll(loadWords(shuffledIndexes(ProgressData.instance.getBasicWordGroups()), verbsInSet * 3 - words.size()));
        }

        // Reloads right before the writes, so the save starts from the persisted state rather than
        // the copy loaded earlier.
        AppData.load(context);
        // With fewer than 4 words, the no-op flag is set and the list is left unshuffled.
        if (words.size() < 4) {
            AppData.instance.setNoOpFlag(true);
        } else {
            AppData.instance.setNoOpFlag(false);
            Collections.shuffle(words);
        }

        // get sublist for the predetermined number
        if (words.size() > numberToLearn) {
            words = new ArrayList<>(words.subList(0, numberToLearn));
        }
        AppData.instance.setLearnedVerbs(words);
        AppData.save(context);

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }
}

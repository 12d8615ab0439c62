/*
 * Holds one phrasal verb with its level, eight meaning slots, up to two examples per meaning and a
 * fixed translation text, built from the current rows of two cursors: one over the words table and
 * one over the progress table. Learning state is not kept in the object. The learning flag, repeat
 * count and dates are read and written straight in table_words_progress of
 * phrasal_verbs_words_progress.db by _id, each call opening and closing its own helper. Meaning
 * edits go to table_words of phrasal_verbs_words.db. Words order naturally by level and, through
 * WordPriorityComparator, by priority.
 */
package com.veltario.phrasalverbs.model2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veltario.phrasalverbs.examples.AssetDatabaseHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class Word implements Serializable, Comparable<Word> {
    private int wordId;
    private String word;
    private String level;
    private ArrayList<String> meanings;
    private ArrayList<ArrayList<String>> examples;

    private String translation;
    /**
     * Starts as the repeat_calc value read at load time; later changes through setPriority stay in
     * memory and are not written back.
     */
    private int priority;

    /**
     * Only the repeat count is kept, as the priority; the learning flag and the three dates passed
     * in are not stored in the object.
     */
    public Word(int wordId, String word, String level, ArrayList<String> meanings, ArrayList<ArrayList<String>> examples,
                String translation, boolean isLearning, int repeatCalc, Calendar firstRepeatDate, Calendar nextRepeatDate, Calendar masteredDate) {
        this.wordId=wordId;
        this.word = word;
        this.level = level;
        this.meanings = meanings;
        this.examples = examples;
        this.translation = translation;
        this.priority = repeatCalc;
    }
    public void setCalendar (Calendar nextRepeatDate) {

    }

    /**
     * The wordId argument, not the field, selects the row. Nothing is written when no progress row
     * has that _id, since the update runs only after the query finds one, and no row is inserted.
     */
    private void updateProgressLong(Context context, String key, int wordId, long value) {
        AssetDatabaseHelper helper = new AssetDatabaseHelper(context, "phrasal_verbs_words_progress.db", 1);
        SQLiteDatabase database = helper.getWritableDatabase();

        Cursor wordCursor = database.query("table_words_progress", null,
                "_id = ?", new String[]{Integer.toString(wordId)},
                null, null, null);

        if (wordCursor.moveToFirst()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(key, value);
            database.update("table_words_progress", contentValues, "_id = ?", new String[]{Integer.toString(wordId)});
        }

        wordCursor.close();
        helper.close();
    }

    /**
     * Stores true as 1 and false as 0, the values isLearning and fromCursors test against 1.
     */
    private void updateProgressFlag(Context context, String key, int wordId, boolean value) {
        if (value){
            updateProgressLong(context, key, wordId, 1);
        } else {
            updateProgressLong(context, key, wordId, 0);
        }
    }

    /**
     * Returns the same text whatever the context or id.
     */
    private static String noTranslationMessage(Context context, int wordId) {
        return "There is no translation available for your location";
    }

    /**
     * Maps the CEFR levels A1 to C2 onto 1 to 6; any other string gives 0, so unknown levels sort
     * first, and a null level throws, as switch on a String does.
     */
    private int levelIndex(String level) {
        int index = 0;
        switch (level) {
            case "A1":
                index = 1;
                break;
            case "A2":
                index = 2;
                break;
            case "B1":
                index = 3;
                break;
            case "B2":
                index = 4;
                break;
            case "C1":
                index = 5;
                break;
            case "C2":
                index = 6;
                break;
        }
        return index;
    }

    /**
     * Reads whatever row each cursor is on now, so the caller must position both first, as
     * fromCursorsAt does. An empty word string yields null, but only after every column has been
     * read.
     */
    public static Word fromCursors(Context context, Cursor wordCursor, Cursor progressCursor) {
        int wordId_i = wordCursor.getColumnIndex("_id");
        int word_i = wordCursor.getColumnIndex("word");
        int level_i = wordCursor.getColumnIndex("level");

        // There are always eight meaning slots; a NULL meaning cell still adds an entry, which is
        // then null.
        int[] meaning_i = new int[8];
        meaning_i[0] = wordCursor.getColumnIndex("meaning_0");
        meaning_i[1] = wordCursor.getColumnIndex("meaning_1");
        meaning_i[2] = wordCursor.getColumnIndex("meaning_2");
        meaning_i[3] = wordCursor.getColumnIndex("meaning_3");
        meaning_i[4] = wordCursor.getColumnIndex("meaning_4");
        meaning_i[5] = wordCursor.getColumnIndex("meaning_5");
        meaning_i[6] = wordCursor.getColumnIndex("meaning_6");
        meaning_i[7] = wordCursor.getColumnIndex("meaning_7");

        final ArrayList<String> meanings = new ArrayList<String>();
        final ArrayList<ArrayList<String>> examples = new ArrayList<ArrayList<String>>();
        int wordId = wordCursor.getInt(wordId_i);
        String word = wordCursor.getString(word_i);

        String level = wordCursor.getString(level_i);

        //parse meanings
        for (int i_meaning = 0; i_meaning < 8; i_meaning++) {
            meanings.add(wordCursor.getString(meaning_i[i_meaning]));
        }

        //parse examples
        for (int i_meaning = 0; i_meaning < meanings.size(); i_meaning++) {
            ArrayList<String> examplesPerMeaning = new ArrayList<String>();
            // Column names join the meaning index and the example index, so meaning 3 reads
            // example_30 and example_31.
            int[] example_i = new int[]{wordCursor.getColumnIndex("example_" + i_meaning + "0"),
                    wordCursor.getColumnIndex("example_" + i_meaning + "1")};

            for (int i_example = 0; i_example < 2; i_example++) {
                // Stops at the first null, empty or single-space example, so a blank first example
                // means the second is not read even if filled. The possibly empty list is still
                // added, which keeps examples aligned with meanings by index.
                if (wordCursor.getString(example_i[i_example]) == null || wordCursor.getString(example_i[i_example]).equals("") || wordCursor.getString(example_i[i_example]).equals(" ")) {
                    break;
                }
                examplesPerMeaning.add(wordCursor.getString(example_i[i_example]));
            }
            examples.add(examplesPerMeaning);
        }

        //Now read fron progressCursor
        int isLearning_i = progressCursor.getColumnIndex("is_learning");
        int repeatCalc_i = progressCursor.getColumnIndex("repeat_calc");
        int firstRepeatDate_i = progressCursor.getColumnIndex("first_repeat_date");
        int nextRepeatDate_i = progressCursor.getColumnIndex("next_repeat_date");
        int masteredDate_i = progressCursor.getColumnIndex("mastered_date");

        Calendar firstRepeatDate = Calendar.getInstance();
        Calendar nextRepeatDate = Calendar.getInstance();
        Calendar masteredDate = Calendar.getInstance();

        // Only 1 counts as learning; any other stored value is false.
        boolean isLearning = progressCursor.getInt(isLearning_i) == 1;
        int repeatCalc = progressCursor.getInt(repeatCalc_i);
        // Stored dates are milliseconds since the epoch, so a stored 0 gives the epoch itself.
        firstRepeatDate.setTimeInMillis(progressCursor.getLong(firstRepeatDate_i));
        nextRepeatDate.setTimeInMillis(progressCursor.getLong(nextRepeatDate_i));
        masteredDate.setTimeInMillis(progressCursor.getLong(masteredDate_i));

        String translation = noTranslationMessage(context, wordId);

        if (word.equals("")) {
            return null;
        } else {
            return new Word(wordId, word, level, meanings, examples, translation, isLearning, repeatCalc, firstRepeatDate, nextRepeatDate, masteredDate);
        }
    }

    /**
     * Rows are paired only by position: the word table and the progress table must list the same
     * words in the same order, or a word is joined with another word's progress.
     */
    public static Word fromCursorsAt(Context context, Cursor wordCursor, Cursor progressCursor, int position) {
        wordCursor.moveToPosition(position);
        progressCursor.moveToPosition(position);
        return fromCursors(context, wordCursor, progressCursor);
    }

    /**
     * Queries every row of both tables without ordering and builds the word at position. It then
     * closes both cursors and helpers; the returned Word keeps its own strings and lists, so it
     * stays usable after the close.
     */
    public static Word loadFromDatabases(Context context, String wordDatabase, int wordDatabaseVersion, String wordTable,
                                         String wordProgressDatabase, int wordProgressDatabaseVersion, String wordProgressTable, int position) {
        final Cursor wordCursor, progressCursor;
        AssetDatabaseHelper wordDatabaseHelper = new AssetDatabaseHelper(context, wordDatabase, wordDatabaseVersion);
        SQLiteDatabase wordDatabase_S = wordDatabaseHelper.getReadableDatabase();
        AssetDatabaseHelper wordProgressDatabaseHelper = new AssetDatabaseHelper(context, wordProgressDatabase, wordProgressDatabaseVersion);
        SQLiteDatabase wordProgressDatabase_S = wordProgressDatabaseHelper.getWritableDatabase();

        wordCursor = wordDatabase_S.query(wordTable, null, null, null, null, null, null);
        progressCursor = wordProgressDatabase_S.query(wordProgressTable, null, null, null, null, null, null);

        Word word = fromCursorsAt(context, wordCursor, progressCursor, position);
        wordCursor.close();
        progressCursor.close();
        wordDatabaseHelper.close();
        wordProgressDatabaseHelper.close();
        return word;
    }


    /**
     * Returns 0 when no row has this _id, which callers see as not learning, a repeat count of 0,
     * or the epoch as next date.
     */
    private long readProgressLong(Context context, int wordId, String key) {
        long value = 0;
        AssetDatabaseHelper helper = new AssetDatabaseHelper(context, "phrasal_verbs_words_progress.db", 1);
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor wordCursor = database.query("table_words_progress", null, "_id = ?", new String[]{Integer.toString(wordId)}, null, null, null);

        int column_i = wordCursor.getColumnIndex(key);

        if (wordCursor.moveToFirst()) {
            value = wordCursor.getLong(column_i);
        }

        wordCursor.close();
        helper.close();
        return value;
    }

    public String getWord() {
        return word;
    }

    public boolean isLearning(Context context, int wordId) {
        return readProgressLong(context, wordId, "is_learning")==1;
    }

    /**
     * Changes only the database column meaning_<index>, for index 0 to 7, while this object's
     * meanings list stays as it was (setMeaning changes that instead). Any exception from the
     * update is printed and swallowed.
     */
    public void updateMeaning(Context context, int wordId, int index, String newMeaning) {
        AssetDatabaseHelper helper = new AssetDatabaseHelper(context, "phrasal_verbs_words.db", 1);
        SQLiteDatabase database = helper.getWritableDatabase();

        Cursor wordCursor = database.query("table_words", null,
                "_id = ?", new String[]{Integer.toString(wordId)},
                null, null, null);

        final String meaningStr = "meaning_" + index;

        if (wordCursor.moveToFirst()) {
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put(meaningStr, newMeaning);
                database.update("table_words", contentValues, "_id = ?", new String[]{Integer.toString(wordId)});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        wordCursor.close();
        helper.close();
    }
    public void setFirstRepeatDate(Context context, int wordId, long firstRepeatDateValue) {
        updateProgressLong(context, "first_repeat_date", wordId, firstRepeatDateValue);
    }
    public void setLearning(Context context, int wordId, boolean isLearningValue) {
        updateProgressFlag(context, "is_learning", wordId, isLearningValue);
    }
    public void setMasteredDate(Context context, int wordId, long masteredDateValue) {
        updateProgressLong(context, "mastered_date", wordId, masteredDateValue);
    }

    /**
     * Memory only; index must lie in 0 to 7, the eight slots fromCursors creates.
     */
    public void setMeaning(int index, String newMeaning) {
        this.meanings.set(index, newMeaning);
    }
    public void setNextRepeatDate(Context context, int wordId, long nextRepeatDateValue) {
        updateProgressLong(context, "next_repeat_date", wordId, nextRepeatDateValue);
    }

    public void setPriority(int priorityValue) {
        this.priority = priorityValue;
    }
    public void setRepeatCalc(Context context, int wordId, int repeatCalcValue) {
        updateProgressLong(context, "repeat_calc", wordId, repeatCalcValue);
    }

    public ArrayList<ArrayList<String>> getExamples() {
        return examples;
    }
    public String getLevel() {
        return level;
    }
    public int getId() {
        return wordId;
    }
    /**
     * A meaning may pack parts separated by "~"; this returns the part before the first one, so
     * "a~b~c" gives "a", and an entry with no "~" comes back whole.
     */
    public String getMainMeaning(int index) {
        ArrayList<String> meaningsArray = new ArrayList<String>(Arrays.asList(meanings.get(index).split("~")));
        return meaningsArray.get(0);
    }

    /**
     * For entries with "~" the first part is dropped and the rest are joined with no separator, so
     * "a~b~c" gives "bc". Entries without "~" pass through unchanged, one output entry per slot.
     */
    public ArrayList<String> getMeanings() {
        ArrayList<String> meaningsArray = new ArrayList<String>();
        for (String meaningIterator: meanings) {
            if (meaningIterator.contains("~")) {
                ArrayList<String> fullEntry = new ArrayList<String>(Arrays.asList(meaningIterator.split("~")));

                //delete comment from fullEntry
                StringBuilder justEntry = new StringBuilder();
                for (int i=1; i<fullEntry.size(); i++) {
                    justEntry.append(fullEntry.get(i));
                }
                meaningsArray.add(justEntry.toString());
            } else {
                meaningsArray.add(meaningIterator);
            }
        }
        return meaningsArray;
    }


    /**
     * Reads straight from the progress table, not from the object.
     */
    public Calendar getNextRepeatDate(Context context, int wordId) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(readProgressLong(context, wordId, "next_repeat_date"));
        return calendar;
    }
    public int getPriority() {
        return priority;
    }
    public int getRepeatCalc(Context context, int wordId) {
        return (int) readProgressLong(context, wordId, "repeat_calc");
    }
    public String getTranslation() {
        return translation;
    }

    @Override
    public int compareTo(Word another) {
        // Ascending by level: a B1 word against an A2 word gives 3 - 2 = 1, so B1 sorts after A2.
        return this.levelIndex(this.getLevel()) - this.levelIndex(another.getLevel());
    }
}

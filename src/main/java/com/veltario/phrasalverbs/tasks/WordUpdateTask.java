/*
 * Applies a batch of text edits to table_words in the background and shows a long toast afterwards
 * if any stored value changed. The input string holds records separated by ';', each made of
 * fields separated by '~': the row id first, then column:text pairs, so "3~word:give up" sets the
 * word of row 3. A field is written only when its text differs from the stored one.
 */
package com.veltario.phrasalverbs.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import com.veltario.phrasalverbs.examples.AssetDatabaseHelper;

/**
 * Updates words, meanings and examples in the words database.
 */

public class WordUpdateTask extends AsyncTask<String, Void, Void> {
    private Context context;
    /**
     * Set by the update helpers on the background thread and read by onPostExecute, which runs
     * after doInBackground returns.
     */
    private boolean updated = false;
    private Toast toast;
    private String successMessage = "DataBase has been successfully updated";

    public WordUpdateTask(Context context, Toast toast) {
        this.context = context;
        this.toast = toast;
    }

    /**
     * Writes only when the stored text differs, so resending the same data leaves updated false.
     * An unknown column or a null stored value throws inside the try, and only that field is
     * skipped.
     */
    private void updateExample(SQLiteDatabase db, Cursor cursor, String id, String tag, String newText) {
        try {
            String exampleDB = cursor.getString(cursor.getColumnIndex(tag));
            if (!exampleDB.equals(newText)) {
                updated = true;
                ContentValues cv = new ContentValues();
                cv.put(tag, newText);
                db.update("table_words", cv, "_id = ?", new String[]{id});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same compare-then-write as updateExample, for a meaning_ column.
     */
    private void updateMeaning(SQLiteDatabase db, Cursor cursor, String id, String tag, String newText) {
        try {
            String meaningDB = cursor.getString(cursor.getColumnIndex(tag));
            if (!meaningDB.equals(newText)) {
                updated = true;
                ContentValues cv = new ContentValues();
                cv.put(tag, newText);
                db.update("table_words", cv, "_id = ?", new String[]{id});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateWord(SQLiteDatabase db, Cursor cursor, String id, String newText) {
        try {
            String wordDB = cursor.getString(cursor.getColumnIndex("word"));
            if (!wordDB.equals(newText)) {
                updated = true;
                ContentValues cv = new ContentValues();
                cv.put("word", newText);
                db.update("table_words", cv, "_id = ?", new String[]{id});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the text before the first ':' names the column, and all the text after it is written.
     * The leading id column matches no branch and changes nothing.
     */
    private void applyChange(SQLiteDatabase db, Cursor cursor, String id, String rawColumnData) {
        String[] parts = rawColumnData.split(":", 2);
        if (parts[0].equals("word")) {
            // With no ':' in the field, the field is both the column name and the text.
            updateWord(db, cursor, id, parts[parts.length - 1]);
        } else if (parts[0].contains("meaning_")) {
            updateMeaning(db, cursor, id, parts[0], parts[parts.length - 1]);
        } else if (parts[0].contains("example_")) {
            updateExample(db, cursor, id, parts[0], parts[parts.length - 1]);
        }
    }

    @Override
    protected Void doInBackground(String... changes) {
        try {
            // Only the first argument is read.
            String[] rawRecords = changes[0].split(";");

            AssetDatabaseHelper wordsDB = new AssetDatabaseHelper(context, "phrasal_verbs_words.db", 1);
            SQLiteDatabase db = wordsDB.getWritableDatabase();
            Cursor cursor;
            for (String rawRecord : rawRecords) {
                String[] rawColumns = rawRecord.split("~");
                // A non-numeric id throws, and the catch below ends the whole batch; records
                // before it stay written.
                int id = Integer.parseInt(rawColumns[0]);

                // Queried anew for each record, so it sees rows already changed by earlier
                // records.
                cursor = db.query("table_words", null, null, null, null, null, null);
                // Positions start at 0; an id past the last row skips the record.
                if (cursor.moveToPosition(id)) {
                    for (String rawColumn : rawColumns) {
                        applyChange(db, cursor, "" + id, rawColumn);
                    }
                }
                cursor.close();
            }
            wordsDB.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs on the main thread; the shared toast gets its text and duration replaced before
        // showing.
        if (updated) {
            toast.setText(successMessage);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.show();
        }
    }
}

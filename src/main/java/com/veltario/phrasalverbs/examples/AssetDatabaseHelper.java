/*
 * Copies a prebuilt SQLite database from the app's assets into the app's databases directory when
 * no file of that name exists yet, then opens it through SQLiteOpenHelper. The constructor first
 * works out the shared databases directory, then copies if the file is missing, then opens the
 * database readable. Because onCreate and onUpgrade are empty, the helper never builds or migrates
 * a schema itself, and all content comes from the asset file. getLanguages separately returns a
 * fixed list of Language values.
 */
package com.veltario.phrasalverbs.examples;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.veltario.phrasalverbs.course.Language;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class AssetDatabaseHelper
        extends SQLiteOpenHelper {

    /**
     * Static, so every instance shares it and each constructor overwrites it. It ends in a slash
     * so a file name can be appended directly, and it must be set before databaseExists or
     * copyFromAssets run.
     */
    private static String databasePath = "";
    private final Context context;
    private SQLiteDatabase database;

    static {
        new ArrayList<>(Arrays.asList("ru", "uk", "ar", "ja", "hi", "fa", "ko", "zh", "th", "vi", "fr",
                "es", "pt", "de", "it", "tr", "pl"));
    }

    public AssetDatabaseHelper(Context context, String databaseFileName, int databaseVersion) {
        super(context, databaseFileName, null, databaseVersion);

        // From API 17 the directory comes from the application's dataDir. Older versions build it
        // from the package name under /data/data.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            databasePath = context.getApplicationInfo().dataDir + "/databases/";
        } else {
            databasePath = "/data/data/" + context.getPackageName() + "/databases/";
        }

        this.context = context;
        // Order matters: the path must already be set, and the copy must finish before
        // getReadableDatabase opens the file.
        copyIfMissing(databaseFileName);
        this.getReadableDatabase();
    }

    private boolean databaseExists(String fileName) {
        File database = new File(databasePath + fileName);
        return database.exists();
    }

    /**
     * The asset name and the target file name are the same. Data is streamed in 1024-byte chunks,
     * and the loop ends when read returns 0 or -1.
     */
    private void copyFromAssets(String fileName) throws IOException {

        InputStream in = context.getAssets().open(fileName);
        OutputStream out = new FileOutputStream(databasePath + fileName);

        byte[] buffer = new byte[1024];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
        out.flush();
        out.close();
        in.close();
    }


    /**
     * Opening and closing the helper first makes SQLiteOpenHelper create the databases directory
     * and a database file at that path, so FileOutputStream has a directory to write into. The
     * asset content then overwrites that file. An IOException is rethrown as an Error, which the
     * constructor does not catch.
     */
    private synchronized void copyIfMissing(String fileName) {

        if (!databaseExists(fileName)) {
            this.getReadableDatabase();
            this.close();

            try {
                copyFromAssets(fileName);
            } catch (IOException e) {
                throw new Error("ErrorCopyingDataBase");
            }

        }

    }

    /**
     * A new list is built on each call, so callers can change it without affecting later calls.
     */
    public static ArrayList<Language> getLanguages() {
        return new ArrayList<>(Arrays.asList(
                Language.ARABIC,
                Language.CHINESE,
                Language.CHINESE_MANDARIN,
                Language.CZECH,
                Language.CROATIAN,
                Language.GERMAN,
                Language.SPANISH,
                Language.FARSI,
                Language.FRENCH,
                Language.GREEK,
                Language.HINDI,
                Language.HUNGARIAN,
                Language.INDONESIAN,
                Language.ITALIAN,
                Language.JAPANESE,
                Language.KOREAN,
                Language.MALAYSIAN,
                Language.DUTCH,
                Language.DANISH,
                Language.NORWEGIAN,
                Language.SWEDISH,
                Language.FINNISH,
                Language.PORTUGUESE,
                Language.ROMANIAN,
                Language.POLISH,
                Language.RUSSIAN,
                Language.SERBIAN,
                Language.THAI,
                Language.TURKISH,
                Language.VIETNAMESE,
                Language.UKRAINIAN
        ));
    }

    /**
     * Closes the database field when it is set, then lets SQLiteOpenHelper close its own
     * connection.
     */
    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
        }

        super.close();
    }

    /**
     * Left empty because the tables come from the copied asset file.
     */
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Left empty, so raising databaseVersion neither migrates nor re-copies an existing file.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

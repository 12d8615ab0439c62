/*
 * Compares stored purchase values with a comma-separated list of product IDs. It reads purchase
 * columns from the first row of two asset databases into a map from feature key to stored value.
 * It splits the first task argument into IDs. Any stored non-empty value that isNotListed reports
 * as false has that purchase reset to an empty string through AppData, and a warning is queued. On
 * the UI thread, onPostExecute joins the queued warnings into one long toast.
 */
package com.veltario.phrasalverbs.tasks;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import com.veltario.phrasalverbs.examples.AssetDatabaseHelper;
import com.veltario.phrasalverbs.model.AppData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The task takes String arguments, but only the first one is read, and it must be present.
 */
public class WordsLoadTask extends AsyncTask<String, Void, Void> {

    private Context context;
    /**
     * The toast is supplied by the caller and only set up and shown in onPostExecute.
     */
    private Toast toast;

    /**
     * Filled in doInBackground and read in onPostExecute, which AsyncTask runs on the UI thread
     * after the background work ends.
     */
    private ArrayList<String> messages = new ArrayList<>();

    public WordsLoadTask(Context context, Toast toast) {
        this.context = context;
        this.toast = toast;
    }

    /**
     * Returns true only when pointer is non-null, non-empty, not "empty" and equal to no element
     * of list. For example, with list {"a","b"}: "c" gives true, while "b", "empty", "" or null
     * give false.
     */
    private boolean isNotListed(String[] list, String pointer) {
        boolean result = false;
        // Null, empty and "empty" pointers skip the search and keep the default false.
        if ((pointer != null) && (!pointer.equals(""))) {
            if (!pointer.equals("empty")) {
                for (String string : list) {
                    if (string.equals(pointer)) {
                        result = false;
                        return result;
                    }
                }
                result = true;
            }
        }

        return result;
    }

    @Override
    protected Void doInBackground(String... initData) {
        SQLiteDatabase phrasalVerbsMainDB;
        Cursor phrasalVerbsPurchasesBD;
        SQLiteDatabase phrasalVerbsPractice;
        Cursor phrasalVerbsPractice_db;

        Map<String, String> appPurchases = new HashMap<>();

        // PART FOR PURCHASES
        AssetDatabaseHelper phrasalVerbsMainHelper1 = new AssetDatabaseHelper
                (context, "phrasal_verbs_purchases.db", 1);
        phrasalVerbsMainDB = phrasalVerbsMainHelper1.getReadableDatabase();
        phrasalVerbsPurchasesBD = phrasalVerbsMainDB.query(
                "purchases",
                null,
                null,
                null,
                null,
                null,
                null
        );
        // PART FOR PURCHASES for PRACTICE
        AssetDatabaseHelper phrasalVerbsMainHelper3 = new AssetDatabaseHelper
                (context, "phrasal_verbs_purchases_practice.db", 1);
        phrasalVerbsPractice = phrasalVerbsMainHelper3.getReadableDatabase();
        phrasalVerbsPractice_db = phrasalVerbsPractice.query(
                "purchases",
                null,
                null,
                null,
                null,
                null,
                null
        );

        // Both cursors must have a first row; if either table is empty, the map stays empty and no
        // purchase is checked or reset.
        if (phrasalVerbsPurchasesBD.moveToFirst() && phrasalVerbsPractice_db.moveToFirst()) {
            appPurchases.put("tests_verb", phrasalVerbsPurchasesBD.getString(phrasalVerbsPurchasesBD.getColumnIndex("purchase_tests_verb")));
            appPurchases.put("tests_particle", phrasalVerbsPurchasesBD.getString(phrasalVerbsPurchasesBD.getColumnIndex("purchase_tests_particle")));
            appPurchases.put("tests", phrasalVerbsPurchasesBD.getString(phrasalVerbsPurchasesBD.getColumnIndex("purchase_tests")));
            appPurchases.put("hint", phrasalVerbsPurchasesBD.getString(phrasalVerbsPurchasesBD.getColumnIndex("purchase_hint")));
            appPurchases.put("no_ads", phrasalVerbsPurchasesBD.getString(phrasalVerbsPurchasesBD.getColumnIndex("purchase_no_ads")));
            appPurchases.put("intermediate", phrasalVerbsPurchasesBD.getString(phrasalVerbsPurchasesBD.getColumnIndex("purchase_intermediate")));
            appPurchases.put("advanced", phrasalVerbsPurchasesBD.getString(phrasalVerbsPurchasesBD.getColumnIndex("purchase_advanced")));
            appPurchases.put("premium", phrasalVerbsPurchasesBD.getString(phrasalVerbsPurchasesBD.getColumnIndex("purchase_premium")));


            // pronunciation purchase from the practice DB
            // These four keys come from the practice database's first row, so the map holds at
            // most 12 entries.
            appPurchases.put("pronunciation", phrasalVerbsPractice_db.getString(phrasalVerbsPractice_db.getColumnIndex("purchase_pronunciation")));
            // practice purchase from the practice DB
            appPurchases.put("practice", phrasalVerbsPractice_db.getString(phrasalVerbsPractice_db.getColumnIndex("purchase_practice")));
            // practice context purchase from the practice DB
            appPurchases.put("practice_context", phrasalVerbsPractice_db.getString(phrasalVerbsPractice_db.getColumnIndex("purchase_practice_context")));
            // practice writing purchase from the practice DB
            appPurchases.put("practice_writing", phrasalVerbsPractice_db.getString(phrasalVerbsPractice_db.getColumnIndex("purchase_practice_writing")));
        }
        // Each cursor is closed before its helper.
        phrasalVerbsPurchasesBD.close();
        phrasalVerbsMainHelper1.close();
        phrasalVerbsPractice_db.close();
        phrasalVerbsMainHelper3.close();

        // split Purchased_ID
        String[] productIDs = initData[0].split(",");

        // An empty argument still splits into one empty element, so the loop below runs whenever
        // the map has entries.
        if (productIDs.length > 0) {
            // check the DB values
            for (Map.Entry entry : appPurchases.entrySet()) {
                // HashMap iteration order is unspecified, so the order of resets and messages can
                // vary from run to run.
                if ((entry.getValue() != null) && (!entry.getValue().equals(""))) {
                    // A reset happens when isNotListed returns false, which covers both a value
                    // that matches one of the product IDs and the literal value "empty".
                    if (!isNotListed(productIDs, (String) entry.getValue())) {
                        // reset the purchase
                        AppData.instance.setPurchase(
                                context, (String) entry.getKey(), "");
                        // The key is upper-cased in the message, so "no_ads" appears as NO_ADS.
                        messages.add("There is something with your " +
                                        ((String) entry.getKey()).toUpperCase() + " in-app-purchase"
                        );
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // With no messages nothing is shown; otherwise each message ends with a newline, including
        // the last one.
        if (messages.size() > 0) {
            String message = "";
            Iterator<String> iterator = messages.iterator();
            while (iterator.hasNext()) {
                message += iterator.next() + "\n";
            }
            // The caller's toast is reused, so its earlier text is replaced by the joined
            // messages.
            toast.setText(message);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.show();
        }
    }
}

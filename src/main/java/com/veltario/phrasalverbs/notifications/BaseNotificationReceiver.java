/*
 * Base broadcast receiver that posts at most one notification each time a broadcast arrives.
 * Subclasses supply the channel title, the notification id and the texts for index 0 or index 1,
 * and onReceive picks that index at random. onReceive asks for the content text first. The
 * subclasses shown pick a random phrase into currentPhrase there, and the title and big text then
 * read it. The built notification is posted only when notifications are enabled, the app is not in
 * the foreground and wasUsedRecently is false. Subclasses may override wasUsedRecently.
 */
package com.veltario.phrasalverbs.notifications;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.MainActivity;
import com.veltario.phrasalverbs.examples.AssetDatabaseHelper;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model2.Word;

import java.util.Calendar;
import java.util.List;

public abstract class BaseNotificationReceiver extends BroadcastReceiver {

    /**
     * Set at the start of onReceive. pickPhrase and the subclass text methods all read it.
     */
    protected Context context;
    /**
     * Set by subclasses while building the content text, and read by their title and big-text
     * methods in the same onReceive.
     */
    protected Word currentPhrase;

    /**
     * True only if a running process has foreground importance and a name equal to this app's
     * package. A missing service or a null process list gives false.
     */
    private boolean isAppInForeground(Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> appProcesses =
                    activityManager.getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }
            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean shouldNotify() {
        // Alarms set before notifications were switched off still fire; they post nothing.
        return AppData.instance.isSendNotifications(context) && !isAppInForeground(context) && !wasUsedRecently();
    }

    /**
     * Used as the channel id passed to the builder, and as both the id and the name of the channel
     * created in onReceive. Receivers that return the same title share one channel.
     */
    protected abstract String getTitle();
    protected abstract String getBigText(int index);

    /**
     * Moves both cursors to the same random position, so a word is paired with whichever progress
     * row sits at that index. An empty table makes moveToPosition(0) fail and gives null. Any
     * exception is printed and also gives null.
     */
    protected Word pickPhrase() {
        Word phrase = null;
        try {
            AssetDatabaseHelper wordDbHelper = new AssetDatabaseHelper(context, "phrasal_verbs_words.db", 1);
            SQLiteDatabase wordDb = wordDbHelper.getReadableDatabase();
            Cursor wordCursor = wordDb.query("table_words",
                    null, null, null, null, null, null);

            AssetDatabaseHelper wordProgressDbHelper = new AssetDatabaseHelper(context, "phrasal_verbs_words_progress.db", 1);
            SQLiteDatabase wordProgressDb = wordProgressDbHelper.getWritableDatabase();
            Cursor wordProgressCursor = wordProgressDb.query("table_words_progress",
                    null, null, null, null, null, null);

            double rndValue = Math.random();
            long numOfEntries = DatabaseUtils.queryNumEntries(wordDb, "table_words");
            // Covers 0 to n-1. For example, 100 rows gives positions 0..99, and a single row gives
            // 0.
            int randomPosition = (int) (rndValue * numOfEntries);
            if (wordCursor.moveToPosition(randomPosition) && wordProgressCursor.moveToPosition(randomPosition)) {
                phrase = Word.fromCursors(context, wordCursor, wordProgressCursor);
            }

            wordCursor.close();
            wordDbHelper.close();
            wordProgressCursor.close();
            wordProgressDbHelper.close();
            return phrase;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return phrase;
    }

    /**
     * Also used as the PendingIntent request code.
     */
    protected abstract int getNotificationId();
    protected abstract String getContentTitle(int index);
    protected abstract String getContentText(int index);

    /**
     * Whole minutes since the last session, truncated, must be under 15 to suppress the
     * notification. For example, 14 min 59 s gives 14 and suppresses it, while 20 min lets it
     * through.
     */
    protected boolean wasUsedRecently() {
        long now = Calendar.getInstance().getTimeInMillis();
        long last = AppData.instance.getLastSession(context);
        long minDiff = (now - last) / (60 * 1000);
        return minDiff < 15;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Runs before any AppData.instance call in this receiver, including the one inside
        // shouldNotify.
        AppData.load(context);

        // basic
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP makes tapping return to an existing MainActivity and close the activities
        // above it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // pi
        int notificationId = getNotificationId();
        // FLAG_UPDATE_CURRENT reuses a PendingIntent with the same request code and replaces its
        // extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // content
        int index;
        // About half of the notifications use index 1, the phrase variant.
        double rnd = Math.random();
        if (rnd < 0.5)
            index = 1;
        else
            index = 0;
        // Must run before the title and big text, because for index 1 the subclasses load
        // currentPhrase inside getContentText.
        String contentText = getContentText(index);
        String contentTitle = getContentTitle(index);

        String bigText = getBigText(index);

        // build
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, getTitle());
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.ic_notifications);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo));
        builder.setContentText(contentText);
        builder.setContentTitle(contentTitle);
        builder.setAutoCancel(true);
        // high priority
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        String appName = context.getResources().getString(R.string.app_name);
        builder.setSubText(appName);
        // When the big text is null, as subclasses return for index 0, the default single-line
        // style is kept.
        if (bigText != null) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(bigText);
            builder.setStyle(bigTextStyle);
        }

        // From Android 8 a notification is dropped unless its channel exists; the title is the
        // channel id and its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null)
            notificationManager.createNotificationChannel(new NotificationChannel(getTitle(), getTitle(), NotificationManager.IMPORTANCE_HIGH));

        // send notification
        if (notificationManager != null && shouldNotify())
            notificationManager.notify(notificationId, builder.build());
    }
}

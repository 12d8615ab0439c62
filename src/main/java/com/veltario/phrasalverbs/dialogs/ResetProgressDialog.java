/*
 * Confirms and performs a progress reset. The constructor sets up an inner Dialog with the reset
 * layout, a sound pool whose load-complete listener plays a tone, and the cancel and reset
 * buttons. Pressing reset shows a progress bar and, 200 ms later on the same thread, resets every
 * row of the word-progress table. It then clears the bookmarks in AppData, shows a toast, pushes
 * progress through FirestoreSync for premium users with a stored id, and cancels the dialog. show
 * also rebuilds the pool and rebinds the buttons, so the tone plays each time it loads.
 */
package com.veltario.phrasalverbs.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.cloudsync.FirestoreSync;
import com.veltario.phrasalverbs.examples.AssetDatabaseHelper;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model2.Word;
import com.veltario.phrasalverbs.model.UserIdData;

import java.util.HashSet;

public class ResetProgressDialog extends Dialog {

    private Dialog dialog;
    private Context context;

    /**
     * Stored from load, but playback uses the sample id passed to the load listener instead.
     */
    private int soundId = 0;
    private SoundPool soundPool;

    public ResetProgressDialog(Activity activity) {
        super(activity);
        dialog = new Dialog(activity);
        context = activity;
        setUpDialog();
    }

    /**
     * setOnClickListener replaces any earlier listener, so the second call from show doesn't stack
     * handlers.
     */
    private void setUpButtons() {
        TextView cancelButton = dialog.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        final ProgressBar progressBar = dialog.findViewById(R.id.progress_bar);

        TextView resetButton = dialog.findViewById(R.id.button_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetProgress(progressBar);
            }
        });
    }

    private void playSound(int sound) {
        if (AppData.instance.isSoundEffects(context)) {
            soundPool.play(sound, 1, 1, 0, 0, 1);
        }
    }

    /**
     * Posting the work 200 ms later lets the progress bar appear first. The database work then
     * runs on the handler's thread, the main thread when started from a click, and blocks it until
     * done.
     */
    private void resetProgress(final ProgressBar progressBar) {
        progressBar.setVisibility(View.VISIBLE);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // reset all progress in database
                // reset bookmarks
                // show toast

                AssetDatabaseHelper assetDatabaseHelper = new AssetDatabaseHelper(context, "phrasal_verbs_words_progress.db", 1);
                SQLiteDatabase db = assetDatabaseHelper.getWritableDatabase();
                // All rows and columns are read only to collect ids. Each row is then updated one
                // at a time by _id with the same values.
                Cursor cursor = db.query("table_words_progress",
                        null, null, null,
                        null, null, null);

                // Every row gets is_learning set to 1 and its repeat counter and all three dates
                // set to 0.
                ContentValues cv = new ContentValues();
                cv.put("is_learning", 1);
                cv.put("repeat_calc", 0);
                cv.put("first_repeat_date", 0);
                cv.put("mastered_date", 0);
                cv.put("next_repeat_date", 0);

                // On an empty table moveToFirst is false and the loop is skipped; bookmarks are
                // still cleared below.
                if (cursor.moveToFirst()) {
                    do {
                        // getColumnIndex returns -1 when there is no _id column, and getInt then
                        // fails.
                        int wordId = cursor.getInt(cursor.getColumnIndex("_id"));
                        db.update("table_words_progress",
                                cv, "_id = ?",
                                new String[]{Integer.toString(wordId)});
                    } while (cursor.moveToNext());
                }
                cursor.close();
                assetDatabaseHelper.close();

                // AppData is reloaded first, so the save writes the rest of its stored state back
                // with an empty bookmark set.
                AppData.load(context);
                AppData.instance.setBookmarks(new HashSet<Word>());
                AppData.save(context);

                String text = context.getResources().getString(R.string.reserve_10);
                Toast.makeText(context, text + "", Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);

                // Syncing runs only for premium users with a non-empty stored user id. UserIdData
                // is loaded first because its instance is read right after.
                if (AppData.instance.isPremium(context)) {
                    UserIdData.load(context);
                    if (!UserIdData.instance.getId().equals("")) {
                        FirestoreSync.getInstance(context).pushProgress(context);
                    }
                }

                // Cancel comes last, after the sync call, and fires the dismiss listener on the
                // pool that is current at that moment.
                dialog.cancel();

            }
        }, 200);
    }

    private void setUpDialog() {
        // Window features must be requested before setContentView, so this line has to come first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_reset_progress);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Back presses and outside touches don't close it, so only the cancel button or a finished
        // reset closes it.
        dialog.setCancelable(false);

        initSoundPool();
        loadSound();
        // The pool in use is released when the dialog closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                soundPool.release();
            }
        });
        setUpButtons();
    }

    private void initSoundPool() {
        if (Build.VERSION.SDK_INT >= 21) {

            AudioAttributes audioAttrib = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setAudioAttributes(audioAttrib).setMaxStreams(6);

            this.soundPool = builder.build();
        } else {
            this.soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
        }
    }

    private void loadSound() {
        // The sample loads asynchronously, so it is played once it is ready.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                // Plays the id given by the callback, so it doesn't depend on soundId having been
                // assigned yet. It runs again for any later load into the same pool.
                playSound(sampleId);
            }
        });
        try {
            // If load throws, the exception is printed, soundId stays 0 and no load callback
            // fires, so nothing plays.
            soundId = soundPool.load(context, R.raw.app_tone_facebook_chat_01, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void show() {
        // Each show() releases the sound pool, builds a new one, reloads the tone and binds the
        // buttons again, on top of the setup already done in the constructor.
        dialog.show();
        // The constructor's pool is released here while the dialog is showing, so the dismiss
        // listener later releases whichever pool is current.
        soundPool.release();
        initSoundPool();
        loadSound();
        setUpButtons();
    }
}

/*
 * Lets the user pick a group of previously studied words and a practice mode, then starts the
 * matching practice activity with that group. Construction loads AppData, prepares a SoundPool
 * whose tone plays as soon as it loads, and builds the views. Building the views reads the full
 * word list and its progress from two bundled SQLite databases and sorts the words into five
 * groups: today, yesterday, last week, learned and mastered. Only non-empty groups are shown, one
 * of them is preselected at random, and the choice is kept in selectedCase. The easy and difficult
 * buttons check purchases or rewarded unlocks before launching and otherwise open
 * UnlockFeatureDialog.
 */
package com.veltario.phrasalverbs.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.examples.AssetDatabaseHelper;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.RewardedBonuses;
import com.veltario.phrasalverbs.model2.Word;
import com.veltario.phrasalverbs.practice.PracticeDifficultActivity;
import com.veltario.phrasalverbs.practice.PracticeEasyActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class PracticeChooserDialog extends Dialog {
    /**
     * The dialog that is actually laid out and shown; show() and cancel() are redirected to it.
     */
    private Dialog contentDialog;
    private Activity activity;

    private ProgressBar progressBar;
    private LinearLayout mainArea;

    /**
     * Holds one of the caseNames strings, which is also the key into the map from
     * loadWordsByRepeat.
     */
    private String selectedCase;
    /**
     * Id returned by SoundPool.load; playback itself uses the id passed to the load-complete
     * callback.
     */
    private int soundId = 0;
    /**
     * checkBoxes and caseNames are filled in the same order as the five area layouts, so one index
     * identifies a group across all three.
     */
    private ArrayList<CheckBox> checkBoxes = new ArrayList<>();
    private ArrayList<String> caseNames = new ArrayList<>();

    private SoundPool soundPool;

    public PracticeChooserDialog(Activity activity, String caseName) {
        super(activity);
        contentDialog = new Dialog(activity);
        this.activity = activity;

        // AppData.load must run before initialize(), because playSound and the access checks
        // read AppData.instance.
        AppData.load(activity);

        initialize();
    }

    /**
     * Compares calendar days rather than instants by formatting both times with the yyyy-MM-dd
     * pattern, so two times on the same local date match whatever their hour.
     */
    private boolean isSameDay(SimpleDateFormat df, Calendar calendar, long dateMsec) {
        Calendar fDate = Calendar.getInstance();
        fDate.setTimeInMillis(dateMsec);
        if (df.format(fDate.getTime()).equals(df.format(calendar.getTime()))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A practice or premium purchase unlocks both modes; the two checks below add the
     * mode-specific purchase and the rewarded unlock.
     */
    private boolean hasFullAccess() {
        return AppData.instance.hasPracticePurchase(activity) || AppData.instance.hasPremiumPurchase(activity);
    }

    private boolean canPracticeWriting() {
        return RewardedBonuses.isPracticeWritingUnlocked(activity) || AppData.instance.hasPracticeWritingPurchase(activity) || AppData.instance.hasPremiumPurchase(activity);
    }

    private boolean canPracticeContext() {
        return RewardedBonuses.isPracticeContextUnlocked(activity) || AppData.instance.hasPracticeContextPurchase(activity) || AppData.instance.hasPremiumPurchase(activity);
    }

    /**
     * True when the time lies strictly between calendarR and calendarL, with calendarL the later
     * bound; a time equal to either bound is excluded.
     */
    private boolean isBetweenDates(SimpleDateFormat df, Calendar calendarL, Calendar calendarR, long dateMsec) {
        Calendar fDate = Calendar.getInstance();
        fDate.setTimeInMillis(dateMsec);
        if (fDate.getTime().before(calendarL.getTime()) && fDate.getTime().after(calendarR.getTime())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every list is created even when it stays empty, so the returned map always holds all five
     * keys.
     */
    private HashMap<String, ArrayList<Word>> loadWordsByRepeat() {
        HashMap<String, ArrayList<Word>> hashMap = new HashMap<>();
        ArrayList<Word> today = new ArrayList<>();
        ArrayList<Word> yesterday = new ArrayList<>();
        ArrayList<Word> lastWeek = new ArrayList<>();
        ArrayList<Word> learned = new ArrayList<>();
        ArrayList<Word> mastered = new ArrayList<>();

        AssetDatabaseHelper wordsHelper = new AssetDatabaseHelper(activity, "phrasal_verbs_words.db", 1);
        SQLiteDatabase database = wordsHelper.getReadableDatabase();
        Cursor cursorWords = database.query("table_words", null, null, null, null, null, null);
        AssetDatabaseHelper helper = new AssetDatabaseHelper(activity, "phrasal_verbs_words_progress.db", 1);
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.query("table_words_progress", null, null, null, null, null, null);

        SimpleDateFormat df = createDateFormat();

        int repeatCalcIndex = cursor.getColumnIndex("repeat_calc");
        int firstRepeatDateIndex = cursor.getColumnIndex("first_repeat_date");
        Calendar calendarNow = Calendar.getInstance();
        Calendar calendarYesterday = Calendar.getInstance();
        calendarYesterday.add(Calendar.DAY_OF_YEAR, -1);
        Calendar calendarLastWeek = Calendar.getInstance();
        // Together with calendarYesterday this gives the last-week window, which runs from eight
        // days ago up to exactly one day before now.
        calendarLastWeek.add(Calendar.DAY_OF_YEAR, -8);

        // Both tables are walked row by row in parallel
        if (cursorWords.moveToFirst() && cursor.moveToFirst()) {
            do {
                // A repeat_calc from 1 to 11 marks a word as learned, 12 or more marks it as
                // mastered, and 0 or less puts it in neither.
                if (cursor.getInt(repeatCalcIndex) > 0 && cursor.getInt(repeatCalcIndex) < 12) {
                    learned.add(Word.fromCursors(activity, cursorWords, cursor));
                } else if (cursor.getInt(repeatCalcIndex) > 11) {
                    mastered.add(Word.fromCursors(activity, cursorWords, cursor));
                }
                // Date groups are independent of the learned and mastered split, so a word can sit
                // in two lists: repeat_calc 3 with a first repeat today lands in both learned and
                // today.
                if (cursor.getInt(repeatCalcIndex) > 0) {
                    if (isSameDay(df, calendarNow, cursor.getLong(firstRepeatDateIndex))) {
                        today.add(Word.fromCursors(activity, cursorWords, cursor));
                    } else if (isSameDay(df, calendarYesterday, cursor.getLong(firstRepeatDateIndex))) {
                        yesterday.add(Word.fromCursors(activity, cursorWords, cursor));
                    } else if (isBetweenDates(df, calendarYesterday, calendarLastWeek, cursor.getLong(firstRepeatDateIndex))) {
                        lastWeek.add(Word.fromCursors(activity, cursorWords, cursor));
                    }
                }
            } while (cursorWords.moveToNext() && cursor.moveToNext());
        }

        // Both cursors and both helpers are closed before the map is returned.
        cursorWords.close();
        wordsHelper.close();
        cursor.close();
        helper.close();

        hashMap.put("today", today);
        hashMap.put("yesterday", yesterday);
        hashMap.put("last week", lastWeek);
        hashMap.put("learned", learned);
        hashMap.put("mastered", mastered);
        return hashMap;
    }

    private SimpleDateFormat createDateFormat() {
        // Both sides of every comparison use this same formatter, so the same-day result depends
        // only on the date.
        return new SimpleDateFormat("yyyy-MM-dd", activity.getResources().getConfiguration().locale);
    }

    private void setupViews() {
        progressBar = contentDialog.findViewById(R.id.progress_bar);
        mainArea = contentDialog.findViewById(R.id.main_area);
        // The main area stays hidden until the groups have been loaded below and at least one
        // proves non-empty.
        mainArea.setVisibility(View.GONE);

        LinearLayout buttonsArea = contentDialog.findViewById(R.id.layout_buttons);
        Button easyButton = buttonsArea.findViewById(R.id.button_easy);
        Button difficultButton = buttonsArea.findViewById(R.id.button_difficult);

        LinearLayout today = contentDialog.findViewById(R.id.practice_today_area);
        LinearLayout yesterday = contentDialog.findViewById(R.id.practice_yesterday_area);
        LinearLayout lastWeek = contentDialog.findViewById(R.id.practice_last_week_area);
        LinearLayout learned = contentDialog.findViewById(R.id.practice_learned_area);
        LinearLayout mastered = contentDialog.findViewById(R.id.practice_mastered_area);

        ArrayList<LinearLayout> cases = new ArrayList<>();
        cases.add(today);
        cases.add(yesterday);
        cases.add(lastWeek);
        cases.add(learned);
        cases.add(mastered);

        checkBoxes.add(contentDialog.findViewById(R.id.checkbox_1));
        checkBoxes.add(contentDialog.findViewById(R.id.checkbox_2));
        checkBoxes.add(contentDialog.findViewById(R.id.checkbox_3));
        checkBoxes.add(contentDialog.findViewById(R.id.checkbox_4));
        checkBoxes.add(contentDialog.findViewById(R.id.checkbox_5));

        caseNames.add("today");
        caseNames.add("yesterday");
        caseNames.add("last week");
        caseNames.add("learned");
        caseNames.add("mastered");

        // Tapping a group's row selects it; index is copied on each pass so that each listener
        // keeps its own value.
        for (int i = 0; i < cases.size(); i++) {
            final int index = i;
            cases.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCase(index);
                }
            });
        }

        // The database reads run synchronously on the calling thread while the dialog is being
        // built.
        final HashMap<String, ArrayList<Word>> practiceWords = loadWordsByRepeat();

        // When every group is empty only the message is shown, and the buttons, which stay in the
        // hidden main area, get no listeners.
        if ((practiceWords.get("today") == null || (practiceWords.get("today").size() == 0))
                && (practiceWords.get("yesterday") == null || (practiceWords.get("yesterday").size() == 0))
                && (practiceWords.get("last week") == null || (practiceWords.get("last week").size() == 0))
                && (practiceWords.get("learned") == null || (practiceWords.get("learned").size() == 0))
                && (practiceWords.get("mastered") == null || (practiceWords.get("mastered").size() == 0))) {
            progressBar.setVisibility(View.GONE);
            TextView tvMessage = contentDialog.findViewById(R.id.message);
            tvMessage.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            mainArea.setVisibility(View.VISIBLE);

            if (practiceWords.get("today") != null && (practiceWords.get("today").size()) > 0) {
                today.setVisibility(View.VISIBLE);
            } else {
                today.setVisibility(View.GONE);
            }

            if (practiceWords.get("yesterday") != null && (practiceWords.get("yesterday").size()) > 0) {
                yesterday.setVisibility(View.VISIBLE);
            } else {
                yesterday.setVisibility(View.GONE);
            }

            if (practiceWords.get("last week") != null && (practiceWords.get("last week").size()) > 0) {
                lastWeek.setVisibility(View.VISIBLE);
            } else {
                lastWeek.setVisibility(View.GONE);
            }

            if (practiceWords.get("learned") != null && (practiceWords.get("learned").size()) > 0) {
                learned.setVisibility(View.VISIBLE);
            } else {
                learned.setVisibility(View.GONE);
            }

            if (practiceWords.get("mastered") != null && (practiceWords.get("mastered").size()) > 0) {
                mastered.setVisibility(View.VISIBLE);
            } else {
                mastered.setVisibility(View.GONE);
            }

            // Called after the visibilities are set, because it chooses only among visible rows;
            // this branch ensures that at least one row is visible.
            selectRandomCase(cases);

            easyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Easy mode is the context practice and needs full access or the context
                    // unlock; without either, the unlock dialog opens for 'practice_context' and
                    // nothing is launched.
                    if (!hasFullAccess() && !canPracticeContext()) {
                        showAccessDialog("practice_context");
                    } else if (selectedCase != null && !selectedCase.equals("")) {
                        contentDialog.cancel();

                        Intent intentEasy = new Intent(activity, PracticeEasyActivity.class);
                        intentEasy.putExtra("case", selectedCase);
                        intentEasy.putExtra("type", "Context");
                        // Passes the chosen group's list under 'practiceList', together with the
                        // group name and the mode label.
                        intentEasy.putExtra("practiceList", practiceWords.get(selectedCase));
                        activity.startActivity(intentEasy);
                    }
                }
            });

            difficultButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Difficult mode is the writing practice and is gated the same way through
                    // canPracticeWriting.
                    if (!hasFullAccess() && !canPracticeWriting()) {
                        showAccessDialog("practice_writing");
                    } else if (selectedCase != null && !selectedCase.equals("")) {
                        contentDialog.cancel();
                        Intent intentDifficult = new Intent(activity, PracticeDifficultActivity.class);
                        intentDifficult.putExtra("case", selectedCase);
                        intentDifficult.putExtra("type", "Writing");
                        intentDifficult.putExtra("practiceList", practiceWords.get(selectedCase));
                        activity.startActivity(intentDifficult);
                    }

                }
            });
        }


    }

    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager)
                activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service and no active network both count as offline.
        if (manager == null) return false;
        if (manager.getActiveNetworkInfo() == null) return false;
        return manager.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    private void playSound(int soundId) {
        // Plays at full volume on both channels, with no loop and at normal rate, and only when
        // sound effects are enabled in AppData.
        if (AppData.instance.isSoundEffects(activity)) {
            soundPool.play(soundId, 1, 1, 0, 0, 1);
        }
    }

    /**
     * Checks the box at index and clears the other four, so at most one group is selected.
     */
    private void selectCase(int index) {
        for (int i = 0; i < checkBoxes.size(); i++) {
            checkBoxes.get(i).setChecked(i == index);
        }
        selectedCase = caseNames.get(index);
    }

    private void selectRandomCase(ArrayList<LinearLayout> cases) {
        ArrayList<Integer> available = new ArrayList<>();
        for (int i = 0; i < cases.size(); i++) {
            if (cases.get(i).getVisibility() == View.VISIBLE) {
                available.add(i);
            }
        }

        // Math.random() stays below 1, so the index stays in range: with three visible groups, 0.7
        // gives 2.1, which truncates to 2, the third visible group.
        int randomIndex = (int) ((Math.random() * available.size()));

        // Only the chosen box is checked here; the other boxes keep the state they have in the
        // layout.
        checkBoxes.get(available.get(randomIndex)).setChecked(true);
        selectedCase = caseNames.get(available.get(randomIndex));
    }

    private void initSoundPool() {
        // API 21 and later use the builder with media-usage sonification attributes, and older
        // versions use the plain constructor; both allow six simultaneous streams.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            soundPool = new SoundPool.Builder()
                    .setMaxStreams(6)
                    .setAudioAttributes(audioAttributes)
                    .build();
        } else {
            soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
        }
    }

    private void loadSound() {
        // The sample loads asynchronously, so it is played once it is ready.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                // Plays whichever sample finished loading, so the completion tone sounds as soon
                // as the dialog is built, subject to the sound-effects setting.
                playSound(sampleId);
            }
        });
        try {
            // An exception while loading is printed and leaves soundId at 0.
            soundId = soundPool.load(activity, R.raw.app_tone_complete, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAccessDialog(String featureType) {
        // UnlockFeatureDialog is told whether ads are shown (no no-ads purchase), whether a
        // network is available and which feature is to be unlocked.
        new UnlockFeatureDialog(activity, !AppData.instance.hasNoAdsPurchase(activity), isNetworkAvailable(), featureType).show();
    }

    @Override
    public void cancel() {
        // Cancelling the inner dialog fires the dismiss listener set in initialize, which releases
        // the sound pool.
        contentDialog.cancel();
    }

    @Override
    public void show() {
        contentDialog.show();
    }

    /**
     * Order matters: loadSound needs soundPool from initSoundPool, and the sample plays once its
     * load completes. The pool is released when the dialog closes.
     */
    protected void initialize() {
        contentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        contentDialog.setContentView(R.layout.dialog_choose_practice);
        if (contentDialog.getWindow() != null)
            contentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside taps may close the dialog; the dismiss listener then releases
        // the sound pool.
        contentDialog.setCancelable(true);

        initSoundPool();
        loadSound();
        contentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                soundPool.release();
            }
        });
        setupViews();
    }
}

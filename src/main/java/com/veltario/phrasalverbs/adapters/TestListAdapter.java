/*
 * Shows one card per test in a RecyclerView and lets the user either unlock a locked test through
 * a dialog or open an unlocked one. Each card is built from a map of that test's fields, and the
 * test type sets the colours, where the word is placed and which database column is matched.
 * Opening a test adds a wait overlay with an animated progress bar to the drawer layout and loads
 * the matching words on a background thread. The main thread polls for the words every second and
 * starts the test activity once they arrive. Tapping the overlay first removes it and stops the
 * polling.
 */
package com.veltario.phrasalverbs.adapters;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.dialogs.UnlockTestDialog;
import com.veltario.phrasalverbs.examples.AssetDatabaseHelper;
import com.veltario.phrasalverbs.examples.PositionedToast;
import com.veltario.phrasalverbs.examples.ProgressBarAnimation;
import com.veltario.phrasalverbs.examples.ScoreScaler;
import com.veltario.phrasalverbs.model2.Word;
import com.veltario.phrasalverbs.tests.TestActivity;
import com.veltario.phrasalverbs.tests.TestData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The caller's list is used directly rather than copied, so a change to it must be followed by a
 * notify call on this adapter.
 */
public class TestListAdapter extends RecyclerView.Adapter<TestListAdapter.TestViewHolder> {
    /**
     * Replaced by the constructor's list; each map needs the keys word, is_open, _id, score,
     * questions, right_answers, right_answers_in_row and speed, which bindTestCard casts to
     * String, boolean or int.
     */
    private ArrayList<HashMap<String, Object>> testItems = new ArrayList<HashMap<String, Object>>();

    private String testType;
    /**
     * allUnlocked overrides every item's is_open flag so each card shows as open; isReadOnly is
     * only handed on to the unlock dialog.
     */
    private boolean allUnlocked, isReadOnly;
    /**
     * These three views are not touched here and are only passed to UnlockTestDialog.
     */
    private FrameLayout adContainer;
    private RecyclerView recyclerView;
    private ImageView arrowIcon;
    private Activity activity;

    public static class TestViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;

        TextView testWord;

        ImageView medalIcon, lockIcon;

        LinearLayout achievementsLayout;

        Button actionButton;
        RatingBar scoreBar, inRowBar, speedBar;

        TestViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cv);
            testWord = itemView.findViewById(R.id.test_word);
            medalIcon = itemView.findViewById(R.id.medal);
            lockIcon = itemView.findViewById(R.id.lock);
            achievementsLayout = itemView.findViewById(R.id.achievements);
            scoreBar = itemView.findViewById(R.id.score);
            inRowBar = itemView.findViewById(R.id.in_row);
            speedBar = itemView.findViewById(R.id.speed);
            actionButton = itemView.findViewById(R.id.button);
        }
    }

    public TestListAdapter(Activity activity, String testType, boolean allUnlocked,
                           boolean isReadOnly, ArrayList<HashMap<String, Object>> testItems,
                           FrameLayout adContainer, RecyclerView recyclerView,
                           ImageView arrowIcon) {
        this.activity = activity;
        this.testType = testType;
        this.allUnlocked = allUnlocked;
        this.isReadOnly = isReadOnly;
        this.testItems = testItems;
        this.adContainer = adContainer;
        this.recyclerView = recyclerView;
        this.arrowIcon = arrowIcon;
    }

    @Override
    public TestViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_view_test, viewGroup, false);
        return new TestViewHolder(v);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(TestListAdapter.TestViewHolder testViewHolder, int i) {
        // Reads the item at the holder's current adapter position instead of the index passed in.
        HashMap<String, Object> testItem = testItems.get(testViewHolder.getAdapterPosition());
        bindTestCard(testViewHolder, testItem);
    }

    @Override
    public int getItemCount() {
        return testItems.size();
    }

    /**
     * Both branches set every view they use, because a recycled holder keeps whatever the previous
     * card left behind, such as medal visibility, background or click listeners.
     */
    private void bindTestCard(TestViewHolder testViewHolder, HashMap<String, Object> testItem) {
        String word = "";
        int textColorId;
        // The verb test puts the word first ("take + ...") and the other type puts it last ("... +
        // up"); the medal tint for each type is picked here and used further down.
        if (testType.equals(activity.getResources().getString(R.string.test_verbs))) {
            testViewHolder.actionButton.setBackground(activity.getResources().getDrawable(R.drawable.button_blue));
            testViewHolder.actionButton.setTextColor(activity.getResources().getColor(android.R.color.white));
            word = testItem.get("word") + " + ...";
            testViewHolder.testWord.setText(word);
            textColorId = R.color.logo_green;
        } else {
            testViewHolder.actionButton.setBackground(activity.getResources().getDrawable(R.drawable.button_green));
            testViewHolder.actionButton.setTextColor(activity.getResources().getColor(R.color.logo_black));
            word = "... + " + testItem.get("word");
            testViewHolder.testWord.setText(word);
            textColorId = R.color.logo_blue;
        }

        // A card is locked only when not all tests are unlocked and its own is_open is false; a
        // missing is_open key makes the unboxing cast throw.
        if (!allUnlocked && !(boolean) testItem.get("is_open")) { //test is locked
            testViewHolder.lockIcon.setVisibility(View.VISIBLE);
            testViewHolder.achievementsLayout.setVisibility(View.INVISIBLE);
            // Drops the stats listener that an earlier open card may have left on this recycled
            // holder.
            testViewHolder.achievementsLayout.setOnClickListener(null);
            testViewHolder.medalIcon.setVisibility(View.INVISIBLE);

            testViewHolder.cardView.setBackground(activity.getResources().getDrawable(R.drawable.button_grey_light));

            testViewHolder.actionButton.setBackground(activity.getResources().getDrawable(R.drawable.button_black));
            testViewHolder.actionButton.setTextColor(activity.getResources().getColor(android.R.color.white));
            testViewHolder.actionButton.setText(activity.getResources().getString(R.string.unlock));
            testViewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog receives the list, ad container and arrow icon so it can update
                    // them after unlocking.
                    showUnlockDialog((int) testItem.get("_id"));
                }
            });
        } else {
            // Built at bind time, so the toast shows the values the item held when the card was
            // last bound.
            String statsText = activity.getResources().getString(R.string.score) + ": " + testItem.get("score") + "\n" +
                    activity.getResources().getString(R.string.in_row) + ": " + testItem.get("right_answers_in_row") + "\n" +
                    activity.getResources().getString(R.string.speed) + ": " + testItem.get("speed");

            testViewHolder.lockIcon.setVisibility(View.INVISIBLE);
            testViewHolder.achievementsLayout.setVisibility(View.VISIBLE);
            testViewHolder.achievementsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PositionedToast positionedToast = new PositionedToast(activity, testViewHolder.achievementsLayout,
                            statsText,
                            0.f, Toast.LENGTH_LONG, 0);
                    positionedToast.positionToast().show();

                }
            });
            // The score bar relates right answers to questions asked, and the in-row bar relates
            // the best streak to right answers; both pass the bar's star count to ScoreScaler.
            testViewHolder.scoreBar.setRating(ScoreScaler.scaleScore(testViewHolder.scoreBar.getNumStars(),
                    (int) testItem.get("questions"), (int) testItem.get("right_answers")));
            testViewHolder.inRowBar.setRating(ScoreScaler.scaleScore(testViewHolder.inRowBar.getNumStars(),
                    (int) testItem.get("right_answers"), (int) testItem.get("right_answers_in_row")));
            // A speed of 1 with no right answers shows zero stars, so a test never answered
            // correctly gets no speed rating; any other speed is used directly as the rating.
            if (((int) testItem.get("speed") == 1) && ((int) testItem.get("right_answers") < 1)) {
                testViewHolder.speedBar.setRating(0.f);
            } else {
                testViewHolder.speedBar.setRating((int) testItem.get("speed"));
            }

            // Reads each rating back from its bar, so the sum uses the values the bars actually
            // stored.
            float ratingSum = testViewHolder.scoreBar.getRating() + testViewHolder.inRowBar.getRating() + testViewHolder.speedBar.getRating();

            // the medal is shown when the three ratings are close to their 9-star maximum
            if ((9.0f - ratingSum) > 1.5f) {
                // Reached when the sum is below 7.5; for example ratings 3, 2 and 2 add up to 7,
                // which is 2.0 short of 9.
                testViewHolder.medalIcon.setVisibility(View.INVISIBLE);
            } else {
                // A sum of 7.5 or more shows the medal, tinted with the colour chosen for this
                // test type at the top of the method.
                testViewHolder.medalIcon.setVisibility(View.VISIBLE);
                testViewHolder.medalIcon.setColorFilter(activity.getResources().getColor((textColorId)));
            }

            // Resets the card background that a locked bind sets to light grey.
            testViewHolder.cardView.setBackground(activity.getResources().getDrawable(R.drawable.button_black_empty));

            testViewHolder.actionButton.setText(activity.getResources().getString(R.string.open));
            testViewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap starts a new load and a new wait overlay.
                    showLoadingThenTest(testItem);
                }
            });
        }

    }

    private void showUnlockDialog(int testId) {
        (new UnlockTestDialog(activity, testType, adContainer, recyclerView,
                arrowIcon, testId, isReadOnly)).show();
    }

    /**
     * The activity's layout must contain a DrawerLayout with id drawer_layout, because the wait
     * overlay is added to it as a full-size child.
     */
    private void showLoadingThenTest(HashMap<String, Object> testItem) {
        final DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

        LayoutInflater mInflater = LayoutInflater.from(activity);
        final RelativeLayout waitLayout = (RelativeLayout) mInflater.inflate(R.layout.layout_wait, null, false);
        final ProgressBar progressBar = waitLayout.findViewById(R.id.progress);
        // With a maximum of 1000, the animation runs to 900 over two seconds and holds the last
        // tenth until the words arrive, when the bar is set to 1000.
        progressBar.setMax(1000);
        progressBar.setProgress(1);
        waitLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        drawer.addView(waitLayout);
        //progressBar anim
        final ProgressBarAnimation animProgress = new ProgressBarAnimation(progressBar, 0, 900);
        animProgress.setDuration(2000);
        progressBar.startAnimation(animProgress);
        //verbs from db
        verbs = null;
        // Each load hands its words only to its own poll, so a cancelled load that ends late
        // can't give them to the test of a card opened after it.
        final AtomicReference<ArrayList<Word>> loaded = new AtomicReference<>();
        // The database reads run off the main thread, and as a daemon the thread does not keep the
        // process alive.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                loaded.set(loadVerbsForWord((String) testItem.get("word")));
            }
        });
        t.setDaemon(true);
        t.start();
        // Bound to the calling thread's looper, which is the main thread here, so the poll and the
        // later test start both run on it.
        final Handler handler = new Handler();
        checkRunnable = new Runnable() {
            @Override
            public void run() {
                // Stays null until the background thread stores its result; an empty list from a
                // read with no matches is not null, so it also ends the polling.
                verbs = loaded.get();
                if (verbs == null) {
                    // The first check runs at once, and each later one runs a second after the
                    // previous one.
                    handler.postDelayed(this, 1000);
                } else {
                    animProgress.cancel();
                    // Drops any repost of this runnable that is still pending before the test is
                    // started.
                    handler.removeCallbacks(checkRunnable);
                    progressBar.setProgress(1000);
                    startTestAfterDelay(testItem, verbs, drawer, waitLayout);

                }
            }
        };
        //polls until the verbs are loaded
        handler.post(checkRunnable);

        //if user taps the wait layout, the test is not started
        waitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.removeView(waitLayout);
                handler.removeCallbacks(checkRunnable);
            }
        });
    }

    /**
     * checkRunnable is kept in a field so the runnable can remove itself and the overlay's click
     * listener can cancel it; verbs holds the words seen by the latest poll.
     */
    private Runnable checkRunnable;
    private ArrayList<Word> verbs;

    /**
     * Leaves the full progress bar on screen for 200 ms, then removes the overlay and starts the
     * test.
     */
    private void startTestAfterDelay(final HashMap testItem, final ArrayList<Word> verbs,
                                     final DrawerLayout drawer, final RelativeLayout waitLayout) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // TestData carries the id, type, word and loaded words to TestActivity under the
                // extra key "test", so it must be Serializable or Parcelable for putExtra.
                TestData testData = new TestData((int) testItem.get("_id"), testType, (String) testItem.get("word"), verbs);
                Intent testIntent = new Intent(activity, TestActivity.class);
                testIntent.putExtra("test", testData);
                // The overlay is removed before the activity starts, so returning from the test
                // shows the list without it.
                drawer.removeView(waitLayout);
                activity.startActivity(testIntent);
            }
        }, 200);
    }

    /**
     * Runs on the background thread. Both tables are read in full and paired by row position, so
     * the progress table must hold one row per word in the same order as the words table.
     */
    private ArrayList<Word> loadVerbsForWord(String word) {
        ArrayList<Word> loadedWords = new ArrayList<Word>();

        AssetDatabaseHelper wordsDbHelper = new AssetDatabaseHelper(activity, "phrasal_verbs_words.db", 1);
        SQLiteDatabase wordsDb = wordsDbHelper.getReadableDatabase();
        Cursor wordCursor = wordsDb.query("table_words", null, null, null,
                null, null, null);

        AssetDatabaseHelper progressDbHelper = new AssetDatabaseHelper(activity, "phrasal_verbs_words_progress.db", 1);
        SQLiteDatabase progressDb = progressDbHelper.getReadableDatabase();
        Cursor progressCursor = progressDb.query("table_words_progress", null, null, null,
                null, null, null);

        // If either table has no rows, nothing is loaded and an error toast is posted to the main
        // thread, because a Toast cannot be shown from this worker thread.
        if (wordCursor.moveToFirst() && progressCursor.moveToFirst()) {
            do {
                String wordFromDB;
                // The verb test compares the verb column and the other type compares the particle
                // column, ignoring case, so a word "Take" matches rows whose verb is "take".
                if (testType.equals(activity.getResources().getString(R.string.test_verbs))) {
                    wordFromDB = wordCursor.getString(wordCursor.getColumnIndex("verb"));
                } else {
                    wordFromDB = wordCursor.getString(wordCursor.getColumnIndex("particle"));
                }

                if (wordFromDB.equalsIgnoreCase(word)) {
                    // Moves the progress cursor to the same row index as the word cursor, so
                    // Word.fromCursors reads both halves of one word.
                    progressCursor.moveToPosition(wordCursor.getPosition());
                    loadedWords.add(Word.fromCursors(activity, wordCursor, progressCursor));
                }
            } while (wordCursor.moveToNext());
        } else {
            activity.runOnUiThread(() -> Toast.makeText(activity, "" + activity.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show());
        }
        // Closed on both paths, whether or not any rows matched.
        wordCursor.close();
        wordsDb.close();
        progressCursor.close();
        progressDb.close();

        // Returns an empty list when no row matches, and the poll treats that list as loaded.
        return loadedWords;
    }
}

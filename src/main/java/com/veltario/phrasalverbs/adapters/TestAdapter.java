/*
 * Shows one expandable card per label in the items list, styled as either the verbs test or the
 * particles test, with progress read from ProgressData. onBindViewHolder hands each label to
 * bindTestCard, which fills the scores through setScores and sets up the dropdown. Expanding a
 * card calls showTestsDelayed: it reads the matching rows from the asset tests database, then
 * after a short delay setupTestList fills the nested grid with a TestListAdapter. When ads are on,
 * a native ad may also be requested into the card's ad slot. The AppData and ProgressData
 * singletons are loaded in the constructor and read by the bind, score and access-check methods.
 */
package com.veltario.phrasalverbs.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.examples.AssetDatabaseHelper;
import com.veltario.phrasalverbs.examples.NativeAdHelper;
import com.veltario.phrasalverbs.examples.ScoreScaler;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.GuideData;
import com.veltario.phrasalverbs.model.ProgressData;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import com.elconfidencial.bubbleshowcase.BubbleShowCaseBuilder;

import java.util.ArrayList;
import java.util.HashMap;

public class TestAdapter extends RecyclerView.Adapter<TestAdapter.TestViewHolder> {
    private boolean showAds;
    private boolean isUnlocked;
    /**
     * Replaced by the caller's list in the constructor, so getItemCount and onBindViewHolder
     * always work on the list that was passed in.
     */
    private ArrayList<String> items = new ArrayList<String>();
    private Activity activity;
    
    /**
     * showAds and isUnlocked together decide whether expanding a card may request a native ad;
     * isUnlocked is also passed on to each nested TestListAdapter.
     */
    public TestAdapter(Activity activity, ArrayList<String> items, boolean showAds, boolean isUnlocked) {
        this.activity = activity;
        this.items = items;
        this.showAds = showAds;
        this.isUnlocked = isUnlocked;
        
        //loading data
        AppData.load(activity);
        // setScores reads ProgressData.instance and canAccessTests reads AppData.instance, so both
        // are loaded here, before any card is bound.
        ProgressData.load(activity);
    }
    
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
    
    /**
     * Maps a test label to a key name: the verbs label gives "tests_verb", the particles label
     * gives "tests_particle", and any other label gives plain "tests". The result is used only as
     * a purchase key in canAccessTests; loadTests always queries the "tests" table.
     */
    private String getTestTable(String testLetter) {
        String suffix;
        if (testLetter.equals(activity.getResources().getString(R.string.test_verbs))) {
            suffix = "verb";
        } else if (testLetter.equals(activity.getResources().getString(R.string.test_particles))) {
            suffix = "particle";
        } else {
            suffix = "";
        }
        
        if (suffix.equals("")) {
            return "tests";
        } else {
            return "tests" + "_" + suffix;
        }
    }
    
    /**
     * Reads every row of the "tests" table and keeps only the rows whose "part" column equals
     * letterPart ("verb" or "particle", set by bindTestCard). Each kept row becomes a map keyed by
     * its column names.
     */
    private ArrayList<HashMap<String, Object>> loadTests(String letterPart) {
        ArrayList<HashMap<String, Object>> tests = new ArrayList<>();
        
        try {
            AssetDatabaseHelper sdhTests;
            // Opens the bundled database at version 1 through the asset helper; the connection is
            // closed again once all rows are read.
            sdhTests = new AssetDatabaseHelper(activity, "phrasal_verbs_tests.db",
                    1);
            SQLiteDatabase sdb = sdhTests.getReadableDatabase();
            Cursor cursor = sdb.query("tests", null, null, null, null,
                    null, null);
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, Object> test = new HashMap<>();
                    // Rows are filtered here in Java rather than in the query, so the query always
                    // returns the whole table.
                    if (letterPart.equals(cursor.getString(cursor.getColumnIndex("part")))) {
                        int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                        boolean is_open = false;
                        // Only the stored value 1 counts as open; 0, or any other value, gives
                        // false.
                        if (cursor.getInt(cursor.getColumnIndex("is_open")) == 1) {
                            is_open = true;
                        }
                        long firstTime = cursor.getLong(cursor.getColumnIndex("first_time"));
                        long lastTime = cursor.getLong(cursor.getColumnIndex("last_time"));
                        long testTime = cursor.getLong(cursor.getColumnIndex("test_time"));
                        int score = cursor.getInt(cursor.getColumnIndex("score"));
                        int questions = cursor.getInt(cursor.getColumnIndex("questions"));
                        int rightAnswers = cursor.getInt(cursor.getColumnIndex("right_answers"));
                        int rightAnswersInRow = cursor.getInt(cursor.getColumnIndex("right_answers_in_row"));
                        int speed = cursor.getInt(cursor.getColumnIndex("speed"));
                        
                        //saving them
                        test.put("_id", _id);
                        test.put("is_open", is_open);
                        
                        //saving a word
                        String word = cursor.getString(cursor.getColumnIndex("word"));
                        test.put("word", word);
                        
                        //saving times and stats
                        test.put("first_time", firstTime);
                        test.put("last_time", lastTime);
                        test.put("test_time", testTime);
                        test.put("score", score);
                        test.put("questions", questions);
                        test.put("right_answers", rightAnswers);
                        test.put("right_answers_in_row", rightAnswersInRow);
                        test.put("speed", speed);
                        tests.add(test);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            sdhTests.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return tests;
    }
    
    /**
     * Access is granted if any one of three purchases is held: "premium", "tests", or the per-part
     * key from getTestTable. For example, the particles card is opened with a "tests_particle"
     * purchase alone.
     */
    private boolean canAccessTests(String suffix) {
        // Writes the key into the Crashlytics log, so it appears with any later crash report.
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("suffix: " + suffix);
        if (AppData.instance.hasPurchase(activity, "premium") ||
                AppData.instance.hasPurchase(activity, "tests") ||
                AppData.instance.hasPurchase(activity, suffix)) {
            return true;
        } else {
                return false;
        }
    }
    
    /**
     * Requests one native ad. When it arrives while the card is expanded, it replaces whatever is
     * in this holder's ad slot.
     * The listener is empty, so a failed load leaves the slot as it was. Exceptions while building
     * the request are printed and ignored.
     */
    private void loadNativeAd(final TestAdapter.TestViewHolder holder) {
        try {
            com.google.android.gms.ads.AdLoader.Builder builder = new com.google.android.gms.ads.AdLoader.Builder(activity,
                    "ca-app-pub-0000000000000000/0000000000");
            builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                @Override
                public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                    // An ad that arrives after the card was collapsed is not shown.
                    if (holder.testList.getVisibility() != View.VISIBLE) {
                        return;
                    }
                    UnifiedNativeAdView adView = (UnifiedNativeAdView) activity.getLayoutInflater()
                            .inflate(R.layout.ad_unified_402, null);
                    NativeAdHelper.populateAdView(activity, nativeAd, adView, R.layout.ad_unified_402,
                            0);
                    holder.adPlaceholder.removeAllViews();
                    holder.adPlaceholder.addView(adView);
                }
            });
            
            VideoOptions.Builder videoBuilder = new VideoOptions.Builder();
            // Video creatives in the native ad start with sound off.
            videoBuilder.setStartMuted(true);
            VideoOptions videoOptions = videoBuilder.build();
            com.google.android.gms.ads.formats.NativeAdOptions adOptions = new com.google.android.gms.ads.formats.NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .build();
            builder.withNativeAdOptions(adOptions);
            
            builder.withAdListener(new com.google.android.gms.ads.AdListener() {
            });
            com.google.android.gms.ads.AdLoader adLoader = builder.build();
            adLoader.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The tests are read at once, on the calling thread. Only building the nested list waits for
     * time milliseconds, and it runs on the Handler of the thread that made the call.
     */
    private void showTestsDelayed(
            final TestAdapter.TestViewHolder holder,
            final String letterPart,
            final String testLetter,
            int time) {
        ArrayList<HashMap<String, Object>> tests = loadTests(letterPart);
        
        //change button image
        holder.dropDownButton.setBackground(activity.getResources().getDrawable(R.drawable.ic_dropdown_down));
        holder.dropDownButton.getBackground().setColorFilter(activity.getResources()
                .getColor(R.color.logo_black), PorterDuff.Mode.SRC_IN);
        
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // setupTestList is passed the display label (testLetter), not the part name.
                // TestListAdapter gets that label, and the access check maps it through
                // getTestTable.
                setupTestList(holder, testLetter, tests);
                // Hides the loading text that the click handler made visible, once the list has
                // its adapter.
                holder.loadingText.setVisibility(View.INVISIBLE);
            }
        }, time);
    }
    
    /**
     * Any label other than the verbs label is treated as the particles card, so an unexpected
     * label still gets the green style and the "particle" rows.
     */
    private void bindTestCard(final TestAdapter.TestViewHolder holder, final String letterName) {
        StringBuilder tName = new StringBuilder();
        final String letterPart;
        if (letterName.equals(activity.getResources().getString(R.string.test_verbs))) {
            holder.cardView.setBackground(activity.getResources().getDrawable(R.drawable.button_blue));
            tName.append(activity.getResources().getString(R.string.test_verbs));
            // The title reads, for example, "<verbs label> + ..." for the verbs card and "... +
            // <particles label>" for the particles card.
            tName.append(" + ...");
            letterPart = "verb";
        } else {
            holder.cardView.setBackground(activity.getResources().getDrawable(R.drawable.button_green));
            tName.append("... + ");
            letterPart = "particle";
            tName.append(activity.getResources().getString(R.string.test_particles));
        }
        setScores(holder, letterPart);
        holder.testName.setText(tName.toString());
        //tint dropBtn with logo_black
        holder.dropDownButton.getBackground().setColorFilter(activity.getResources()
                .getColor(R.color.logo_black), PorterDuff.Mode.SRC_IN);
        
        holder.dropDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list's visibility is the only open/closed state, so each tap flips it.
                if (holder.testList.getVisibility() == View.VISIBLE) {
                    //hide list and ad
                    holder.testList.setVisibility(View.GONE);
                    // Clearing the ad slot on collapse means an ad is shown only while its card is
                    // open; loadNativeAd also checks this visibility when the ad arrives.
                    holder.adPlaceholder.removeAllViews();
                    //change button image
                    holder.dropDownButton.setBackground(activity.getResources().getDrawable(R.drawable.ic_dropdown_right));
                    holder.dropDownButton.getBackground().setColorFilter(activity.getResources()
                            .getColor(R.color.logo_black), PorterDuff.Mode.SRC_IN);
                    holder.loadingText.setVisibility(View.INVISIBLE);
                } else {
                    // An ad is requested only when both showAds and isUnlocked are true, and then
                    // on about 40% of expansions (Math.random() is below 0.4). Those expansions
                    // wait 2000 ms before filling the list; all others wait 200 ms.
                    if (showAds && isUnlocked && Math.random() < 0.4) {
                        loadNativeAd(holder);
                        showTestsDelayed(holder, letterPart, letterName, 2000);
                    } else {
                        showTestsDelayed(holder, letterPart, letterName, 200);
                    }
                    //show List
                    holder.testList.setVisibility(View.VISIBLE);
                    holder.loadingText.setVisibility(View.VISIBLE);
                }
            }
        });
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guide bubble is tied to the isShowGuide setting. showGuide can return null,
                // hence the guard.
                if (AppData.instance.isShowGuide(activity)) {
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("BubbleShowCase", "TestFragment");
                    GuideData.load(activity);
                    BubbleShowCaseBuilder guide = GuideData.showGuide(activity, holder.dropDownButton, "Test_fragment_open_test",
                            activity.getResources().getColor(R.color.logo_black),
                            activity.getResources().getColor(R.color.logo_green));
                    if (guide != null) {
                        guide.show();
                    }
                }
            }
        });
    }
    
    /**
     * suffix is the part name ("verb" or "particle") and selects which stats entry ProgressData
     * returns.
     */
    private void setScores(TestAdapter.TestViewHolder holder, String suffix) {
        int testPassed = 0;
        int testTried = 0;
        String score;
        int questions = 0;
        int rightAnswers = 0;
        int rightAnswersInRow = 0;
        int speed = 0;
        
        // A missing "score" entry is shown as "0" instead of "null".
        if (ProgressData.instance.getStats(suffix).get("score") == null) {
            score = "0";
        } else {
            score = String.valueOf(ProgressData.instance.getStats(suffix).get("score"));
        }
        
        holder.score.setText("" + score);
        
        //scores for Bar
        if (ProgressData.instance != null) {
            if (ProgressData.instance.getStats(suffix) != null) {
                testPassed = (int) ProgressData.instance.getStats(suffix).get("passed");
                testTried = (int) ProgressData.instance.getStats(suffix).get("total");
                questions = (int) ProgressData.instance.getStats(suffix).get("questions");
                rightAnswers = (int) ProgressData.instance.getStats(suffix).get("right_answers");
                rightAnswersInRow = (int) ProgressData.instance.getStats(suffix).get("right_answers_in_row");
                speed = (int) ProgressData.instance.getStats(suffix).get("speed");
            }
        }
        
        holder.testPassed.setText(testPassed + " / " + testTried);
        // The bar's maximum is the number of tests tried and its progress is the number passed, so
        // 3 passed out of 5 tried fills three fifths of the bar. When none have been tried, both
        // values are 0.
        holder.progressBar.setMax(testTried);
        holder.progressBar.setProgress(testPassed);
        
        // Both values handed to ScoreScaler are plain sums. For example, with passed 2, questions
        // 10, right answers 7, right answers in a row 3 and speed 4, the first value is 10 + 7 +
        // 2*3 = 23 and the second is 7 + 3 + 4 = 14.
        holder.ratingBar.setRating(ScoreScaler.scaleScore(holder.ratingBar.getNumStars(),
                        questions + rightAnswers + testPassed * 3,
                        rightAnswers + rightAnswersInRow + speed));
    }
    
    private void setupTestList(final TestViewHolder holder,
                               String suffix,
                               ArrayList<HashMap<String, Object>> tests) {
        RecyclerView rV = holder.testList;
        rV.setHasFixedSize(true);
        // The nested tests are laid out in a grid two columns wide.
        rV.setLayoutManager(new GridLayoutManager(activity, 2));
        // The access flag is worked out again each time a card expands, so a purchase made
        // meanwhile is picked up on the next expansion. The ad slot, the list and the dropdown
        // button are passed on so the nested adapter can act on this card.
        rV.setAdapter(new TestListAdapter(activity, suffix, canAccessTests(getTestTable(suffix)),
                isUnlocked, tests, holder.adPlaceholder, holder.testList, holder.dropDownButton));
    }
    
    @Override
    public TestAdapter.TestViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_view_test_fragment, viewGroup, false);
        return new TestAdapter.TestViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(TestViewHolder holder, final int position) {
        //get postion of letter
        int letterPos = holder.getAdapterPosition();
        final String letterName = items.get(letterPos);
        bindTestCard(holder, letterName);
    }
    
    @Override
    public int getItemCount() {
        return items.size();
    }
    
    /**
     * Caches the views of one test card; the ids come from the card_view_test_fragment layout
     * inflated in onCreateViewHolder.
     */
    public static class TestViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView testName;
        TextView score;
        RatingBar ratingBar;
        ProgressBar progressBar;
        TextView testPassed;
        TextView loadingText;
        
        ImageView dropDownButton;
        
        FrameLayout adPlaceholder;
        
        RecyclerView testList;
        
        TestViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cv);
            testName = itemView.findViewById(R.id.test_name);
            score = itemView.findViewById(R.id.score);
            ratingBar = itemView.findViewById(R.id.rating_bar);
            progressBar = itemView.findViewById(R.id.progress);
            testPassed = itemView.findViewById(R.id.test_passed);
            loadingText = itemView.findViewById(R.id.loading);
            dropDownButton = itemView.findViewById(R.id.drop_down_button);
            adPlaceholder = itemView.findViewById(R.id.fl_adplaceholder_test_fragment);
            testList = itemView.findViewById(R.id.rv_test_list);
        }
    }
}

/*
 * Lists words in a RecyclerView, one card each, showing the phrase, its meanings or translation, a
 * learning checkbox and either a progress level or a mastered label. Tapping a card opens a
 * flashcard dialog, and tapping the checkbox switches the word's learning flag through Word; when
 * a mastered word goes back to learning, its repeat count and priority are reset. When native ads
 * are enabled, rows whose bind index leaves remainder 1 when divided by 6 request an ad for their
 * placeholder. The placeholder's tag records the row, so an ad that arrives after the view has
 * been recycled is dropped.
 */
package com.veltario.phrasalverbs.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.dialogs.WordFlashcardDialog;
import com.veltario.phrasalverbs.examples.NativeAdHelper;
import com.veltario.phrasalverbs.examples.PhraseFlowBuilder;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model2.Word;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;

/**
 * Works on the caller's list directly, so a change to that list needs a notify call on this
 * adapter.
 */
public class WordSelectAdapter extends RecyclerView.Adapter<WordSelectAdapter.WordViewHolder> {
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Fixed at construction; when it is false, every bind clears the ad placeholder.
     */
    private boolean showNativeAds;
    private Activity activity;
    private ArrayList<Word> words;

    public static class WordViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        Space spaceForLast;
        LinearLayout wordLayout;
        TextView meaningText, masteredText;
        CheckBox checkBox;
        ProgressBar progressBar;

        /**
         * Shows at most one native ad view, because each bind either clears its children or a
         * loaded ad replaces them.
         */
        FrameLayout adPlaceholder;

        WordViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cv);
            spaceForLast = itemView.findViewById(R.id.space_for_last);
            wordLayout = itemView.findViewById(R.id.word_layout);
            meaningText = itemView.findViewById(R.id.meaning);
            progressBar = itemView.findViewById(R.id.progress);
            masteredText = itemView.findViewById(R.id.mastered);
            checkBox = itemView.findViewById(R.id.word_checkbox);

            adPlaceholder = itemView.findViewById(R.id.fl_adplaceholder_vocs);
        }
    }

    public WordSelectAdapter(Activity activity, ArrayList<Word> words, boolean showNativeAds) {
        this.activity = activity;
        this.words = words;
        this.showNativeAds = showNativeAds;
    }

    @Override
    public WordSelectAdapter.WordViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_view_select_voc_fragment_word, viewGroup, false);
        return new WordSelectAdapter.WordViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final WordSelectAdapter.WordViewHolder wordViewHolder, int i) {
        // The listeners set below capture this word, and each bind replaces them, so a recycled
        // holder always acts on its current word.
        final Word word = words.get(wordViewHolder.getAdapterPosition());

        wordViewHolder.cardView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                new WordFlashcardDialog(activity, word, wordViewHolder.meaningText);
            }
        });

        // Only the last row shows the extra space under its card; the other rows set it to GONE so
        // a recycled holder does not keep it.
        if (wordViewHolder.getAdapterPosition() == words.size() - 1) {
            wordViewHolder.spaceForLast.setVisibility(View.VISIBLE);
        } else {
            wordViewHolder.spaceForLast.setVisibility(View.GONE);
        }

        (new PhraseFlowBuilder(activity, word.getWord(),
                activity.getResources().getDimension(R.dimen.textSize_meaning),
                activity.getResources().getDimension(R.dimen.textSize_description),
                false, wordViewHolder.wordLayout)).render();

        // Translation mode shows the single translation; otherwise the meanings are joined in
        // lower case.
        if (AppData.instance.isTranslationMode(activity)) {
            wordViewHolder.meaningText.setText(word.getTranslation());
        } else {
            // Meanings ["Stop", "Quit"] give "stop; quit"; a separator is added only before a
            // non-empty next meaning, so ["Stop", ""] gives just "stop".
            String meanings = "";
            for (int i2 = 0; i2 < word.getMeanings().size(); i2++) {
                meanings += (word.getMeanings().get(i2)).toLowerCase();
                if (i2 < word.getMeanings().size() - 1) {
                    if ((word.getMeanings().size() > 1) &&
                            !word.getMeanings().get(i2 + 1).equals("")) {
                        meanings += "; ";
                    }
                }
            }
            wordViewHolder.meaningText.setText(meanings);
        }
        // Runs on every bind so a recycled holder shows this word's progress or mastered label.
        updateProgressBar(word, wordViewHolder.progressBar, wordViewHolder.masteredText);

        // The checked state comes from the stored learning flag, not from the view's previous
        // state.
        wordViewHolder.checkBox.setChecked(word.isLearning(activity, word.getId()));
        wordViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the stored flag instead of the checkbox, which the platform has already
                // toggled when onClick runs, and then sets the box to match.
                if (word.isLearning(activity, word.getId())) {
                    wordViewHolder.checkBox.setChecked(false);
                    word.setLearning(activity, word.getId(), false);
                    // The label is visible only for priority 12 or more; resetting repeats and
                    // priority to 0 makes updateProgressBar show level 0 again.
                    if (wordViewHolder.masteredText.getVisibility() == View.VISIBLE) {
                        //it's not the best code to write, but for mastered words when we put them back to learn,
                        //we need to write all this...
                        word.setRepeatCalc(activity, word.getId(), 0);
                        word.setPriority(0);
                        word.setLearning(activity, word.getId(), false);

                        wordViewHolder.masteredText.setVisibility(View.GONE);
                        wordViewHolder.progressBar.setVisibility(View.VISIBLE);
                        updateProgressBar(word, wordViewHolder.progressBar, wordViewHolder.masteredText);
                    }
                } else {
                    word.setLearning(activity, word.getId(), true);
                    wordViewHolder.checkBox.setChecked(true);
                }
            }
        });

        // Marks the row the placeholder now shows, for an ad that arrives late.
        wordViewHolder.adPlaceholder.setTag(i);
        //let's show the Native Ad every 6th item if setting set to true
        if (showNativeAds && (i % 6 == 1)) {
            // i is the bind position, so rows 1, 7, 13 and so on request an ad.
            loadNativeAd(wordViewHolder.adPlaceholder);
        } else {
            // Removes any ad view a recycled holder still shows from another row.
            wordViewHolder.adPlaceholder.removeAllViews();
        }
    }

    @Override
    public int getItemCount() {
        return words.size();
    }

    /**
     * Every bind of an ad row sends a new request, and each loaded ad replaces the placeholder
     * contents while it still shows that row. Any exception is printed and the row stays without
     * an ad.
     */
    private void loadNativeAd(final FrameLayout adPlaceholder) {
        // Taken before the request so the callback can compare it with the tag written by the
        // latest bind.
        final Object row = adPlaceholder.getTag();
        try {
            AdLoader.Builder builder = new AdLoader.Builder(activity,
                    "ca-app-pub-0000000000000000/0000000002");
            builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                @Override
                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                    // A placeholder rebound to another row in the meantime gets no ad.
                    if (!row.equals(adPlaceholder.getTag())) {
                        return;
                    }
                    UnifiedNativeAdView adView = (UnifiedNativeAdView) activity.getLayoutInflater()
                            .inflate(R.layout.ad_unified_100_grey, null);
                    NativeAdHelper.populateAdView(activity, unifiedNativeAd, adView,
                            R.layout.ad_unified_100_grey, R.drawable.button_black);
                    adPlaceholder.removeAllViews();
                    adPlaceholder.addView(adView);
                }
            });
            // Video ads in these rows start muted.
            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true).build();
            NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
            builder.withNativeAdOptions(adOptions);
            // No methods are overridden, so a failed load only leaves the placeholder as it was.
            builder.withAdListener(new AdListener() {
            });

            builder.build().loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Priorities 0–1, 2–3 and 4–5 give levels 0, 1 and 2, 6–8 give 3, 9–10 give 4, and any other
     * value, including 11 and negative numbers, gives 5.
     */
    private int mapProgressToLevel(int priority) {
        int level = 0;
        //we need to map 0,1 repeats to 0 Level
        //2,3 -> 1 Level and so on...
        switch (priority) {
            case 0:
                level = 0;
                break;
            case 1:
                level = 0;
                break;
            case 2:
                level = 1;
                break;
            case 3:
                level = 1;
                break;
            case 4:
                level = 2;
                break;
            case 5:
                level = 2;
                break;
            case 6:
                level = 3;
                break;
            case 7:
                level = 3;
                break;
            case 8:
                level = 3;
                break;
            case 9:
                level = 4;
                break;
            case 10:
                level = 4;
                break;
            default:
                level = 5;
        }
        return level;
    }

    /**
     * Sets both views on every call because the holder may come from a row in the other state;
     * below 12 the bar shows the mapped level, for example priority 7 gives 3 and 11 gives 5.
     */
    private void updateProgressBar(Word word, ProgressBar progressBar, TextView masteredTextView) {
        int priority = word.getPriority();
        if (priority >= 12) { //mastered words show the mastered label instead of the progress bar
            masteredTextView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            masteredTextView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(mapProgressToLevel(priority));
        }
    }

}

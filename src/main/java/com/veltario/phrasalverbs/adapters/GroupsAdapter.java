/*
 * Shows groups of phrasal verbs in a RecyclerView, one collapsible card per group with its
 * upper-cased first letter and word count. A group is a list of row positions. The header reads
 * only the group's first word, and full words are read from the word and progress databases only
 * when the user expands a card. addWords then builds one word card per word into the holder's
 * list. Each bind resets, and each collapse clears, the state a holder carries: its handler, its
 * list contents and its expanded flag.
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
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.dialogs.WordFlashcardDialog;
import com.veltario.phrasalverbs.examples.AssetDatabaseHelper;
import com.veltario.phrasalverbs.examples.NativeAdHelper;
import com.veltario.phrasalverbs.examples.PhraseFlowBuilder;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.GuideData;
import com.veltario.phrasalverbs.model2.Word;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.VideoOptions;

import com.elconfidencial.bubbleshowcase.BubbleShowCaseBuilder;
import com.elconfidencial.bubbleshowcase.BubbleShowCaseSequence;

import java.util.ArrayList;

public class GroupsAdapter extends RecyclerView.Adapter {

    /**
     * Each inner list holds row positions into table_words and table_words_progress, because
     * loadWords moves both cursors straight to these values. Every inner list must be non-empty,
     * since bindGroupHeader reads its entry at index 0 and get(0) on an empty list throws.
     */
    ArrayList<ArrayList<Integer>> groups;
    Activity activity;
    /**
     * When true, addWords requests a native ad for the word cards at indices 1, 7, 13 and so on
     * within an expanded group.
     */
    private boolean showAds;

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView letter, wordsTotal, loading;
        ImageButton dropDownButton;
        LinearLayout wordList;
        /**
         * Chooses the branch of the drop-down click handler and is flipped after whichever branch
         * ran.
         */
        boolean expanded;
        // Runs the delayed word load, so a collapse or a new bind can drop a load still pending.
        final Handler handler = new Handler();

        GroupViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.cv);
            letter = itemView.findViewById(R.id.group_letter);
            wordsTotal = itemView.findViewById(R.id.words_total);
            wordList = itemView.findViewById(R.id.group_list);
            loading = itemView.findViewById(R.id.loading);
            dropDownButton = itemView.findViewById(R.id.drop_down_button);
            expanded = false;
        }
    }

    public GroupsAdapter(Activity activity, ArrayList<ArrayList<Integer>> groups, boolean showAds) {
        this.activity = activity;
        this.groups = groups;
        this.showAds = showAds;
    }

    @Override
    public GroupsAdapter.GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_select_voc_fragment_group, parent, false);
        return new GroupsAdapter.GroupViewHolder(v);
    }


    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final GroupsAdapter.GroupViewHolder holder = (GroupsAdapter.GroupViewHolder) viewHolder;

        // Reads the group through the holder's current adapter position, not the captured position
        // argument.
        bindGroupHeader(holder, groups.get(holder.getAdapterPosition()));
        // A recycled holder still shows the word cards, arrow and state of the group it held before.
        holder.handler.removeCallbacksAndMessages(null);
        holder.wordList.removeAllViews();
        holder.wordList.setVisibility(View.GONE);
        holder.loading.setVisibility(View.GONE);
        holder.dropDownButton.setBackground(activity.getResources().getDrawable(R.drawable.ic_dropdown_right));
        holder.expanded = false;
        holder.dropDownButton.getBackground().setColorFilter(activity.getResources().getColor(R.color.color_group_letter), PorterDuff.Mode.SRC_IN);
        holder.dropDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expanding shows the list and loading label at once, while the words themselves
                // are added later by the posted runnable.
                if (!holder.expanded) {
                    holder.wordList.setVisibility(View.VISIBLE);
                    holder.loading.setVisibility(View.VISIBLE);

                    // The 200 ms delay hands control back to the main looper so the list and
                    // loading label are drawn first. The database read and card inflation in the
                    // runnable run on that same thread.
                    holder.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter position is read when the runnable runs, not when the
                            // click happened, so the words match the group the holder shows at
                            // that moment.
                            ArrayList<Word> words = loadWords(groups.get(holder.getAdapterPosition()));
                            addWords(holder, words);
                            holder.dropDownButton.setBackground(activity.getResources().getDrawable(R.drawable.ic_dropdown_down));
                            holder.dropDownButton.getBackground().setColorFilter(activity.getResources().getColor(R.color.color_group_letter), PorterDuff.Mode.SRC_IN);
                            // INVISIBLE, unlike the GONE used on collapse and bind, keeps the
                            // label's layout space above the loaded cards.
                            holder.loading.setVisibility(View.INVISIBLE);
                        }
                    }, 200);

                } else {
                    // addWords appends cards, so they must be removed on collapse. Otherwise the
                    // next expand would show every word twice. A load still pending is dropped too.
                    holder.handler.removeCallbacksAndMessages(null);
                    holder.wordList.removeAllViews();
                    holder.wordList.setVisibility(View.GONE);
                    holder.loading.setVisibility(View.GONE);
                    holder.dropDownButton.setBackground(activity.getResources().getDrawable(R.drawable.ic_dropdown_right));
                    holder.dropDownButton.getBackground().setColorFilter(activity.getResources().getColor(R.color.color_group_letter), PorterDuff.Mode.SRC_IN);
                }
                // Flipped after both branches, so a click during the 200 ms wait already counts as
                // expanded and the next click collapses and cancels the load.
                holder.expanded = !holder.expanded;
            }
        });
    }

    /**
     * Requests one native ad for the given word card and, once it arrives, inflates it into that
     * card's ad placeholder frame. Any exception while building or sending the request is printed
     * and swallowed, so the word card is still added without an ad.
     */
    private void loadAd(final LinearLayout wordCard) {
        try {
            com.google.android.gms.ads.AdLoader.Builder builder = new com.google.android.gms.ads.AdLoader.Builder(activity, "ca-app-pub-0000000000000000/0000000000");

            builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                @Override
                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                    FrameLayout frameLayout = wordCard.findViewById(R.id.fl_adplaceholder_vocs);
                    UnifiedNativeAdView adView = (UnifiedNativeAdView) activity.getLayoutInflater().inflate(R.layout.ad_unified_100_grey,null);
                    NativeAdHelper.populateAdView(activity, unifiedNativeAd, adView,R.layout.ad_unified_100_grey, R.drawable.button_black);
                    // Clearing the placeholder first leaves at most one ad view in the frame if
                    // the listener fires more than once.
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                }

            });

            VideoOptions.Builder videoOptionsBuilder = new VideoOptions.Builder();
            // Video ads in the card start muted.
            videoOptionsBuilder.setStartMuted(true);
            VideoOptions videoOptions = videoOptionsBuilder.build();
            com.google.android.gms.ads.formats.NativeAdOptions.Builder adOptionsBuilder = new com.google.android.gms.ads.formats.NativeAdOptions.Builder();
            adOptionsBuilder.setVideoOptions(videoOptions);

            builder.withNativeAdOptions(adOptionsBuilder.build());
            com.google.android.gms.ads.AdListener adListener = new com.google.android.gms.ads.AdListener() {
            };
            // The listener overrides nothing, so load failures pass without any effect on the
            // card.
            builder.withAdListener(adListener);
            builder.build().loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    /**
     * Maps a repeat count to a progress bar level from 0 to 5 in uneven steps. For example, 7
     * returns 3 and 11 returns 5. Any value not listed, negative ones included, falls to the
     * default of 5.
     */
    private int progressLevel(int repeats) {
        switch (repeats) {
            case 0:
            case 1:
                return 0;
            case 2:
            case 3:
                return 1;
            case 4:
            case 5:
                return 2;
            case 6:
            case 7:
            case 8:
                return 3;
            case 9:
            case 10:
                return 4;
            default:
                return 5;
        }
    }

    /**
     * Sets the header letter from the first character of the group's first word, looked up by its
     * stored position, and shows the group size as the word count. A word with an empty text would
     * make charAt(0) throw.
     */
    private void bindGroupHeader(GroupsAdapter.GroupViewHolder holder, ArrayList<Integer> group) {
        String letterStr = "";
        letterStr += Word.loadFromDatabases(activity, "phrasal_verbs_words.db", 1, "table_words",
                "phrasal_verbs_words_progress.db", 1, "table_words_progress", group.get(0)).getWord().charAt(0);

        holder.letter.setText(letterStr.toUpperCase());
        holder.wordsTotal.setText("" + group.size());
    }

    /**
     * A priority of 12 or more switches the card to its mastered label. Lower priorities feed the
     * bar through progressLevel; for example, priority 4 gives level 2.
     */
    private void updateProgress(Word word, ProgressBar progressBar, TextView masteredView) {
        int priority = word.getPriority();
        if (priority >= 12) {
            masteredView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

        } else {
            masteredView.setVisibility(View.GONE);
            // This branch sets the level but leaves the bar's visibility as it is, so the checkbox
            // handler makes the bar visible again before calling here.
            progressBar.setProgress(progressLevel(priority));
        }
    }

    /**
     * Appends one word card per word to the holder's list without clearing it first, so callers
     * must empty the list beforehand. The expand/collapse handler does this on collapse.
     */
    final void addWords(GroupsAdapter.GroupViewHolder holder, final ArrayList<Word> words) {
        final LinearLayout groupList = holder.wordList;
        for (int i = 0; i < words.size(); i++) {
            final Word word = words.get(i);

            final LinearLayout wordCard = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.card_view_select_voc_fragment_word, null, false);

            LinearLayout wordLayout = wordCard.findViewById(R.id.word_layout);
            new PhraseFlowBuilder(
                    activity,
                    word.getWord(),
                    activity.getResources().getDimension(R.dimen.textSize_meaning),
                    activity.getResources().getDimension(R.dimen.textSize_description),
                    false,
                    wordLayout
            ).render();

            final TextView meaningView = wordCard.findViewById(R.id.meaning);
            if (AppData.instance.isShowTranslation(activity)) {
                meaningView.setText(word.getTranslation());
            } else {
                // Joins the meanings with "; ", adding the separator only when the next meaning is
                // non-empty. For example, ["a", "", "b"] gives "a" after index 0, still "a" after
                // index 1, then "a; " and finally "a; b".
                String meaning = "";
                for (int is = 0; is < word.getMeanings().size(); is++) {
                    meaning += word.getMeanings().get(is);
                    if (is < word.getMeanings().size() - 1 && word.getMeanings().size() > 1) {
                        if (!word.getMeanings().get(is + 1).equals("")) {
                            meaning += "; ";
                        }
                    }
                }
                meaningView.setText(meaning);
            }
            meaningView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WordFlashcardDialog card = new WordFlashcardDialog(activity, word, meaningView);
                }
            });

            final ProgressBar progressBar = wordCard.findViewById(R.id.progress);
            final TextView masteredView = wordCard.findViewById(R.id.mastered);
            updateProgress(word, progressBar, masteredView);


            final CheckBox box = wordCard.findViewById(R.id.word_checkbox);
            // The checkbox starts from the stored learning flag for this word id.
            box.setChecked(word.isLearning(activity, word.getId()));
            box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Branches on the stored flag rather than on the checkbox, which Android has
                    // already toggled by the time onClick runs, and then sets the box explicitly.
                    if (word.isLearning(activity, word.getId())) {
                        box.setChecked(false);
                        word.setLearning(activity, word.getId(), false);
                        // Unchecking a word that shows as mastered also resets its stored repeat
                        // count and its priority to 0. The card then switches back to an empty
                        // progress bar at level 0.
                        if (masteredView.getVisibility() == View.VISIBLE) {
                            word.setRepeatCalc(activity, word.getId(), 0);
                            word.setPriority(0);
                            word.setLearning(activity, word.getId(), false);
                            masteredView.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                            updateProgress(word,progressBar,masteredView);
                        }
                    } else {
                        word.setLearning(activity, word.getId(), true);
                        box.setChecked(true);
                    }
                }
            });

            // i % 6 == 1 picks the second card and then every sixth card after it.
            if (showAds == true && i%6 == 1){
                loadAd(wordCard);
            }

            if (AppData.instance.isShowGuide(activity) && i == 0) {
                // The guide is posted on a new Handler, not on holder.handler, so a collapse or
                // rebind within the 500 ms does not cancel it. It points first at the word card,
                // then at its checkbox.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<BubbleShowCaseBuilder> guides = new ArrayList<BubbleShowCaseBuilder>();

                        guides.add(GuideData.showGuide(activity,
                                wordCard,
                                "Learn_fragment_flashcard",
                                activity.getResources().getColor(R.color.logo_green),
                                activity.getResources().getColor(R.color.logo_black)));

                        guides.add(GuideData.showGuide(activity,
                                box,
                                "Vocs_enable_word",
                                activity.getResources().getColor(R.color.logo_green),
                                activity.getResources().getColor(R.color.logo_black)));


                        BubbleShowCaseSequence sequence = new BubbleShowCaseSequence();
                        if (guides.size() > 0) {
                            for (int ie = 0; ie < guides.size(); ie++) {
                                // Builders returned as null are skipped, so the sequence may hold
                                // fewer than two steps.
                                if (guides.get(ie) != null) {
                                    sequence.addShowCase(guides.get(ie));
                                }
                            }
                        }
                        sequence.show();
                    }
                }, 500);
            }

            // The card is added only after all its listeners and optional ad and guide are set up.
            groupList.addView(wordCard);

        }

    }

    /*
     * Load words for Adapter. Load complete information from DB -> words -> ArrayList
     * */
    final ArrayList<Word> loadWords(ArrayList<Integer> group) {
        // Builds the words in the same order as the group's positions.
        ArrayList<Word> wordSet = new ArrayList<>();

        AssetDatabaseHelper myDbHelperWord = new AssetDatabaseHelper(activity, "phrasal_verbs_words.db", 1);
        SQLiteDatabase sqlWord = myDbHelperWord.getReadableDatabase();
        // Queries the whole table with no selection or ordering, so a stored position is a row
        // index in the table's default order. The word and progress tables must list each word at
        // the same index.
        Cursor cursorWord = sqlWord.query("table_words", null, null, null, null, null, null);

        AssetDatabaseHelper myDbHelperWordProgress = new AssetDatabaseHelper(activity, "phrasal_verbs_words_progress.db", 1);
        SQLiteDatabase sqlWordProgress = myDbHelperWordProgress.getWritableDatabase();
        Cursor cursorWordProgress = sqlWordProgress.query("table_words_progress", null, null, null, null, null, null);

        for (int i = 0; i < group.size(); i++) {
            // Both cursors point at the same row index before Word.fromCursors reads the word and
            // its progress together.
            cursorWord.moveToPosition(group.get(i));
            cursorWordProgress.moveToPosition(group.get(i));

            wordSet.add(Word.fromCursors(activity, cursorWord, cursorWordProgress));
        }

        // Cursors and helpers are closed only after every word is built, since fromCursors reads
        // from them.
        cursorWord.close();
        myDbHelperWord.close();
        cursorWordProgress.close();
        myDbHelperWordProgress.close();

        return wordSet;
    }
}

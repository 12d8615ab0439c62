/*
 * Shows one card per vocabulary level, with three word counts on each. The card's position fixes
 * the level: 0 is basic, 1 is intermediate, 2 is advanced, and any other position is bound as an
 * unstyled, locked "Error Group". onBindViewHolder passes that position's counts to bindCounts,
 * which calls bindGroup; bindGroup works out whether the level is open, then calls bindGroupStyle
 * for colours and the open-vocabulary button and bindSwitch for the learning toggle. The toggle
 * writes the level choice into the shared AppData singleton, clears the learned words and restarts
 * the progress loader. On a locked level it offers the unlock dialog instead.
 */
package com.veltario.phrasalverbs.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.VocsActivity;
import com.veltario.phrasalverbs.dialogs.UnlockVocabularyDialog;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model2.Word;
import com.veltario.phrasalverbs.model.GuideData;
import com.veltario.phrasalverbs.model.RewardedBonuses;
import com.veltario.phrasalverbs.tasks.ProgressLoader;

import com.elconfidencial.bubbleshowcase.BubbleShowCaseBuilder;
import com.elconfidencial.bubbleshowcase.BubbleShowCaseSequence;

import java.util.ArrayList;

public class VocGroupAdapter extends RecyclerView.Adapter<VocGroupAdapter.GroupViewHolder> {
    private boolean showAds;
    private boolean isUnlocked;
    private boolean hasPremium;
    /**
     * Each inner list holds the counts for one level, in the order total, learned, mastered.
     * bindCounts reads indices 0 to 2, so every inner list needs at least three entries. The whole
     * list is also passed to UnlockVocabularyDialog.
     */
    private ArrayList<ArrayList<Integer>> groups = new ArrayList<ArrayList<Integer>>();
    private Activity activity;
    
    public VocGroupAdapter(Activity activity,
                           ArrayList<ArrayList<Integer>> groups,
                           boolean showAds,
                           boolean isUnlocked,
                           boolean hasPremium) {
        this.activity = activity;
        this.groups = groups;
        this.showAds = showAds;
        this.isUnlocked = isUnlocked;
        this.hasPremium = hasPremium;
        // The bind methods and the switch listener read AppData.instance, so it is loaded before
        // any card is bound.
        AppData.load(activity);
    }
    
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
    
    /**
     * style 0 gives a black card with white text and a white arrow image. Styles 1 and 2 give blue
     * and green cards with logo_black text, and tint the arrow's background instead of swapping
     * the image. Any other style changes nothing and leaves the vocabulary name empty.
     */
    private void bindGroupStyle(VocGroupAdapter.GroupViewHolder holder,
                                int style,
                                final int totalWords,
                                final int learnedWords,
                                final int masteredWords) {
        final String name;
        if (style == 0) {
            //style Black:
            holder.cardView.setBackground(activity.getResources().getDrawable(R.drawable.button_black));
            holder.groupLetter.setTextColor(activity.getResources().getColor(android.R.color.white));
            holder.wordsTotal.setTextColor(activity.getResources().getColor(android.R.color.white));
            holder.wordsTotalText.setTextColor(activity.getResources().getColor(android.R.color.white));
            holder.wordsLearned.setTextColor(activity.getResources().getColor(android.R.color.white));
            holder.wordsLearnedText.setTextColor(activity.getResources().getColor(android.R.color.white));
            holder.wordsMastered.setTextColor(activity.getResources().getColor(android.R.color.white));
            holder.wordsMasteredText.setTextColor(activity.getResources().getColor(android.R.color.white));
            holder.dropDownButton.setImageResource(R.drawable.ic_dropdown_right_white);
            // name is the localized level title, not the key used for purchases and choices, and
            // it is the name that VocsActivity receives.
            name = activity.getResources().getString(R.string.basic);
        } else if (style == 1) {
            //style Blue for Intermediate
            holder.cardView.setBackground(activity.getResources().getDrawable(R.drawable.button_blue));
            holder.groupLetter.setTextColor(activity.getResources().getColor(R.color.logo_black));
            holder.wordsTotal.setTextColor(activity.getResources().getColor(R.color.logo_black));
            holder.wordsTotalText.setTextColor(activity.getResources().getColor(R.color.logo_black));
            holder.wordsLearned.setTextColor(activity.getResources().getColor(R.color.logo_black));
            holder.wordsLearnedText.setTextColor(activity.getResources().getColor(R.color.logo_black));
            holder.wordsMastered.setTextColor(activity.getResources().getColor(R.color.logo_black));
            holder.wordsMasteredText.setTextColor(activity.getResources().getColor(R.color.logo_black));
            holder.dropDownButton.getBackground().setColorFilter(activity.getResources()
                    .getColor(R.color.logo_black), PorterDuff.Mode.SRC_IN);
            name = activity.getResources().getString(R.string.intermediate);
        } else if (style == 2) {
            //style Green for Advanced
            holder.cardView.setBackground(activity.getResources().getDrawable(R.drawable.button_green));
            holder.groupLetter.setTextColor(activity.getResources().getColor(R.color.logo_black));
            holder.wordsTotal.setTextColor(activity.getResources().getColor(R.color.logo_black));
            holder.wordsTotalText.setTextColor(activity.getResources().getColor(R.color.logo_black));
            holder.wordsLearned.setTextColor(activity.getResources().getColor(R.color.logo_black));
            holder.wordsLearnedText.setTextColor(activity.getResources().getColor(R.color.logo_black));
            holder.wordsMastered.setTextColor(activity.getResources().getColor(R.color.logo_black));
            holder.wordsMasteredText.setTextColor(activity.getResources().getColor(R.color.logo_black));
            holder.dropDownButton.getBackground().setColorFilter(activity.getResources()
                    .getColor(R.color.logo_black), PorterDuff.Mode.SRC_IN);
            name = activity.getResources().getString(R.string.advanced);
        } else {
            name = "";
        }
        
        // The counts are captured when the card is bound, so VocsActivity receives the values
        // shown at that time, even if the data has changed since.
        holder.dropDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent vocsActivity = new Intent(activity, VocsActivity.class);
                vocsActivity.putExtra("vocabularyName", name);
                vocsActivity.putExtra("totalWords", totalWords);
                vocsActivity.putExtra("learnedWords", learnedWords);
                vocsActivity.putExtra("masteredWords", masteredWords);
                activity.startActivity(vocsActivity);
            }
        });
    }
    
    private void bindGroup(VocGroupAdapter.GroupViewHolder holder,
                           final int totalWords,
                           final int learnedWords,
                           final int masteredWords) {
        String groupName;
        int groupStyle;
        boolean isOpen;
        // Starts as true so the basic level (case 0), which never sets it, is always open.
        boolean isOpenInCase = true;
        int pos = holder.getAdapterPosition();
        String groupTitle;
        switch (pos) {
            case 0:
                //basic
                groupName = "basic";
                groupTitle = activity.getResources().getString(R.string.basic);
                groupStyle = 0;
                holder.crown.setVisibility(View.INVISIBLE);
                break;
            case 1:
                //intermediate
                groupName = "intermediate";
                //is this group opened?
                groupTitle = activity.getResources().getString(R.string.intermediate);
                groupStyle = 1;
                // A paid level is open when the premium purchase is held, when that level's own
                // purchase is held, or when a rewarded unlock for that level is in effect today.
                isOpenInCase = AppData.instance.hasPremiumPurchase(activity) ||
                        AppData.instance.hasPurchase(activity, groupName) ||
                        RewardedBonuses.isUnlockedToday(activity, groupName);
                // The crown marks the paid levels; the basic card hides it.
                holder.crown.setVisibility(View.VISIBLE);
                break;
            case 2:
                //advanced
                groupName = "advanced";
                //is this group opened?
                groupTitle = activity.getResources().getString(R.string.advanced);
                groupStyle = 2;
                isOpenInCase = AppData.instance.hasPremiumPurchase(activity) ||
                        AppData.instance.hasPurchase(activity, groupName) ||
                        RewardedBonuses.isUnlockedToday(activity, groupName);
                holder.crown.setVisibility(View.VISIBLE);
                break;
            default:
                groupName = "";
                groupTitle = "Error Group";
                groupStyle = -1;
                // Positions past the third have no key, title "Error Group" and no style, and
                // their switch counts as locked.
                isOpenInCase = false;
        }
        
        isOpen = isOpenInCase;
        //unknown groups get no style
        if (groupStyle != -1) {
            bindGroupStyle(holder, groupStyle, totalWords, learnedWords, masteredWords);
        }
        bindSwitch(holder.switchGroup, groupName, isOpen);
        holder.groupLetter.setText(groupTitle);
        
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guides are shown only when isShowGuide is on. Both bubbles are queued into a
                // single sequence so they appear one after another.
                if (AppData.instance.isShowGuide(activity)) {
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("BubbleShowCase", "SelectVocFragment");
                    GuideData.load(activity);
                    ArrayList<BubbleShowCaseBuilder> guides = new ArrayList<>();
                    guides.add(GuideData.showGuide(activity, holder.switchGroup, "Vocs_enable_level",
                            activity.getResources().getColor(R.color.logo_blue),
                            activity.getResources().getColor(android.R.color.white)));
                    guides.add(GuideData.showGuide(activity, holder.dropDownButton, "Vocs_open_voc",
                            activity.getResources().getColor(R.color.logo_blue),
                            activity.getResources().getColor(android.R.color.white)));
                    BubbleShowCaseSequence sequence = new BubbleShowCaseSequence();
                    // Both guide builders are added, but showGuide can return null, so only the
                    // non-null ones are queued and shown one after another.
                    if (guides.size() > 0) {
                        for (int i = 0; i < guides.size(); i++) {
                            if (guides.get(i) != null) {
                                sequence.addShowCase(guides.get(i));
                            }
                        }
                    }
                    sequence.show();
                }
            }
        });
    }
    
    /**
     * counts must hold total, learned and mastered words at indices 0, 1 and 2; a shorter list
     * throws here.
     */
    private void bindCounts(VocGroupAdapter.GroupViewHolder holder, ArrayList<Integer> counts) {
        final int totalWords = counts.get(0);
        final int learnedWords = counts.get(1);
        final int masteredWords = counts.get(2);
        
        // bindGroup runs before the counts are written, and only bindGroup's style step changes
        // text colours, so the numbers below take the colours it set.
        bindGroup(holder, totalWords, learnedWords, masteredWords);
        
        holder.wordsTotal.setText("" + totalWords);
        holder.wordsLearned.setText("" + learnedWords);
        holder.wordsMastered.setText("" + masteredWords);
    }
    
    private void bindSwitch(final Switch switchView,
                            final String groupName,
                            final boolean isOpened) {
        try {
            // A locked level always starts unchecked, even when it was chosen earlier; an open
            // level shows the saved choice.
            switchView.setChecked(
                    AppData.instance.isLanguageLevelChosen(activity, groupName) && isOpened);
            
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isOpened is fixed at bind time, so a level unlocked while the card is on
                    // screen still counts as locked until the card is bound again.
                    if (!isOpened) {
                        //show a dialog to unlock the group
                        UnlockVocabularyDialog unlockDialog =
                                new UnlockVocabularyDialog(activity, groups, groupName,
                                        showAds, isUnlocked, hasPremium);
                        unlockDialog.show();
                        //keep the switch off while the group is locked
                        switchView.setChecked(false);
                    } else {
                        if (isChecked) {
                            //set as learning voc
                            AppData.instance.setLanguageLevelChoice(activity, groupName, true);
                            switchView.setChecked(true);
                        } else {
                            //set as NOT learning voc
                            AppData.instance.setLanguageLevelChoice(activity, groupName, false);
                            switchView.setChecked(false);
                        }
                        
                        //clear learned list of words
                        AppData.instance.setLearnedVerbs(new ArrayList<Word>());
                        AppData.save(activity);
                        
                        // The Toast is created with empty text and is only handed to
                        // ProgressLoader; it is not shown here.
                        Toast toast = Toast.makeText(activity, "", Toast.LENGTH_LONG);
                        ProgressLoader progressLoader = ProgressLoader.getInstance(activity, toast);
                        // The loader obtained for this activity is cancelled and then requested
                        // again with the same toast.
                        progressLoader.cancelTask();
                        progressLoader = ProgressLoader.getInstance(activity, toast);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_view_select_voc_fragment, viewGroup, false);
        return new GroupViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(GroupViewHolder holder, final int position) {
        //get postion of letter
        int groupPos = holder.getAdapterPosition();
        final ArrayList<Integer> groupCounts = groups.get(groupPos);
        bindCounts(holder, groupCounts);
    }
    
    @Override
    public int getItemCount() {
        return groups.size();
    }
    
    /**
     * Caches the views of one level card; the ids come from the card_view_select_voc_fragment
     * layout inflated in onCreateViewHolder.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView groupLetter;
        ImageView crown;
        
        TextView wordsTotal;
        TextView wordsTotalText;
        TextView wordsLearned;
        TextView wordsLearnedText;
        TextView wordsMastered;
        TextView wordsMasteredText;
        Switch switchGroup;
        ImageView dropDownButton;
        
        GroupViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cv);
            groupLetter = itemView.findViewById(R.id.group_letter);
            crown = itemView.findViewById(R.id.crown);
            wordsTotal = itemView.findViewById(R.id.words_total);
            wordsTotalText = itemView.findViewById(R.id.words_total_text);
            wordsLearned = itemView.findViewById(R.id.words_learned);
            wordsLearnedText = itemView.findViewById(R.id.words_learned_text);
            wordsMastered = itemView.findViewById(R.id.words_mastered);
            wordsMasteredText = itemView.findViewById(R.id.words_mastered_text);
            switchGroup = itemView.findViewById(R.id.switch_group);
            dropDownButton = itemView.findViewById(R.id.drop_down_button);
        }
    }
}

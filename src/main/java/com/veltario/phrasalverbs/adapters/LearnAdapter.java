/*
 * Binds a fixed list of words to cards that each show the word, rendered by PhraseFlowBuilder, and
 * its meaning text. Tapping a card opens a WordFlashcardDialog for that word, and only the last
 * card shows an extra spacer below it.
 */
package com.veltario.phrasalverbs.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.dialogs.WordFlashcardDialog;
import com.veltario.phrasalverbs.examples.PhraseFlowBuilder;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model2.Word;

import java.util.ArrayList;

public class LearnAdapter extends RecyclerView.Adapter {

    /**
     * The list is held as passed in, so item count and binding follow its current contents.
     */
    private ArrayList<Word> words;
    private Activity activity;

    public static class WordViewHolder extends RecyclerView.ViewHolder {

        CardView card;
        Space spaceForLast;
        LinearLayout wordLayout;
        TextView meaning;

        WordViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.cv);
            spaceForLast = itemView.findViewById(R.id.space_for_last);
            wordLayout = itemView.findViewById(R.id.word_layout);
            meaning = itemView.findViewById(R.id.meaning);
        }
    }

    public LearnAdapter(Activity activity, ArrayList<Word> words) {
        this.activity = activity;
        this.words = words;
    }

    @Override
    public int getItemCount() {
        return words.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public WordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_learn_fragment, parent, false);
        return new WordViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // The word is looked up through the holder's current adapter position rather than the
        // position argument.
        WordViewHolder holder = (WordViewHolder) viewHolder;

        final WordViewHolder finalHolder = holder;
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The word is looked up at click time, so the dialog opens for the item the card
                // shows when tapped.
                WordFlashcardDialog card = new WordFlashcardDialog(activity, words.get(finalHolder.getAdapterPosition()), finalHolder.meaning);
            }
        });

        // Only the last item shows the spacer; every other bind hides it again, so a recycled
        // holder does not keep a stale spacer.
        if (finalHolder.getAdapterPosition() == words.size() - 1) {
            holder.spaceForLast.setVisibility(View.VISIBLE);
        } else {
            holder.spaceForLast.setVisibility(View.GONE);
        }

        new PhraseFlowBuilder(
                activity,
                words.get(finalHolder.getAdapterPosition()).getWord(),
                activity.getResources().getDimension(R.dimen.textSize_meaning),
                activity.getResources().getDimension(R.dimen.textSize_description),
                false,
                holder.wordLayout).render();

        //set word meaning
        if (AppData.instance.isShowTranslation(activity)) {
            holder.meaning.setText(words.get(finalHolder.getAdapterPosition()).getTranslation());
        } else {
            // Lower-cases each meaning and joins them with "; ", skipping the separator before an
            // empty meaning. For example, ["To Go", "", "Leave"] becomes "to go; leave".
            String meaningStr = "";
            for (int i = 0; i < words.get(finalHolder.getAdapterPosition()).getMeanings().size(); i++) {
                meaningStr += words.get(finalHolder.getAdapterPosition()).getMeanings().get(i).toLowerCase();
                if (i < words.get(finalHolder.getAdapterPosition()).getMeanings().size() - 1 && words.get(finalHolder.getAdapterPosition()).getMeanings().size() > 1) {
                    if (!words.get(finalHolder.getAdapterPosition()).getMeanings().get(i + 1).equals("")) {
                        meaningStr += "; ";
                    }
                }
            }
            holder.meaning.setText(meaningStr);
        }
    }

}

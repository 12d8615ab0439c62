/*
 * Builds flashcard rows for one phrase and appends them to the given container. PhraseFlowBuilder
 * splits the phrase into flow layouts and matching plain texts. Each pair becomes one inflated row
 * whose play button speaks that text through the shared TextToSpeech. The first constructor leaves
 * phrase null, so setPhrase must run before show. show only adds rows, so clear must run between
 * phrases or the rows pile up.
 */
package com.veltario.phrasalverbs.examples;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.model2.Word;

import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;

public class FlashcardBuilder {

    // CONTEXT
    private Context context;

    // BUILDING
    private Word phrase;
    private LinearLayout container;

    private TextToSpeech tts;

    // WORD LAYOUT
    private LinearLayout wordLayout;
    private float wordTextSize;
    private float meaningTextSize;
    private int soundIconRes;

    public FlashcardBuilder(Context context, LinearLayout container, TextToSpeech tts, float wordTextSize, float meaningTextSize, int soundIconRes) {
        this.context = context;
        this.container = container;
        this.tts = tts;
        this.wordTextSize = wordTextSize;
        this.meaningTextSize = meaningTextSize;
        this.soundIconRes = soundIconRes;
    }

    /**
     * Text sizes are read from dimension resources as pixels, and the play icon is always the big
     * variant.
     */
    public FlashcardBuilder(Context context, LinearLayout container, Word phrase, TextToSpeech tts) {
        this.context = context;
        this.container = container;
        this.phrase = phrase;
        this.tts = tts;

        // words and meanings
        this.wordTextSize = context.getResources().getDimension(R.dimen.textSize_word_flashcard);
        this.meaningTextSize = context.getResources().getDimension(R.dimen.textSize_meaning);
        this.soundIconRes = R.drawable.ic_play_sound_big;
    }

    private void buildWordViews(){
        // Item i of buildLayouts is paired with item i of getPlainTexts below. The loop runs over
        // the layouts, so there must be at least as many plain texts as layouts, or get(i) throws.
        PhraseFlowBuilder phraseFlowBuilder = new PhraseFlowBuilder(context, phrase.getWord(),
                wordTextSize, meaningTextSize, true, wordLayout);
        ArrayList<FlowLayout> wordFields = phraseFlowBuilder.buildLayouts();
        ArrayList<String> pronunciationValues = phraseFlowBuilder.getPlainTexts();

        // Each row is inflated with no parent, so the root's layout attributes are not applied.
        // The container gives it layout params when addView runs.
        for (int i = 0; i < wordFields.size(); i++) {
            // add each word to a layout
            wordLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.word_layout, null, false);

            // play sound
            final String pronunciationText = pronunciationValues.get(i);
            // Each listener keeps its own row's pronunciationText, so tapping a row plays that
            // row's text and not the last one built.
            ImageView playButton = wordLayout.findViewById(R.id.play_sound_button);
            playButton.setImageResource(soundIconRes);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SpeechHelper.speak(context, tts, pronunciationText, null);
                }
            });

            // add field
            LinearLayout wordField = wordLayout.findViewById(R.id.word_layout);
            wordField.addView(wordFields.get(i));

            // Rows go after any existing children, so calling show twice without clear shows each
            // row twice.
            container.addView(wordLayout);
        }
    }

    public void show() {
        buildWordViews();
    }

    /**
     * Removes every child of the container, including views this builder did not add.
     */
    public void clear() {
        container.removeAllViews();
    }

    public void setPhrase(Word phrase) {
        this.phrase = phrase;
    }
}

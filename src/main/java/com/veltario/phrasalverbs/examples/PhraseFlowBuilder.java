/*
 * Turns a phrase string into rows of word TextViews held in FlowLayouts. The text splits on "/"
 * into phrases and each phrase splits on single spaces into words. Words inside a parenthesised
 * span use bracketTextSize, and the others are bold at textSize. render() replaces the container's
 * children with one row per phrase, while buildLayouts() returns the rows instead. Every row built
 * also appends that phrase's non-bracketed words to plainTexts.
 */
package com.veltario.phrasalverbs.examples;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltario.phrasalverb.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.apmem.tools.layouts.FlowLayout;

public class PhraseFlowBuilder {

    private String text;
    private Context context;
    private ArrayList<String> phrases;
    private float textSize;
    private float bracketTextSize;
    private ArrayList<String> plainTexts;
    private LinearLayout container;

    /**
     * Sizes are applied in pixels. With minimise, a longer text shrinks both sizes: 29 chars keeps
     * them, 32 gives 0.8x, 36 gives 0.7x, 40 or more gives 0.64x.
     */
    public PhraseFlowBuilder(Context context, String text, float textSize, float bracketTextSize, boolean minimise, LinearLayout container){
        this.context=context;
        this.text = text;
        if(minimise) {
            if (text.length() < 30) {
                this.textSize = textSize;
                this.bracketTextSize = bracketTextSize;
            } else if (text.length() < 34) {
                this.textSize = textSize * 0.8f;
                this.bracketTextSize = bracketTextSize * 0.8f;
            } else if (text.length() < 38) {
                this.textSize = textSize * 0.7f;
                this.bracketTextSize = bracketTextSize * 0.7f;
            } else {
                this.textSize = textSize * 0.64f;
                this.bracketTextSize = bracketTextSize * 0.64f;
            }
        }else{
            this.textSize = textSize;
            this.bracketTextSize = bracketTextSize;
        }
        this.container=container;
        phrases=splitPhrases();
        plainTexts=new ArrayList<>();
    }

    private ArrayList<String> splitWords(String phrase){
        return new ArrayList<String>(Arrays.asList(phrase.split(" ")));
    }

    /**
     * Each word containing ")" closes an inclusive range that starts at the latest word containing
     * "(", e.g. [put, (a, thing), up] gives [1,2], and "(sth)" alone gives [i,i]. A ")" with no
     * earlier "(" gives a start of words.size(), which no index can match.
     */
    private ArrayList<ArrayList<Integer>> findBracketRanges(ArrayList<String> words){
        ArrayList<ArrayList<Integer>> ranges=new ArrayList<>();
        int start=words.size();
        int end=words.size();
        for(int i=0; i<words.size(); i++){
            if(words.get(i).contains("(")){
                start=i;
            }
            if(words.get(i).contains(")")){
                ArrayList<Integer> range = new ArrayList<Integer>(Arrays.asList(
                        start, i));
                ranges.add(range);
            }
        }
        return ranges;
    }

    /**
     * Linear scan; true as soon as i lies inside any inclusive range.
     */
    private boolean isInBracket(ArrayList<ArrayList<Integer>> ranges, int i){
        boolean in=false;
        for(int j=0; j< ranges.size(); j++){
            if(i>=ranges.get(j).get(0) && i<=ranges.get(j).get(1)){
                in=true;
                break;
            }
        }
        return in;
    }

    private ArrayList<String> splitPhrases(){
        return new ArrayList<String>(Arrays.asList(text.split("/")));
    }

    private FlowLayout buildFlowLayout(ArrayList<String> words){
        ArrayList<ArrayList<Integer>> ranges=findBracketRanges(words);
        String plainStr="";
        FlowLayout flowLayout = new FlowLayout(context);
        flowLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        for(int i=0; i<words.size(); i++){
            TextView textView=new TextView(context);
            // Display text is lowercased and ends with a space so adjacent views read as separate
            // words.
            textView.setText(words.get(i).toLowerCase()+" ");
            if(isInBracket(ranges, i)){
                textView.setTextColor(context.getResources().getColor(R.color.textColorMAIN));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bracketTextSize);
            }else{
                textView.setTextColor(context.getResources().getColor(R.color.textColorMAIN));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

                // Keeps the word's original case, unlike the displayed view.
                plainStr+=words.get(i)+" ";
            }
            // An empty word from a double space becomes just " ", so no view is added for it.
            if(!textView.getText().toString().equals(" ")) {
                flowLayout.addView(textView);
            }
        }
        // buildLayouts and render both append here, so each call adds one entry per phrase again,
        // and repeated calls leave duplicates.
        plainTexts.add(plainStr);
        return flowLayout;
    }

    public ArrayList<FlowLayout> buildLayouts(){
        ArrayList<FlowLayout> layouts=new ArrayList<>();
        for(int i=0; i< phrases.size(); i++){
            layouts.add(buildFlowLayout(splitWords(phrases.get(i))));
        }
        return layouts;
    }

    public ArrayList<String> getPlainTexts(){
        return plainTexts;
    }

    public void render(){
        // Clearing first keeps repeated renders from stacking rows.
        container.removeAllViews();
        for(int i=0; i< phrases.size(); i++){
            container.addView(buildFlowLayout(splitWords(phrases.get(i))));
        }
    }

}

/*
 * Gives the plain-text form of a phrase string, using the same "/" and space splitting and
 * parenthesis ranges as PhraseFlowBuilder. It drops every word inside a bracket range and joins
 * what is left.
 */
package com.veltario.phrasalverbs.examples;

import java.util.ArrayList;
import java.util.Arrays;

public class PhraseTextFormatter {

    private ArrayList<String> splitWords(String phrase){
        return new ArrayList<String>(Arrays.asList(phrase.split(" ")));
    }

    private String removeBracketed(ArrayList<String> words){
        ArrayList<ArrayList<Integer>> ranges=findBracketRanges(words);
        String plainStr="";
        for(int i=0; i<words.size(); i++){
            if(!isInBracket(ranges, i)){
                plainStr+=words.get(i)+" ";
            }
        }
        return plainStr;
    }

    /**
     * Pairs each word containing ")" with the latest word containing "(" as an inclusive range.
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

    /**
     * Example: "take (sth) off/put up" yields "take off " and "put up ", each followed by an extra
     * space, giving "take off  put up  ". Case is kept and the trailing spaces are not trimmed.
     */
    public String stripBrackets(String text){
        String res="";
        ArrayList<String> phrases=new ArrayList<String>(Arrays.asList(text.split("/")));
        for(String phrase: phrases){
            res+=removeBracketed(splitWords(phrase))+" ";
        }
        return res;
    }

}

/*
 * Helpers for quote screens. createTextView builds a styled TextView. isAllCapsWord decides
 * whether a word is written entirely in capitals and is not one of a fixed set of common
 * abbreviations and words. Neither method keeps any state.
 */
package com.veltario.phrasalverbs.examples;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import com.veltario.phrasalverb.R;

public class QuoteViews {
    /**
     * The size comes from a dimension in pixels. Both typefaces are italic, and bold=true only
     * adds bold. Padding is horizontal only.
     */
    public static TextView createTextView(Context context, String text, int dimensionResource, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(context.getResources().getColor(R.color.textColorMAIN));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(dimensionResource));
        if (!bold) {
            textView.setTypeface(null, Typeface.ITALIC);
        } else {
            textView.setTypeface(null, Typeface.BOLD_ITALIC);
        }
        // getDimension returns a float, and the cast drops the fraction. For example, 16.5 px of
        // padding becomes 16 on both the left and the right.
        textView.setPadding((int) context.getResources().getDimension(R.dimen.activity_quoter_margin), 0, (int) context.getResources().getDimension(R.dimen.activity_quoter_margin), 0);
        return textView;
    }

    // Проверка является ли слово аббревиатурой или специальным словом с большой буквы
    // Длина слова больше 1, является ли целиком состоящей из больших букв, отсутствует ли числовые вхождения
    // Если слово входит в список специальных слов, то функция возвращает false
    public static boolean isAllCapsWord(String selectedWord) {
        // selectedWord must not be null, because length() is called on it first. A word counts as
        // all-caps when it has at least two characters, equals its own upper-case form, contains
        // no digit and is not in the exclusion list. For example, "NASA" gives true, "USA" is
        // excluded and gives false, "A" fails the length test, "B2B" fails the digit test and
        // "Hello" differs from "HELLO". Strings with no letters, such as "!!", pass every test and
        // give true.
        if (
                selectedWord.length() > 1
                        && selectedWord.equals(selectedWord.toUpperCase())
                        && !selectedWord.matches("[0-9]+")
                        && !selectedWord.matches(".*\\d+.*")
                        && !selectedWord.equals("WTO")
                        && !selectedWord.equals("EU")
                        && !selectedWord.equals("EURO")
                        && !selectedWord.equals("USA")
                        && !selectedWord.equals("US")
                        && !selectedWord.equals("UK")
                        && !selectedWord.equals("GB")
                        && !selectedWord.equals("EN")
                        && !selectedWord.equals("MP")
                        && !selectedWord.equals("WTA")
                        && !selectedWord.equals("ATP")
                        && !selectedWord.equals("DJ")
                        && !selectedWord.equals("OK")
                        && !selectedWord.equals("LSD")
                        && !selectedWord.equals("PM")
                        && !selectedWord.equals("AI")
                        && !selectedWord.equals("WHAT")
                        && !selectedWord.equals("WHY")
                        && !selectedWord.equals("HOW")
                        && !selectedWord.equals("CEO")
                        && !selectedWord.equals("SEO")
                        && !selectedWord.equals("CTO")
                        && !selectedWord.equals("CFO")
                        && !selectedWord.equals("G7")
                        && !selectedWord.equals("G8")
                        && !selectedWord.equals("G20")
                        && !selectedWord.equals("NFS")
                        && !selectedWord.equals("FIFA")
                        && !selectedWord.equals("UEFA")
                        && !selectedWord.equals("FIBA")
                        && !selectedWord.equals("NHL")
                        && !selectedWord.equals("NFL")
                        && !selectedWord.equals("KFL")
                        && !selectedWord.equals("CD")
                        && !selectedWord.equals("DVD")
                        && !selectedWord.equals("TV")
                        && !selectedWord.equals("ATM")
                        && !selectedWord.equals("BBQ")
                        && !selectedWord.equals("I'm")
                        && !selectedWord.equals("\"I")
        ) {
            return true;
        } else {
            return false;
        }
    }
}

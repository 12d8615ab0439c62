/*
 * Shows a pronunciation drill: the user hears an example sentence, says it aloud, and the answer
 * field is colored by whether the speech matched. The constructor builds a speech recognizer and
 * calls initViews. initViews lays out an inner Dialog, lets showExample pick and highlight one
 * segment and narrow the example to it, and wires the play, microphone and cancel controls.
 * Holding the microphone starts listening and releasing stops it; onResults passes the top
 * recognized phrase to isPronunciationCorrect, whose Jaro–Winkler scoring through similarity and
 * matchCharacters decides what setResultState shows. show opens the inner dialog, and dismissing
 * it destroys the recognizer.
 */
package com.veltario.phrasalverbs.dialogs;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.examples.QuoteViews;
import com.veltario.phrasalverbs.examples.SpeechHelper;
import com.veltario.phrasalverbs.examples.VibrationHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Extends Dialog but draws nothing itself: every view lives in checkDialog, and this outer object
 * serves as the context-menu listener for the example text and as the handle whose show opens
 * checkDialog.
 */
public class PronunciationCheckDialog extends Dialog {
    /**
     * Locale tag passed as each of the four language extras that setupRecognizer puts on
     * recognizerIntent.
     */
    private String language = "en-US";
    private Context context;
    /**
     * Starts as the full text; showExample may replace it with one segment, and from then on both
     * playback and scoring use that segment.
     */
    private String example;
    /**
     * The window actually shown; all views are looked up in it, not in this Dialog.
     */
    private Dialog checkDialog;
    private LinearLayout editTextLayout;
    private EditText pronouncedText;
    private TextToSpeech textToSpeech;

    private SpeechRecognizer speechRecognizer;
    private Intent recognizerIntent;

    public PronunciationCheckDialog(Context context, String example, TextToSpeech textToSpeech) {
        super(context);
        this.context = context;
        this.checkDialog = new Dialog(context);
        this.example = example;
        this.textToSpeech = textToSpeech;

        // Created once per instance here and destroyed when checkDialog is dismissed.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        // Runs last because showExample and setupRecognizer read example and the recognizer fields
        // set above.
        initViews();
    }

    /**
     * Returns whether the spoken text matches example closely enough, and shows either the example
     * (on success) or what was heard in pronouncedText. Both texts lose every non-letter character
     * and are lowercased, so spaces, digits and punctuation never count.
     */
    private boolean isPronunciationCorrect(String spokenWords) {
        boolean correct = false;
        String exampleClean = example.trim().replaceAll("[^\\p{Alpha}]", "").toLowerCase();
        String spokenWordsClean = spokenWords.trim().replaceAll("[^\\p{Alpha}]", "").toLowerCase();

        // An answer more than three letters shorter than the cleaned example fails at once; a
        // longer answer is let through to the part checks.
        if (spokenWordsClean.length() >= exampleClean.length() - 3) {

            // Worked example: "Turn it off." is 12 characters, so 2 parts; it cleans to
            // "turnitoff" (9 letters) and the answer "turn it of" cleans to "turnitof" (8, at
            // least 9 - 3). Each side is cut by its own length / 2 = 4, giving turn, itof, f and
            // turn, itof; both compared pairs score 1.0, so the answer passes.
            int parts_number = 3;
            // The threshold is measured on the raw example, spaces and punctuation included, not
            // on the cleaned text.
            if (this.example.length() <= 23) {
                parts_number = 2;
            }
            // Text shorter than parts_number letters would give a part length of 0, so it fails
            // here, the way a much shorter answer does.
            if (spokenWordsClean.length() < parts_number || exampleClean.length() < parts_number) {
                pronouncedText.setText(spokenWords);
                return false;
            }

            /*
                By dividing the sentence into 3 (or even 2 for pretty short ones) parts
                and getting similarity percentage for each part we define if we can approve the whole pronunciation in sum
             */

            // getting each part
            String[] exampleParts = splitIntoParts(exampleClean, exampleClean.length() / parts_number);
            String[] partsSpokenWords = splitIntoParts(spokenWordsClean, spokenWordsClean.length() / parts_number);

            // count the similarity for each part
            double[] partsSimilarity = new double[parts_number];
            // splitIntoParts rounds the piece count up, so either array can end with an extra
            // short tail; only the first parts_number pieces are compared and any tail is ignored.
            // Each side is cut by its own length, so pieces line up proportionally rather than
            // letter by letter.
            for (int i = 0; i < parts_number; i++) {
                partsSimilarity[i] = similarity(exampleParts[i], partsSpokenWords[i]);
            }

            // decide if all parts approved
            correct = true;
            for (int i = 0; i < parts_number; i++) {
                double partSimilarity = partsSimilarity[i];
                // Every part must reach 0.85; one weaker part fails the whole answer however well
                // the others score.
                if (partSimilarity < 0.85) {
                    correct = false;
                    break;
                }
            }
        }

        // On success the field shows the example rather than the recognizer's wording, hiding
        // small recognition differences.
        if (correct) {
            pronouncedText.setText(example);
            return true;
        } else {
            pronouncedText.setText(spokenWords);
            return false;
        }
    }

    /**
     * Sets textView to the whole example with segment enlarged 1.2 times and tinted, locating the
     * segment by splitting the example around its first occurrence.
     */
    private void highlightSegment(TextView textView, String example, String segment) {
        int locationStartSegment = 0;
        int locationEndSegment = example.length();

        // Splitting the example around the segment, taken literally rather than as a pattern
        ArrayList<String> sentence = new ArrayList<>(Arrays.asList(example.split(Pattern.quote(segment))));
        // The operators are non-short-circuit, but & still binds tighter than |. A segment at the
        // start gives ["", rest] and start 0; "Turn it off" with "off" gives ["Turn it "], so
        // start 8 and end 11; a segment equal to the whole example splits to an empty list, and
        // the defaults highlight everything.
        if (sentence.size() > 1 | sentence.size() == 1 & example.length() > segment.length()) {
            locationStartSegment = sentence.get(0).length();
            locationEndSegment = locationStartSegment + segment.length();
        }

        // Creating a Spannable object, to use SpannableString
        SpannableString spannableString = new SpannableString(example);

        // Highlighting the segment
        spannableString.setSpan(
                new RelativeSizeSpan(1.2f),
                locationStartSegment,
                locationEndSegment,
                0
        );
        spannableString.setSpan(
                new ForegroundColorSpan(context.getResources().getColor(R.color.textColorMAIN)),
                locationStartSegment,
                locationEndSegment,
                0
        );

        // Applying the SpannableString to the text view
        textView.setText(spannableString);
    }

    // divide sentence to parts if sentence has some capital word
    private ArrayList<String> splitAroundCapitalizedWords(String sentence) {
        ArrayList<String> words = new ArrayList<>(Arrays.asList(sentence.split(" ")));

        ArrayList<String> leftPart = new ArrayList<>();
        ArrayList<String> middlePart = new ArrayList<>();
        ArrayList<String> rightPart = new ArrayList<>();

        // With no capitalized word both stay at the last index, so the result is every word but
        // the last, then the last word alone.
        int startWord = words.size() - 1;
        int endWord = words.size() - 1;

        boolean isCapture = false;

        // Scanning right to left, the first match fixes endWord and each later match moves
        // startWord further left.
        for (int i = words.size() - 1; i >= 0; i--) {
            if (isCapture && (words.get(i).equals(words.get(i).toUpperCase())) && (words.get(i).length()>1)) {
                startWord = i;
            } else if ((words.get(i).equals(words.get(i).toUpperCase())) && (words.get(i).length()>1)) {
                endWord = i;
                startWord = i;
                isCapture = true;
            }

        }

        // Extract capitalized words and split around them
        if (startWord == 0) {
            // null marks an empty side so nothing is added for it below.
            leftPart = null;
        } else {
            leftPart.add(joinWords(words, 0, startWord));
        }

        if (endWord == words.size() - 1) {
            middlePart.add(joinWords(words, startWord, endWord + 1));
            rightPart = null;
        } else {
            middlePart.add(joinWords(words, startWord, endWord + 1));
            rightPart.add(joinWords(words, endWord + 1, words.size()));
        }


        // Add the extracted parts to the result collection
        ArrayList<String> parts = new ArrayList<>();
        if (leftPart != null) {
            parts.addAll(leftPart);
        }
        parts.addAll(middlePart);
        if (rightPart != null) {
            parts.addAll(rightPart);
        }
        return parts;
    }

    /**
     * Joins words[start, end) with single spaces; start equal to end yields an empty string.
     */
    private String joinWords(ArrayList<String> words, int start, int end) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < end; i++) {
            sb.append(words.get(i));
            if (i < end - 1) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * Collects the counts similarity needs: result holds matches, half the transpositions, common
     * prefix length and the longer length, in that order. The inputs are swapped so s1 is never
     * the longer one, which also keeps the prefix loop inside s2.
     */
    private static int[] matchCharacters(CharSequence s1, CharSequence s2) {
        int[] result = new int[4];

        CharSequence aux;
        if (s1.length() > s2.length()) {
            aux = s2;
            s2 = s1;
            s1 = aux;
        }

        // Characters match only within this distance of the same index: for a longer side of 4 the
        // window is 1, and below 4 it is 0, meaning the same position only.
        int matchWindow = Math.max( (s2.length() / 2 ) - 1, 0 ) ;

        // index of matches for the first charecter sequence
        int[] matches1 = new int[ s1.length() ];
        Arrays.fill( matches1, -1 );
        boolean[] matches2 = new boolean[ s2.length() ];

        int hits = 0;

        // check for identical characters
        // for each character in the first sequence
        for( int i = 0; i < s1.length(); i++ ) {
            char char1 = s1.charAt( i );
            // check the window
            for( int j = Math.max( i - matchWindow, 0 )
                 ; j < Math.min( i + matchWindow + 1, s2.length() ); j++ ) {
                // Each s2 character can be claimed once, by the first s1 character whose window
                // reaches it.
                if( !matches2[ j ] && char1 == s2.charAt( j ) ) {
                    matches1[ i ] = j;
                    matches2[ j ] = true;
                    hits++;
                    break;
                }
            }
        }

        char[] m1 = new char[ hits ];
        char[] m2 = new char[ hits ];
        // collect matches
        for( int i = 0, si = 0; i < s1.length(); i++ ) {
            if( matches1[ i ] != -1 ) {
                m1[ si ] = s1.charAt( i );
                si++;
            }
        }
        // collect matches
        for( int i = 0, si = 0; i < s2.length(); i++ ) {
            if( matches2[ i ]) {
                m2[ si ] = s2.charAt( i );
                si++;
            }
        }
        // count transpositions
        int transpositions = 0;
        // m1 and m2 hold the matched characters in s1 order and in s2 order; each position where
        // they differ is half a transposition, halved below with integer division, so 3 mismatches
        // count as 1.
        for( int mi = 0; mi < m1.length; mi++ ) {
            if( m1[ mi ] != m2[ mi ]) {
                transpositions++;
            }
        }

        // calculate common prefix
        int prefix = 0; // length of common prefix

        // The prefix is counted over the whole shorter string with no cap; the min(0.1, 1 /
        // length) factor in similarity keeps the boost from lifting the score past 1.
        for( int mi = 0; mi < s1.length(); mi++ ) {
            if( s1.charAt(  mi ) == s2.charAt( mi )) {
                prefix++;
            } else {
                break;
            }
        }

        result[ 0 ] = hits;
        result[ 1 ] = transpositions / 2;
        result[ 2 ] = prefix;
        result[ 3 ] = s2.length();
        return result;
    }

    /**
     * Called with 0 on microphone press and with 1 or 2 from onResults; any other value leaves the
     * colors as they were.
     */
    private void setResultState(int result) {
        // 0-unknown, 1-approved, 2-declined
        switch (result) {
            case 1:
                editTextLayout.setBackground(context.getResources().getDrawable(R.drawable.button_green));
                pronouncedText.setTextColor(context.getResources().getColor(R.color.logo_black));
                break;
            case 2:
                editTextLayout.setBackground(context.getResources().getDrawable(R.drawable.button_red_soft));
                pronouncedText.setTextColor(context.getResources().getColor(R.color.redMAIN));
                break;
            case 0:
                editTextLayout.setBackground(context.getResources().getDrawable(R.drawable.button_grey_light));
                pronouncedText.setTextColor(context.getResources().getColor(R.color.textColorMAIN));
                break;
        }
    }

    /**
     * Configures recognizerIntent for the language field and installs the listener that scores
     * results. Only onReadyForSpeech and onResults act, so an error leaves the field as set on
     * press: neutral colors, empty text.
     */
    private void setupRecognizer(TextView exampleView) {
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, language);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, language);

        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle bundle) {
                pronouncedText.setHint(context.getResources().getString(R.string.reserve_04));
            }


            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float v) {
            }

            @Override
            public void onBufferReceived(byte[] bytes) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onError(int i) {
            }

            @Override
            public void onResults(Bundle bundle) {
                ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (matches != null) {
                    // Only the first candidate is scored; the other alternatives in the list are
                    // ignored.
                    String spokenWords = matches.get(0);
                    if (isPronunciationCorrect(spokenWords)) {
                        setResultState(1);
                    } else {
                        setResultState(2);
                    }
                }
            }

            @Override
            public void onPartialResults(Bundle bundle) {
            }

            @Override
            public void onEvent(int i, Bundle bundle) {
            }
        });
    }

    /**
     * Cuts the example into candidate segments, highlights one inside the full text and narrows
     * example to it. Sentence splitting tries '.', then '!', then '?', each only if the previous
     * gave one piece; commas and dashes are tried only when the whole example is over 69
     * characters.
     */
    private void showExample(TextView exampleView) {
        //split the example to sentences
        ArrayList<String> sentences = new ArrayList<>(Arrays.asList(example.split("\\.")));
        if (sentences.size() == 1) {
            sentences = new ArrayList<>(Arrays.asList(example.split("!")));
        }
        if (sentences.size() == 1) {
            sentences = new ArrayList<>(Arrays.asList(example.split("\\?")));
        }
        if (sentences.size() == 1 && example.length() > 69) {
            sentences = new ArrayList<>(Arrays.asList(example.split(",")));
        }
        if (sentences.size() == 1 && example.length() > 69) {
            sentences = new ArrayList<>(Arrays.asList(example.split("-")));
        }

        //split the example to parts by suggested punctuation
        ArrayList<String> partsList = new ArrayList<>();
        // Within each sentence, commas are tried only if it is over 69 characters; otherwise, or
        // if that gives one piece, '!', '?' and '-' follow, and a sentence of 60 or more
        // characters still in one piece gets the capitalized-word split.
        for (int i = 0; i < sentences.size(); i++) {
            ArrayList<String> parts = new ArrayList<>();
            if (sentences.get(i).length() > 69) {
                parts = new ArrayList<>(Arrays.asList(sentences.get(i).split(",")));
            }
            if (parts.size() <= 1) {
                parts = new ArrayList<>(Arrays.asList(sentences.get(i).split("!")));
            }
            if (parts.size() <= 1) {
                parts = new ArrayList<>(Arrays.asList(sentences.get(i).split("\\?")));
            }
            if (parts.size() <= 1) {
                parts = new ArrayList<>(Arrays.asList(sentences.get(i).split("-")));
            }

            if (sentences.get(i).length() >= 60 && parts.size() <= 1) {
                parts = splitAroundCapitalizedWords(sentences.get(i));
            }

            // A split yields no pieces when the sentence consists only of the delimiter; the
            // sentence is then kept as it is.
            if (parts.size() > 0) {
                partsList.addAll(parts);
            } else {
                partsList.add(sentences.get(i));
            }
        }


        // Example: "Please TURN OFF the lights. It is late." splits on '.' into "Please TURN OFF
        // the lights" and " It is late"; if QuoteViews.isAllCapsWord accepts TURN the first part
        // is chosen, otherwise the loop stops at the last part, which is never inspected.
        if (partsList.size() > 1) {
            boolean containsFocusedWord = false;
            // falls back to the last part if no earlier part has a focused word
            int i = 0;
            for (; i < partsList.size() - 1; i++) {
                // find any focused in caps word to focus displayed sentence
                ArrayList<String> words = new ArrayList<>(Arrays.asList(partsList.get(i).split(" ")));
                for (String word : words) {
                    if (word.length() > 2  &&  QuoteViews.isAllCapsWord(word) && word.equals(word.toUpperCase())) {
                        containsFocusedWord = true;
                        break;// exit the inner loop
                    }
                }
                if (containsFocusedWord) {
                    break;// exit the outer loop
                }
            }
            // The full text goes to highlightSegment before example is narrowed, so the segment is
            // shown in context; afterwards play and scoring see only the segment.
            highlightSegment(exampleView, example, partsList.get(i));
            example = partsList.get(i);
        } else {
            // A single part is highlighted whole and example stays unchanged.
            highlightSegment(exampleView, example, example);
        }
    }

    private void initViews() {
        // requestWindowFeature has to come before setContentView; Android rejects feature requests
        // once content is set.
        checkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        checkDialog.setContentView(R.layout.dialog_check_pronunciation);
        if (checkDialog.getWindow() != null) {
            // Clears the default window background so only the layout's own background is drawn.
            checkDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // show the example with highlighting
        TextView exampleView = checkDialog.findViewById(R.id.example);
        showExample(exampleView);
        // Registered on this outer Dialog, so a long press on the example calls
        // onCreateContextMenu below.
        registerForContextMenu(exampleView);

        // button for listening the sentence
        ImageView playSoundButton = checkDialog.findViewById(R.id.play_sound_button);
        playSoundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads example at click time, so it speaks the segment chosen by showExample.
                SpeechHelper.speak(context, textToSpeech, example, null);
            }
        });

        // set listener to modify and pronounce the sentence
        editTextLayout = checkDialog.findViewById(R.id.edit_text_layout);
        pronouncedText = checkDialog.findViewById(R.id.pronounced_text);
        // editTextLayout and pronouncedText are found just above because the listener's callbacks
        // write to them.
        setupRecognizer(exampleView);
        ImageButton micButton = checkDialog.findViewById(R.id.mic_button);
        micButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Press starts a fresh attempt with neutral colors, listening and an empty field
                // so the hint shows; release asks the recognizer to finish, and results come later
                // through onResults.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setResultState(0);
                        speechRecognizer.startListening(recognizerIntent);
                        pronouncedText.setText("");
                        break;
                    case MotionEvent.ACTION_UP:
                        speechRecognizer.stopListening();
                        pronouncedText.setHint(context.getResources().getString(R.string.reserve_03));
                        break;
                }
                // Returning false leaves the event to the button's own touch handling as well.
                return false;
            }
        });

        // button for canceling
        Button cancel = checkDialog.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel also dismisses the dialog, which triggers the dismiss listener below.
                checkDialog.cancel();
            }
        });
        // The recognizer holds a service connection, so it goes with the dialog.
        checkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                speechRecognizer.destroy();
            }
        });
    }

    /**
     * Return similarity between two strings from 0 to 1.0
     *
     * @param s1 - first string
     * @param s2 - second string
     */

    private static Double similarity(
            CharSequence s1,
            CharSequence s2
    ) {
        // An empty string gives zero matches and returns 0 below, which also avoids dividing by m.
        if( s1 == null || s2 == null ) {
            throw new IllegalArgumentException( "Strings must not be null" );
        }

        int[] mtp = matchCharacters(s1, s2);
        Double m = Double.valueOf(mtp[0]);
        if( m == 0 ) {
            return Double.valueOf(0D);
        }
        // Jaro score: the mean of the matched share of each string and the share of matches not
        // transposed. For turn vs tern the window is 1 and t, r, n match, so m = 3 with no
        // transpositions, giving (3/4 + 3/4 + 3/3) / 3 ≈ 0.833.
        Double j = (( m / s1.length() + m / s2.length() + ( m - ( mtp[1] )) / m )) / 3;
        // Scores under 0.7 get no boost; otherwise the shared prefix closes part of the remaining
        // gap, scaled by min(0.1, 1 / longer length). For turn vs tern the prefix is 1, so 0.833 +
        // 0.1 × 1 × 0.167 = 0.85, just passing the part threshold.
        Double jw = j < 0.7D ? j : j + Math.min( 0.1D, 1D / mtp[3] ) * mtp[2] * (1 - j);
        // Rounded to two decimals, so a raw 0.8499 compares as 0.85.
        return Double.valueOf(Math.round(jw * 100.0) / 100.0D);
    }

    /**
     * Cuts text into consecutive pieces of partLength characters, the last shorter when the length
     * does not divide evenly; 10 letters by 3 give pieces of 3, 3, 3 and 1. partLength must be
     * positive, as zero divides by zero here.
     */
    private String[] splitIntoParts(String text, int partLength) {
        int textLength = text.length();
        int numberOfParts = (textLength + partLength - 1) / partLength;
        String[] parts = new String[numberOfParts];
        for (int i = 0, start = 0; i < numberOfParts; i++, start += partLength) {
            parts[i] = text.substring(start, Math.min(start + partLength, textLength));
        }
        return parts;
    }

    /**
     * Adds no menu items; a long press on the example instead calls VibrationHelper, copies the
     * text to the clipboard and shows a confirmation toast.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        VibrationHelper.vibrate(context, 50L);
        TextView exampleTextView = (TextView) v;

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The copy is the whole displayed example, not just the highlighted segment.
            clipboard.setText(exampleTextView.getText());
        }

        Toast.makeText(context, context.getResources().getString(R.string.copy_text), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void show() {
        checkDialog.show();
    }
}

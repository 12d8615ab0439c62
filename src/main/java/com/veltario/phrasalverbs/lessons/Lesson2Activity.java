/*
 * Runs a word-ordering review exercise: for each verb in the shuffled review list, a random
 * example sentence is picked, a run of its words becomes blanks, and those words become shuffled
 * buttons the learner taps to refill the blanks in order. startLesson drives each card:
 * pickRandomSentence sets currentSentence and questionWords, then chooseWordRange and
 * variateStartEnd fix rangeStart and rangeEnd, and the blanks and buttons are built from
 * visibleStart through rangeEnd. Taps go through fillBlank, which keeps an undo icon right after
 * the latest filled word, while tips call checkAnswer to turn the next correct button green.
 * showAnswerResult marks wrong words red or, when every word matches, shows the whole sentence
 * with its flashcard. Continue marks the word studied and advances, while a range search that runs
 * out of attempts hides the verb and skips the card through reportError.
 */
package com.veltario.phrasalverbs.lessons;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.MainActivity;
import com.veltario.phrasalverbs.MyLogs;
import com.veltario.phrasalverbs.examples.FlashcardBuilder;
import com.veltario.phrasalverbs.examples.MeaningCard;
import com.veltario.phrasalverbs.examples.QuoteViews;
import com.veltario.phrasalverbs.examples.SpeechHelper;
import com.veltario.phrasalverbs.examples.TipsPanel;
import com.veltario.phrasalverbs.examples.VibrationHelper;
import com.veltario.phrasalverbs.model.AdsSettings;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.EventsData;
import com.veltario.phrasalverbs.model.GuideData;
import com.veltario.phrasalverbs.model.RewardedBonuses;
import com.veltario.phrasalverbs.model.UserIdData;
import com.veltario.phrasalverbs.model2.Word;
import com.veltario.phrasalverbs.notifications.NotificationScheduler;
import com.veltario.phrasalverbs.tasks.AchievementLoader;
import com.veltario.phrasalverbs.cloudsync.FirestoreSync;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.elconfidencial.bubbleshowcase.BubbleShowCaseBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Card state in the fields below is rebuilt by startLesson for every card, while words, cardIndex,
 * currentWord, examples, meanings, tts and the footer buttons are inherited from
 * BaseLessonActivity.
 */
public class Lesson2Activity extends BaseLessonActivity {
    private TextView taskLabel;
    private LinearLayout wordLayout;
    private LinearLayout meaningLayout;
    private ImageButton dropDownButton;
    private ImageView playSoundButton;
    /**
     * userAnswerLayout holds the sentence row of fixed words, blanks, filled words and the undo
     * icon; answerButtonsLayout holds the shuffled word buttons for the blanks.
     */
    private FlowLayout userAnswerLayout, answerButtonsLayout;
    /**
     * Shown only after a right answer and hidden again at the start of each card.
     */
    private ImageView doneSign;

    private LinearLayout tipsArea;
    /**
     * Wraps tipsArea; created once in onCreate and kept for every card of the lesson.
     */
    TipsPanel tipsController;

    /**
     * Words of currentSentence split on single spaces, with punctuation and capitals kept;
     * checkAnswer indexes it by the number of word views seen before a blank.
     */
    private ArrayList<String> questionWords;
    /**
     * Index of the chosen example group, also used by startLesson to pick the meaning shown; reset
     * to 0 before each pick.
     */
    private int meaningIndex;

    /**
     * The example sentence of the current card: spoken by the sound button, copied on long press
     * and used as the reference in showAnswerResult.
     */
    private String currentSentence = "";

    /**
     * First sentence index turned into a blank; the undo icon stops stepping back once it reaches
     * this index.
     */
    private int visibleStart;
    /**
     * Inclusive bounds of the excerpt chosen by chooseWordRange and adjusted by variateStartEnd;
     * rangeEnd can pass the last word, so startLesson clamps it.
     */
    private int rangeStart;
    private int rangeEnd;
    /**
     * Text of an unfilled slot; checkAnswer, fillBlank and showAnswerResult recognise blanks only
     * by comparing with this exact string.
     */
    private String blankPlaceholder = "_______";

    /**
     * Target number of blanks per question: variateStartEnd grows short ranges toward it and
     * startLesson pulls visibleStart back so up to this many blanks end at rangeEnd.
     */
    private int wordsInQuestion = 5;

    /**
     * Handed to TipsPanel in initTips, so onCreate sets them first, from the premium, no-ads and
     * hint purchases respectively.
     */
    private boolean freeTipsEnabled = false;
    private boolean paidTipsEnabled = false;
    private boolean extraTipsEnabled = false;


    /**
     * Runs the full comparison on demand; the signature fits an android:onClick handler that
     * receives the clicked view.
     */
    public void onClickCheck(View view) {
        showAnswerResult();
    }

    /**
     * Continuing counts as answered, so the word is scheduled for review and bookmarked before the
     * next card.
     */
    public void onClickContinue(View view) {
        proceedToNext(true);
    }

    /**
     * Undoes a tap by finding the first hidden answer button with the same text and showing it
     * again with its normal black outline, which also clears a green tip highlight. Only INVISIBLE
     * buttons count and the loop stops after one restore, so with duplicate words exactly one copy
     * comes back and a still-visible twin is left alone.
     */
    private void restoreAnswerButton(TextView clickedWord) {
        //f-n: restore words buttons
        String wordChosen = clickedWord.getText().toString();
        TextView wordInButton;
        for (int i = 0; i < answerButtonsLayout.getChildCount(); i++) {
            //search for the current button
            wordInButton = (TextView) answerButtonsLayout.getChildAt(i);
            //if found
            if (wordInButton.getText().toString().equals(wordChosen)) {
                //if hidden
                if (answerButtonsLayout.getChildAt(i).getVisibility() == View.INVISIBLE) {
                    //make button appear
                    answerButtonsLayout.getChildAt(i).setVisibility(View.VISIBLE);
                    //restore the button background
                    answerButtonsLayout.getChildAt(i).setBackground(getResources().getDrawable(R.drawable.button_black_empty_with_margin));
                    break;
                }
            }
        }
    }

    /**
     * Reads the whole current sentence aloud through the shared text-to-speech engine; the button
     * only becomes visible after a right answer.
     */
    private void initPlaySoundButton() {
        playSoundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //play sound
                SpeechHelper.speak(activity, tts, currentSentence, null);
            }
        });
    }

    /**
     * GONE and INVISIBLE both expand the panel with the order-the-words label, while VISIBLE
     * collapses it and shows the plain task label. wordLayout follows the same state, so the
     * flashcard added after a right answer opens and closes together with the meaning.
     */
    private void initDropDownButton() {
        dropDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (meaningLayout.getVisibility()) {
                    case View.GONE:
                        meaningLayout.setVisibility(View.VISIBLE);
                        wordLayout.setVisibility(View.VISIBLE);
                        //change the dropdown icon
                        dropDownButton.setBackground(getResources().getDrawable(R.drawable.ic_dropdown_down));
                        taskLabel.setText(R.string.put_words_in_right_order);
                        break;
                    case View.INVISIBLE:
                        meaningLayout.setVisibility(View.VISIBLE);
                        wordLayout.setVisibility(View.VISIBLE);
                        //change the dropdown icon
                        dropDownButton.setBackground(getResources().getDrawable(R.drawable.ic_dropdown_down));
                        taskLabel.setText(R.string.put_words_in_right_order);
                        break;
                    case View.VISIBLE:
                        meaningLayout.setVisibility(View.GONE);
                        wordLayout.setVisibility(View.GONE);
                        //change the dropdown icon
                        dropDownButton.setBackground(getResources().getDrawable(R.drawable.ic_dropdown_right));
                        taskLabel.setText(R.string.task);
                        break;
                }
            }
        });
    }

    /**
     * Builds one meaning card from meaning_layout with translation following the app setting,
     * hides its edit icon and registers its text for the activity's context menu before adding it
     * below the dropdown.
     */
    private void addMeaning(String verbMeaning) {
        //add the meaning card
        LinearLayout phraseLayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.meaning_layout, null, false);
        MeaningCard meaningCard = new MeaningCard(activity, R.color.textColorLIGHT);
        meaningCard.setContainer(phraseLayout);

        meaningCard.refresh();

        meaningCard.setPhrase(verbMeaning);

        meaningCard.onLoadingChanged(AppData.instance.isTranslateEnabled(activity));

        meaningCard.setupTranslationClick();

        // hide the edit icon
        meaningCard.getEditButton().setVisibility(View.GONE);

        registerForContextMenu(meaningCard.getMeaningText());
        //add meanings
        meaningLayout.addView(phraseLayout);
    }

    /**
     * size is passed straight to TipsPanel; onCreate passes twice the word count, e.g. 20 for 10
     * review words. The over number is then synced to how many paid tip views the panel created.
     */
    private void initTips(int size) {
        // tips
        tipsController = new TipsPanel(this, tipsArea,
                freeTipsEnabled, paidTipsEnabled, extraTipsEnabled, size);
        // change Over number of visual tips
        tipsController.updateOverNumber(tipsController.getPaidTipsArea().getChildCount());
    }

    /**
     * Enabling wires both tip strips to checkAnswer; disabling, done after a right answer,
     * detaches them so no tip can be spent on a finished card. A tip view is removed only when
     * checkAnswer returned true, that is when a button was actually turned green.
     */
    private void setTipListeners(boolean enable) {
        if (enable) {
            // tips: free
            tipsController.getFreeTipsArea().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A wrong filled word makes checkAnswer mark the answer and return false, so
                    // no free tip is used up.
                    if (checkAnswer()) {
                        // remove one visual tip
                        tipsController.getFreeTipsArea().removeViewAt(0);
                        RewardedBonuses.setUnlockTime(activity, "hint_skipped", 0L);
                        FirebaseCrashlytics.getInstance().setCustomKey("L2: free tips", tipsController.getFreeTipsArea().getChildCount());
                    }
                }
            });

            // tips: paid
            tipsController.getPaidTipsArea().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Paid tips work only while the panel reports them unlocked; the availability
                    // is logged on every tap either way.
                    if (tipsController.isUnlocked()) {
                        if (checkAnswer()) {
                            // remove one visual tip
                            tipsController.getPaidTipsArea().removeViewAt(0);
                            // change Over number of visual tips
                            tipsController.updateOverNumber(tipsController.getPaidTipsArea().getChildCount());
                            FirebaseCrashlytics.getInstance().setCustomKey("L2: paid tips", tipsController.getPaidTipsArea().getChildCount());
                        }
                    }
                    FirebaseCrashlytics.getInstance().setCustomKey("L2: paid tips available", tipsController.isUnlocked());
                }
            });
        } else{
            // free tips
            tipsController.getFreeTipsArea().setOnClickListener(null);

            // paid tips
            tipsController.getPaidTipsArea().setOnClickListener(null);
        }
    }

    private  boolean checkAnswer() {
        //f-n: check the user's translation
        int id = -1;
        String wordInLayout = "";
        //scan every child in user's answer layout
        for (int i = 0; i < userAnswerLayout.getChildCount(); i++) {
            //check if the child is a word
            if (userAnswerLayout.getChildAt(i) instanceof TextView) {
                //update the current index
                id++;
                //read the word
                wordInLayout = ((TextView) userAnswerLayout.getChildAt(i)).getText().toString();
                //check the word for the required value (by comparing it to the original word)
                if (wordInLayout.equals(blankPlaceholder) ||
                        //lowercase to ignore the sentence-begin case failure:
                        wordInLayout.toLowerCase().equals(questionWords.get(id).toLowerCase())) {
                } else {
                    //show wrong words
                    showAnswerResult();
                    return false;
                }
            }
            // Also entered at the last child, so a fully filled row still searches; by then every
            // blank's button is hidden, nothing matches and the result is false.
            if ((i >= (userAnswerLayout.getChildCount() - 1)) || wordInLayout.equals(blankPlaceholder)) {
                for (int b = 0; b < answerButtonsLayout.getChildCount(); b++) {
                    if (answerButtonsLayout.getChildAt(b) instanceof TextView) {
                        //get an answer button
                        TextView answerButton = (TextView) answerButtonsLayout.getChildAt(b);
                        if (answerButton.getVisibility() == View.VISIBLE) {
                            String buttonWord = answerButton.getText().toString().toLowerCase();
                            //compare it
                            if (buttonWord.equals(questionWords.get(id).toLowerCase())) {
                                //if found - make it green
                                answerButton.setBackground(getResources().getDrawable(R.drawable.button_green_with_margin));
                                //make vibration
                                VibrationHelper.vibrate(this, 30);
                                return true;
                            }
                        }
                    }
                }
                // Only the first blank is considered; the loop never goes on to later blanks.
                break;
            }
        }
        return false;
    }

    /**
     * The shuffled list fixes the on-screen order, so the buttons appear in random order rather
     * than sentence order.
     */
    private void addShuffledButtons(ArrayList<View> buttons) {
        //f-n: shuffle the words in user choosing buttons and add them
        Collections.shuffle(buttons);
        for (int i = 0; i < buttons.size(); i++) {
            answerButtonsLayout.addView(buttons.get(i));
        }
    }

    /**
     * Grows or shifts the excerpt while avoiding index, the punctuated word found by
     * chooseWordRange. While shorter than 4 words it adds one word per pass: end first, then
     * start, then the end by two, then start, then a final end step. The loop stops once the
     * length is at least 4, reaches wordsInQuestion, rangeEnd reaches size - 1, or 60 passes run.
     * A range longer than wordsInQuestion skips all this.
     */
    private void variateStartEnd(int size, int index) {
        int length = (rangeEnd - rangeStart) + 1;
        if (length <= wordsInQuestion) {
            int count = 0;
            boolean found = false;
            do {
                //if range is small, try to add one more word to it
                if (length < 4) {
                    if ((rangeEnd + 1) != index) {
                        rangeEnd++;
                    } else if (rangeStart > 0 && (rangeStart - 1) != index) {
                        //or if rangeStart word is greater than zero and can be accepted
                        rangeStart--;
                    } else if ((rangeEnd + 2) != index) {
                        //skip the unwanted word at the end
                        rangeEnd += 2;
                    } else if ((rangeStart - 1) >= 0) {
                        rangeStart--;
                    } else {
                        //last attempt
                        if (length >= wordsInQuestion || (rangeEnd + 1) == index) {
                            break;
                        }
                        rangeEnd++;
                    }
                } else {
                    found = true;
                }
                length = (rangeEnd - rangeStart) + 1;
                count++;
            } while (!found && length < wordsInQuestion && rangeEnd < (size - 1) && count < 60);
            // Sixty passes hide this verb and move on to the next card through reportError.
            if (count >= 60) {
                reportError("variateStartEnd");
            }
            return;
        }
        // Keeps rangeEnd and moves the start back by wordsInQuestion, so the range spans six
        // indices, e.g. 3 to 8 for rangeEnd 8.
        rangeStart = rangeEnd - wordsInQuestion;
    }

    /**
     * Every insertion, blank or filled, calls setButtonsForState(1), so the footer state is
     * refreshed on each change to the row.
     */
    private void addWordView(String word, int index, int textSizeRes, boolean bold) {
        TextView clickedWord = QuoteViews.createTextView(this, word, textSizeRes, bold);
        userAnswerLayout.addView(clickedWord, index);
        setButtonsForState(1);
    }

    /**
     * The icon sits right after the most recently filled word. A click finds it at child k and
     * restores the button of the word at k - 1. While k is past visibleStart, that word becomes a
     * blank: removing it shifts the icon to k - 1 and the blank goes in at k, leaving the icon
     * after the previous word. Example: [I, gave, undo, ___, ___] with visibleStart 1 becomes [I,
     * undo, ___, ___, ___]; a second click finds k = 1, which is not past visibleStart, and just
     * removes the icon.
     */
    private void addUndoButton(int index) {
        ImageView undoButton = new ImageView(this);
        undoButton.setImageResource(R.drawable.ic_content_backspace);
        undoButton.setId(View.NO_ID);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView lastWord = null;
                int lastButtonIndex = -1;
                for (int k = 0; k < userAnswerLayout.getChildCount(); k++) {
                    if (userAnswerLayout.getChildAt(k) instanceof ImageView) {
                        if (k > 1) {
                            lastButtonIndex = k - 1;
                            lastWord = ((TextView) userAnswerLayout.getChildAt(lastButtonIndex));
                            restoreAnswerButton(lastWord);
                        } else if (k == 1) {
                            lastButtonIndex = k - 1;
                            lastWord = ((TextView) userAnswerLayout.getChildAt(lastButtonIndex));
                            restoreAnswerButton(lastWord);
                            userAnswerLayout.removeView(undoButton);
                        } else {
                            userAnswerLayout.removeView(undoButton);
                        }

                        if (k > visibleStart) {
                            userAnswerLayout.removeView(userAnswerLayout.getChildAt(k - 1));
                            addWordView(blankPlaceholder, k, R.dimen.textSize_meaning, false);
                        } else {
                            userAnswerLayout.removeView(undoButton);
                        }

                        break;
                    }
                }

                // This runs after addWordView's setButtonsForState(1), so the check button ends up
                // disabled after every undo.
                setButtonState(checkButton, false, R.drawable.button_disable,
                        R.color.color_button_disable_text);
            }
        });
        userAnswerLayout.addView(undoButton, index);

        // guides for newcomers
        if (AppData.instance.isShowGuide(this)) {
            //undo undo_button
            BubbleShowCaseBuilder guide = GuideData.showGuide(this, undoButton, "Lesson2_undo",
                    getResources().getColor(R.color.logo_blue),
                    getResources().getColor(android.R.color.white));
            // showGuide can return null, so the undo guide is shown only when one comes back.
            if (guide != null) {
                guide.show();
            }
        }
    }

    /**
     * Removes the undo icon where it appears before the first blank, with i-- re-reading the index
     * the removal shifted. It then puts the chosen word, in bold, at that first blank's index and
     * adds a new icon just after it. Since the icon sits right before the first blank, the loop
     * meets it before any blank.
     */
    private void fillBlank(String wordChosen) {
        for (int i = 0; i < userAnswerLayout.getChildCount(); i++) {
            //search every view in user's answer layout
            if (userAnswerLayout.getChildAt(i) instanceof ImageView) {
                //remove the undo button
                userAnswerLayout.removeView(userAnswerLayout.getChildAt(i));
                i--;
            } else if (userAnswerLayout.getChildAt(i) instanceof TextView) {
                //get the word view
                TextView wordInLayout = ((TextView) userAnswerLayout.getChildAt(i));
                //if it is a blank - fill it
                if (wordInLayout.getText().equals(blankPlaceholder)) {
                    //remove the blank
                    userAnswerLayout.removeView(wordInLayout);
                    //add a filled view
                    addWordView(wordChosen, i, getTextSizeRes(), true);
                    //add an undoButton
                    addUndoButton(i + 1);
                    break;
                }
            }
        }
    }

    /**
     * Compares each word view, in order, with currentSentence split on spaces, ignoring case; a
     * blank fails the comparison like any other mismatch. When nothing fails, the undo icon is
     * dropped, the row is rebuilt as the full sentence, the flashcard and done sign appear, the
     * footer moves to state 2 and tips are switched off.
     */
    private void showAnswerResult() {
        //f-n: show wrong answer and true ones
        boolean wrongWordsFound = false;
        // Starts as a new view outside the row and is replaced by the real icon if the row has
        // one, so a right answer with no icon in the row removes nothing.
        ImageView undoButton = new ImageView(this);
        //get the words
        ArrayList<String> words = new ArrayList<>(Arrays.asList(currentSentence.split(" ")));
        int numberOfChildren = userAnswerLayout.getChildCount();
        // i walks all children while w advances only on word views, so the undo icon does not
        // shift the sentence index.
        for (int i = 0, w = 0; i < userAnswerLayout.getChildCount(); i++) {
            if (userAnswerLayout.getChildAt(i) instanceof TextView) {
                //get the current word
                TextView wordInLayout = (TextView) userAnswerLayout.getChildAt(i);
                //compare it
                if ((wordInLayout.getText().toString().toLowerCase().equals(
                        words.get(w).toLowerCase())
                )) {
                } else {
                    if (i < numberOfChildren) {
                        //change the color of the current word
                        wordInLayout.setBackgroundColor(getResources().getColor(R.color.redSOFT));
                        wordInLayout.setTextColor(getResources().getColor(R.color.redMAIN));
                    }
                    //mark that a wrong word was found
                    wrongWordsFound = true;
                }

                w++;
            } else if (userAnswerLayout.getChildAt(i) instanceof ImageView) {
                //get the undoButton to remove it if needed
                undoButton = (ImageView) userAnswerLayout.getChildAt(i);
                //words after the undo button are not colored
                numberOfChildren = i;
            }
        }
        // answer is right
        if (!wrongWordsFound) {
            playSoundButton.setVisibility(View.VISIBLE);
            userAnswerLayout.removeView(undoButton);
            // show the full sentence
            showSentenceWords(words);
            //show the word with its sound
            setupFlashcard(wordLayout);
            //maintain the word layout even for the right answer
            if (meaningLayout.getVisibility() == View.VISIBLE) {
                wordLayout.setVisibility(View.VISIBLE);
            }
            //show the sign
            doneSign.setVisibility(View.VISIBLE);

            setButtonsForState(2);

            setTipListeners(false);
        }
    }

    /**
     * All-caps words are shown bold and lowercased, except that the first word keeps its capital
     * initial, e.g. "GIVE" at index 0 becomes "Give"; other words keep their text in normal
     * weight.
     */
    private void showSentenceWords(ArrayList<String> words) {
        userAnswerLayout.removeAllViews();
        for (int i = 0; i < words.size(); i++) {
            String wordChosen = words.get(i).replaceAll(" ", "");

            if (QuoteViews.isAllCapsWord(wordChosen)) {
                if (i == 0) {
                    wordChosen = wordChosen.substring(0,1) + wordChosen.toLowerCase().substring(1, wordChosen.length());
                    addWordView(wordChosen, i, getTextSizeRes(), true);
                } else {
                    addWordView(wordChosen.toLowerCase(), i, getTextSizeRes(), true);
                }
            } else {
                addWordView(wordChosen, i, getTextSizeRes(), false);
            }
        }

        // A long press copies currentSentence to the clipboard with a vibration of 50 and a toast;
        // returning false leaves the long click unconsumed.
        userAnswerLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                //make vibration
                VibrationHelper.vibrate(Lesson2Activity.this, 50);
                // copy sentence to the clipboard
                ClipboardManager clipboardManager =
                        (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboardManager != null) {
                    clipboardManager.setText(currentSentence);
                    Toast.makeText(Lesson2Activity.this,
                            getResources().getString(R.string.copy_text), Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });
    }

    /**
     * Finds the excerpt to blank. A long sentence is scanned from its last word backward, and only
     * words containing a capital letter are looked at. The first such word longer than one letter
     * sets rangeEnd. A later one whose first two letters match the first entry of the current part
     * list sets rangeStart, and one holding , ; : ? or ! is recorded as position, the index
     * variateStartEnd steers around. Each attempt tries one part list.
     */
    private void chooseWordRange(ArrayList<ArrayList<String>> words, ArrayList<String> wordsWithPunct) {
        FirebaseCrashlytics.getInstance().setCustomKey("L2.findStartAndEnd:words", words.toString());
        FirebaseCrashlytics.getInstance().setCustomKey("L2.findStartAndEnd:example", wordsWithPunct.toString());
        boolean endFound = false;
        boolean done = false;
        int i = 0, count = 0;
        int lastIndex = 0, position = 0;
        // Shuffling the part lists changes which part is tried first for rangeStart from one card
        // to the next.
        Collections.shuffle(words);
        do {
            // A sentence of at most wordsInQuestion words skips the scan and takes the whole
            // sentence, and done ends the loop after that pass.
            if (wordsWithPunct.size() > wordsInQuestion) {
                rangeStart = 0;
                rangeEnd = 0;
                //lastIndex is the last index of the sentence
                //position means position of the word that shouldn't be in the range
                lastIndex = wordsWithPunct.size() - 1;
                position = 0;
                for (int a = wordsWithPunct.size() - 1; a >= 0; a--) {
                    FirebaseCrashlytics.getInstance().setCustomKey("L2.findStartAndEnd:words.get(wordsLength).size()",
                                    words.get(i).size());
                    ArrayList<String> wordsWoPunctuation;
                    if (words.get(i).size() > 1) {
                        FirebaseCrashlytics.getInstance().setCustomKey("L2.findStartAndEnd: check size",
                                words.get(i).size() + " > 1");
                        String wordToAdd = words.get(i).get(words.get(i).size() - 1);
                        wordsWoPunctuation = new ArrayList<>(Arrays.asList(wordToAdd.split(" ")));
                    } else {
                        FirebaseCrashlytics.getInstance().setCustomKey("L2.findStartAndEnd: check size",
                                words.get(i).size() + " <= 1");
                        wordsWoPunctuation = words.get(i);
                    }
                    //if the word has capital letters
                    if (!wordsWithPunct.get(a).equals(
                            wordsWithPunct.get(a).toLowerCase())) {
                        //if it the first (checked) word
                        if (!endFound && wordsWithPunct.get(a).length() > 1) {
                            rangeEnd = a;
                            endFound = true;
                        } else {
                            //compare the first two letters with the question word
                            String checkedWordWoPunct = wordsWithPunct.get(a)
                                    .substring(0, Math.min(wordsWithPunct.get(a).length(), 2))
                                    .toLowerCase();
                            // Both prefixes are cut to the checked word's length capped at 2, e.g.
                            // "Up," against the part word "up" compares "up" with "up".
                            String questionWordWoPunct = words.get(i).get(0)
                                    .substring(0, Math.min(wordsWithPunct.get(a).length(), 2))
                                    .toLowerCase();
                            if (checkedWordWoPunct.equals(questionWordWoPunct)) {
                                rangeStart = a;
                            } else {
                                //in case the word has a punctuation mark
                                if (wordsWithPunct.get(a).contains(",") ||
                                        wordsWithPunct.get(a).contains(";") ||
                                        wordsWithPunct.get(a).contains(":") ||
                                        wordsWithPunct.get(a).contains("?") ||
                                        wordsWithPunct.get(a).contains("!")) {
                                    position = a;
                                }
                            }
                        }
                        //check if we have found two indexes
                        if (rangeStart != 0 && rangeEnd != 0) {
                            done = true;
                        } else {
                            done = false;
                        }
                        //if found
                        if (done) {
                            break;
                        }
                    }
                }
                i++;
                count++;
            } else {
                //the whole sentence fits
                rangeStart = 0;
                rangeEnd = wordsWithPunct.size() - 1;
                done = true;
            }
            // the attempts restriction
        } while (i < words.size() && count < 100 && !done);

        // Running out of attempts hides the verb and skips the card, but variateStartEnd still
        // runs afterwards on the bounds the last attempt left.
        if (count >= 100) {
            reportError("findStartAndEnd");
        }

        // lastIndex holds the last sentence index here, not the size. In the short-sentence branch
        // both lastIndex and position stay 0.
        variateStartEnd(lastIndex, position);
    }

    /**
     * Splits currentQuestion with the inherited splitByDelimiter into parts and each part with
     * splitWordParts, giving one word list per part for chooseWordRange to match against.
     */
    private ArrayList<ArrayList<String>> getExampleWords () {
        ArrayList<String> example = splitByDelimiter(currentQuestion);
        ArrayList<String> wordsPart;
        //words split by phrase parts
        ArrayList<ArrayList<String>> words = new ArrayList<>();
        //fill the list with words from split parts
        for (int i = 0; i < example.size(); i++) {
            wordsPart = splitWordParts(example.get(i));
            words.add(wordsPart);
        }
        return words;
    }

    /**
     * Longer sentences get smaller text: up to 90 characters use textSize_meaning_max, up to 130
     * use textSize_meaning, and anything longer uses textSize_description, so a 100-character
     * sentence gets textSize_meaning.
     */
    private int getTextSizeRes() {
        if (currentSentence.length() <= 90) {
            return R.dimen.textSize_meaning_max;
        } else if (currentSentence.length() <= 130) {
            return R.dimen.textSize_meaning;
        } else {
            return R.dimen.textSize_description;
        }
    }

    /**
     * Adds the current verb to AppData's hidden verbs, logs an analytics event, then advances
     * without marking the word studied. Each step has its own try, so a failure in one still lets
     * the card advance.
     */
    private void reportError(String event) {
        try {
            HashSet<Word> hiddenWords = AppData.instance.getHiddenVerbs();
            hiddenWords.add(currentWord);
            AppData.instance.setHiddenVerbs(hiddenWords);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Bundle bundle = new Bundle();
            // Fields are joined with "~", so the single word parameter carries the id, level, word
            // and the failing step together.
            bundle.putString("word", currentWord.getId() + "~" + currentWord.getLevel() + "~" + currentWord.getWord() + "~" + event);
            analytics.logEvent("ANR", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        proceedToNext(false);
    }

    /**
     * Shared by Continue (answered) and reportError (not answered): only an answered card is
     * scheduled and bookmarked, and either way the card index is stored as count2 in MyLogs before
     * animateProgress runs.
     */
    private void proceedToNext(boolean answered) {
        if (answered) {
            markWordStudied(currentWord);
        }
        try {
            MyLogs.load(this);
            MyLogs.instance.setCount2(cardIndex);
            MyLogs.save(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        animateProgress();
    }

    /**
     * Schedules the word's next review and bookmarks it. AppData is saved at once, because the
     * next card's startLesson reloads it.
     */
    private void markWordStudied(Word word) {
        scheduleReview(word);
        AppData.instance.getBookmarks().add(word);
        AppData.save(this);
    }

    @Override
    protected boolean isCardSkipped() {
        // True once cardIndex passes the last word, e.g. index 10 in a 10-word list.
        return cardIndex > words.size() - 1;
    }

    /**
     * True when the ad limit lies strictly between thresholdTwo and thresholdThree. Otherwise,
     * only when getDayCount is above 1, it depends on the learned milestones, with missing entries
     * counting as not reached: 100 always, 60 with chance 0.6, 30 with chance 0.3.
     */
    @Override
    protected boolean shouldLoadAd() {
        if (AdsSettings.instance.getLimit() > AdsSettings.instance.getThresholdTwo() && AdsSettings.instance.getLimit() < AdsSettings.instance.getThresholdThree()) {
            return true;
        } else {
            if (AppData.instance.getDayCount(this) > 1) {
                EventsData.load(this);

                Boolean appeared30 = EventsData.instance.getLearnedMilestones().get(30);
                appeared30 = appeared30 != null && appeared30;

                Boolean appeared60 = EventsData.instance.getLearnedMilestones().get(60);
                appeared60 = appeared60 != null && appeared60;

                Boolean appeared100 = EventsData.instance.getLearnedMilestones().get(100);
                appeared100 = appeared100 != null && appeared100;

                // Each Math.random call is separate, so with 30 and 60 reached but not 100 the
                // chance is 1 - 0.4 × 0.7 = 0.72.
                if (appeared100 || (appeared60 && Math.random() < 0.6f) || (appeared30 && Math.random() < 0.3f)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Reads words, so onCreate calls it only after shuffleWords has assigned the list.
     */
    protected void setTotalCount() {
        totalSteps = words.size();
    }

    /**
     * Logs the current review list and the start time to MyLogs; any failure is printed and the
     * lesson goes on.
     */
    protected void recordLessonStart() {
        try {
            MyLogs.load(this);
            MyLogs.instance.setLevel2Items(AppData.instance.getReviewVerbs());
            MyLogs.instance.setThirdTime(Calendar.getInstance().getTimeInMillis());
            MyLogs.save(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops empty sentences and groups left with none, then picks a group uniformly and a sentence
     * within it. Every group is equally likely whatever its size, e.g. with groups of 1 and 4
     * sentences the single sentence gets a 1/2 chance. The result is the sentence split on single
     * spaces, punctuation kept.
     */
    protected ArrayList<String> pickRandomSentence() {
        currentSentence = "";
        ArrayList<ArrayList<String>> list = new ArrayList<>();
        for (int i = 0; i < examples.size(); i++) {
            ArrayList<String> sentences = examples.get(i);
            ArrayList<String> strings = new ArrayList<>();
            for (int b = 0; b < sentences.size(); b++) {
                if (!sentences.get(b).equals("")) {
                    strings.add(sentences.get(b));
                }
            }
            if (strings.size() > 0) {
                list.add(strings);
            }
        }
        int groupIndex = (int) (Math.random() * list.size());
        int sentenceIndex = (int) (Math.random() * list.get(groupIndex).size());
        currentSentence = list.get(groupIndex).get(sentenceIndex);
        // meaningIndex picks which meaning startLesson shows for this sentence.
        meaningIndex = groupIndex;
        return new ArrayList<>(Arrays.asList(currentSentence.split(" ")));
    }

    /**
     * Loads the review verbs into words and shuffles them in place, which fixes the card order for
     * this run.
     */
    protected void shuffleWords() {
        words = AppData.instance.getReviewVerbs();
        Collections.shuffle(words);
    }

    @Override
    protected void loadGuideContent() {
        // Guides are collected for the question row, the answer buttons, the dropdown, the tips
        // and the check button, in that order.
        final ArrayList<BubbleShowCaseBuilder> guides = new ArrayList<>();
        //read question

        BubbleShowCaseBuilder guide = GuideData.showGuide(this, userAnswerLayout, "Lesson2_read_question",
                getResources().getColor(R.color.logo_blue), getResources().getColor(android.R.color.white));
        guides.add(guide);

        //read answers
        guide = GuideData.showGuide(this, answerButtonsLayout, "Lesson2_answer",
                getResources().getColor(R.color.logo_blue), getResources().getColor(android.R.color.white));
        guides.add(guide);

        //dropdown_button
        guide = GuideData.showGuide(this, dropDownButton, "Lesson2_description",
                getResources().getColor(R.color.logo_blue), getResources().getColor(android.R.color.white));
        guides.add(guide);

        //tip
        guide = GuideData.showGuide(this, tipsArea, "Lesson2_tip",
                getResources().getColor(R.color.logo_blue), getResources().getColor(android.R.color.white));
        guides.add(guide);

        //check_button
        guide = GuideData.showGuide(this, checkButton, "Lesson1_check",
                getResources().getColor(R.color.logo_blue), getResources().getColor(android.R.color.white));
        guides.add(guide);

        // The guides are shown 2 s later on this thread's Handler. Any exception is caught so the
        // lesson keeps running.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showGuides(guides);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 2000);
    }

    @Override
    protected void prepareLesson() {
        // currentWord is read later by startLesson's flashcard, proceedToNext and reportError.
        currentWord = words.get(cardIndex);
        FirebaseCrashlytics.getInstance().setCustomKey("Lesson2.questionWord", currentWord.getWord());
    }

    /**
     * Clears all four containers, re-enables tips, resets the indices and picks a sentence and its
     * range. It then lays out the row with blanks from visibleStart through rangeEnd and fixed
     * words elsewhere, adds one button per blank in shuffled order, and starts Check and Continue
     * disabled.
     */
    @Override
    protected void startLesson() throws IllegalStateException {

        super.startLesson();
        //reset the views
        wordLayout.removeAllViews();
        meaningLayout.removeAllViews();
        userAnswerLayout.removeAllViews();
        answerButtonsLayout.removeAllViews();
        playSoundButton.setVisibility(View.INVISIBLE);
        doneSign.setVisibility(View.GONE);

        // Re-attached on every card because a right answer detaches them in showAnswerResult.
        setTipListeners(true);

        //get word and example
        //words number
        meaningIndex = 0;
        visibleStart = 0;
        rangeStart = 0;
        rangeEnd = 0;
        //pick up a random sentence
        questionWords = pickRandomSentence();
        // find the start and end of the excerpt
        chooseWordRange(getExampleWords(), questionWords);

        //user's words buttons
        ArrayList<View> wordButtons = new ArrayList<>();

        //if the end bound is beyond wordsInQuestion-1 position and the range is shorter than wordsInQuestion
        if (rangeEnd > (wordsInQuestion - 1) && (rangeEnd - rangeStart) < (wordsInQuestion - 1)) {
            //move the visible start to fit wordsInQuestion
            visibleStart = rangeEnd - (wordsInQuestion - 1);
        } else {
            // Taken when the range already spans five or more indices or ends by index 4; the
            // other branch moves visibleStart back so five blanks end at rangeEnd, e.g. range 8 to
            // 10 gives blanks 6 to 10.
            visibleStart = rangeStart;
        }

        //fill the user's layout
        String wordChosen = "";
        int textSize = getTextSizeRes();

        // The Math.min clamp matters because variateStartEnd can push rangeEnd past the last word.
        for (int i = 0; i < questionWords.size(); i++) {
            //if the words is greater than lower bound and within the upper bound
            if (i >= Math.max(visibleStart, 0) && i < Math.min(questionWords.size(), rangeEnd + 1)) {
                wordChosen = questionWords.get(i);
                // All-caps words are lowercased on their buttons, the first word keeping its
                // capital initial; checkAnswer compares ignoring case, so these buttons still
                // match questionWords.
                if (QuoteViews.isAllCapsWord(wordChosen)) {
                    if (i == 0) {
                        wordChosen = questionWords.get(i).substring(0, 1) + questionWords.get(i).toLowerCase().substring(1, questionWords.get(i).length());
                    } else {
                        wordChosen = questionWords.get(i).toLowerCase();
                    }
                }
                //create the answer button for the word in the range
                TextView wordView = new TextView(this);
                wordView.setText(wordChosen);
                wordView.setTextColor(getResources().getColor(R.color.color_borderless_button_text));
                wordView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_meaning));
                wordView.setTypeface(null, Typeface.BOLD);
                wordView.setPadding(
                        (int) getResources().getDimension(R.dimen.activity_double_margin),
                        (int) getResources().getDimension(R.dimen.activity_vertical_margin),
                        (int) getResources().getDimension(R.dimen.activity_double_margin),
                        (int) getResources().getDimension(R.dimen.activity_vertical_margin));
                wordView.setBackground(getResources().getDrawable(R.drawable.button_black_empty_with_margin));
                wordView.setGravity(Gravity.START);
                // The button hides with INVISIBLE, which keeps its slot in the flow layout and is
                // the state restoreAnswerButton looks for on undo.
                wordView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //hide the chosen word from the answer buttons
                        wordView.setVisibility(View.INVISIBLE);
                        //add this word to the first empty space of the user's answer
                        fillBlank(wordView.getText().toString());
                    }
                });
                wordButtons.add(wordView);
                // Blanks and fixed words are appended in sentence order, so the child index equals
                // the sentence index until an undo icon is inserted.
                addWordView(blankPlaceholder, userAnswerLayout.getChildCount(), textSize, false);
            } else {
                addWordView(questionWords.get(i), userAnswerLayout.getChildCount(), textSize, false);
            }
        }

        //add shuffled buttons
        addShuffledButtons(wordButtons);
        //hide word layout
        wordLayout.setVisibility(View.GONE);
        //add the meaning
        addMeaning(meanings.get(meaningIndex));
        setButtonState(checkButton, false, R.drawable.button_disable, R.color.color_button_disable_text);
        setButtonState(continueButton, false, R.drawable.button_disable, R.color.color_button_disable_text);
    }

    /**
     * Builds a fresh flashcard for currentWord into the given layout with the large play icon; any
     * failure is printed and the card goes on without it.
     */
    @Override
    protected void setupFlashcard(LinearLayout layout) {
        try {
            float wordTextSize = activity.getResources().getDimension(R.dimen.textSize_word_flashcard);
            // Bracketed words are drawn at 80 % of the word size.
            float bracketTextSize = wordTextSize*0.8f;
            flashcard = new FlashcardBuilder(activity, layout, tts, wordTextSize, bracketTextSize, R.drawable.ic_play_sound_big);
            flashcard.clear();
            flashcard.setPhrase(currentWord);
            flashcard.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters here: shuffleWords fills words before setTotalCount and initTips use its size,
     * the three tip flags are read before initTips hands them to TipsPanel, and initTips runs
     * before startLesson, whose setTipListeners needs tipsController.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson2);

        recordLessonStart();

        //field of the header
        LinearLayout layoutHeader = findViewById(R.id.layout_lesson_header);
        bindViews(layoutHeader);

        //field of the body
        //task label
        taskLabel = findViewById(R.id.task);
        //get the layout of verb word
        wordLayout = findViewById(R.id.word_layout);
        //get the layout of the meaning
        meaningLayout = findViewById(R.id.meaning_layout);
        //get the button
        dropDownButton = findViewById(R.id.drop_down_button);
        // Tints the dropdown background drawable with the borderless button text colour.
        dropDownButton.getBackground().setColorFilter(
                activity.getResources().getColor(R.color.color_borderless_button_text),
                PorterDuff.Mode.SRC_IN
        );
        initDropDownButton();

        //get the play sound button to hear the word
        playSoundButton = findViewById(R.id.play_sound_button);
        initPlaySoundButton();

        //user's answer layout
        userAnswerLayout = findViewById(R.id.user_answer_flow_layout);
        //answer buttons layout
        answerButtonsLayout = findViewById(R.id.answer_buttons_flow_layout);

        doneSign = findViewById(R.id.done_sign);

        // tips
        tipsArea = findViewById(R.id.tips_area);

        //init the footer buttons
        checkButton = findViewById(R.id.check_button);
        continueButton = findViewById(R.id.continue_button);

        shuffleWords();
        setTotalCount();

        // tips conditions
        freeTipsEnabled = AppData.instance.hasPremiumPurchase(this);
        paidTipsEnabled = AppData.instance.hasNoAdsPurchase(this);
        extraTipsEnabled = AppData.instance.hasHintPurchase(this);

        // init tips
        initTips(words.size()*2);

        //start the lesson
        startLesson();

        if (AppData.instance.isShowGuide(this)) {
            loadGuideContent();
        }
    }

    /**
     * The tips panel owns an ad; destroy, pause and resume are passed to it before the base class
     * handles each event.
     */
    @Override
    protected void onDestroy() {
        // tipsController is assigned only in initTips, so it is null only if onCreate stopped
        // before that call.
        if (tipsController != null) {
            tipsController.destroyAd();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (tipsController != null) {
            tipsController.pauseAd();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (tipsController != null) {
            tipsController.resumeAd();
        }
        super.onResume();
    }

    @Override
    protected void nextCard(String message) {
        // The incoming message is ignored, so every card ends with the well_done string.
        message = getResources().getString(R.string.well_done);
        super.nextCard(message);
    }

    /**
     * Marks the five Lesson2 guides as not done and saves them, so they appear again the next time
     * guides are shown; a missing map or entry is skipped.
     */
    @Override
    protected void openGuide() {
        //check the existence of guides
        GuideData.load(this);
        if (GuideData.guides != null) {
            if (GuideData.guides.get("Lesson2_read_question") != null) {
                GuideData.guides.get("Lesson2_read_question").setDone(false);
            }

            if (GuideData.guides.get("Lesson2_answer") != null) {
                GuideData.guides.get("Lesson2_answer").setDone(false);
            }

            if (GuideData.guides.get("Lesson2_description") != null) {
                GuideData.guides.get("Lesson2_description").setDone(false);
            }

            if (GuideData.guides.get("Lesson2_tip") != null) {
                GuideData.guides.get("Lesson2_tip").setDone(false);
            }

            if (GuideData.guides.get("Lesson2_undo") != null) {
                GuideData.guides.get("Lesson2_undo").setDone(false);
            }
        }

        GuideData.save(this);
    }

    /**
     * Runs the achievement loader with an empty long toast, pushes progress to Firestore for
     * premium users with a stored id, schedules notifications and returns to MainActivity with
     * isLessonOrTestCompleted set.
     */
    @Override
    protected void openNextScreen() {
        Toast toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        AchievementLoader.getInstance(this, toast);

        // Firestore
        if (AppData.instance.hasPremiumPurchase(this)) {
            UserIdData.load(this);
            if (!UserIdData.instance.getId().equals("")) {
                long nowTime = Calendar.getInstance().getTimeInMillis();
                long lastPushTime = UserIdData.instance.getLastFirestoreWrite();
                long difference = nowTime - lastPushTime;
                // Whole minutes since the last write must exceed 20, and integer division makes 20
                // min 59 s count as 20, so a push happens only from 21 minutes on.
                if (difference / 60000 > 20) {
                    FirestoreSync.getInstance(this).pushProgress(this);
                }
            }
        }

        // after the lesson notifications
        NotificationScheduler scheduler = new NotificationScheduler(this.getApplicationContext(), 200);
        scheduler.schedule();

        scheduler = new NotificationScheduler(this.getApplicationContext(), 300);
        scheduler.schedule();

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("isLessonOrTestCompleted", true);
        startActivity(intent);
    }
}

/*
 * Runs a flashcard lesson over the verbs in AppData's learned list, where the user either learns
 * or skips each card. onCreate logs the start to MyLogs, binds the views, clears the shared review
 * list, takes the bookmark set and calls startLesson to fill in the current card. prepareLesson
 * picks the word at cardIndex while it is still marked as learning and otherwise moves on.
 * Continue adds the word to the bookmarks and to the shuffled review list and saves AppData, while
 * Skip unmarks the word and logs an analytics event. openNextScreen stores the review list and
 * opens Lesson1Activity for the next lesson part.
 */
package com.veltario.phrasalverbs.lessons;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.MainActivity;
import com.veltario.phrasalverbs.MyLogs;
import com.veltario.phrasalverbs.model.AdsSettings;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.GuideData;
import com.veltario.phrasalverbs.model2.Word;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Set;

import com.elconfidencial.bubbleshowcase.BubbleShowCaseBuilder;

public class Lesson0Activity extends BaseLessonActivity {
    private Button skipButton;
    private Button learnButton;
    private TextView levelText;
    private LinearLayout wordLayout;

    /**
     * Taken from AppData's review verbs and emptied in onCreate; each continued word is appended
     * and the whole list is written back with setReviewVerbs.
     */
    private ArrayList<Word> lessonWords;
    private Set<Word> learnedWords;

    /**
     * Used to delay moving to the next card after a skip and to delay showing the guide.
     */
    private Handler handler = new Handler();

    /**
     * Both buttons always change together, and the drawables and text colours are swapped so the
     * disabled state is visible; each click disables them and startLesson enables them again,
     * which blocks a second click on the same card.
     */
    private void setButtonsEnabled(boolean isEnabled) {
        skipButton.setEnabled(isEnabled);
        learnButton.setEnabled(isEnabled);
        if (isEnabled) {
            skipButton.setBackground(getResources().getDrawable(R.drawable.button_check));
            learnButton.setBackground(getResources().getDrawable(R.drawable.button_continue));
            skipButton.setTextColor(getResources().getColor(R.color.color_button_check_text));
            learnButton.setTextColor(getResources().getColor(R.color.color_button_continue_text));
        } else {
            skipButton.setBackground(getResources().getDrawable(R.drawable.button_disable));
            learnButton.setBackground(getResources().getDrawable(R.drawable.button_disable));
            skipButton.setTextColor(getResources().getColor(R.color.color_button_disable_text));
            learnButton.setTextColor(getResources().getColor(R.color.color_button_disable_text));
        }
    }

    /**
     * Only the Skip path uses this, with a 500 ms delay before animateProgress moves on.
     */
    private void loadNextQuestionDelayed(int delayTime) {
        handler.postDelayed(new Runnable() {
            public void run() {
                animateProgress();
            }
        }, delayTime);
    }


    @Override
    protected boolean isCardSkipped() {
        // With 5 learned verbs this is true once cardIndex reaches 4, the last index.
        return cardIndex >= AppData.instance.getLearnedVerbs()
                .size() - 1;
    }

    @Override
    protected boolean shouldLoadAd() {
        // Ads load only while the stored limit is below the first threshold.
        return AdsSettings.instance.getLimit() < AdsSettings.instance.getThresholdOne();
    }

    @Override
    protected void loadGuideContent() {
        // Six guides are built and shown in this order: word, meaning, example, long press in red,
        // skip, continue; the keys are the same ones that openGuide resets.
        ArrayList<BubbleShowCaseBuilder> guides = new ArrayList<>();
        BubbleShowCaseBuilder guide = GuideData.showGuide(this, wordLayout,
                "Lesson0_word",
                getResources().getColor(R.color.logo_blue),
                getResources().getColor(android.R.color.white));
        guides.add(guide);
        guide = GuideData.showGuide(this, firstMeaningLayout,
                "Lesson0_meaning",
                getResources().getColor(R.color.logo_blue),
                getResources().getColor(android.R.color.white));
        guides.add(guide);
        guide = GuideData.showGuide(this, firstExampleLayout,
                "Lesson0_example",
                getResources().getColor(R.color.logo_blue),
                getResources().getColor(android.R.color.white));
        guides.add(guide);
        guide = GuideData.showGuide(this, firstExampleLayout,
                "Lesson0_long_press",
                getResources().getColor(R.color.redDARK),
                getResources().getColor(android.R.color.white));
        guides.add(guide);
        guide = GuideData.showGuide(this, skipButton,
                "Lesson0_skip",
                getResources().getColor(R.color.logo_blue),
                getResources().getColor(android.R.color.white));
        guides.add(guide);
        guide = GuideData.showGuide(this, learnButton,
                "Lesson0_continue",
                getResources().getColor(R.color.logo_blue),
                getResources().getColor(android.R.color.white));
        guides.add(guide);
        // A failure showing the guides is only printed and does not stop the lesson.
        try {
            showGuides(guides);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void prepareLesson() {
        // With one learned verb or none the lesson does not run and MainActivity opens instead.
        if (AppData.instance.getLearnedVerbs().size() > 1) {
            // A word that was skipped earlier has learning set to false, so it is passed over by
            // animateProgress instead of being shown.
            if (AppData.instance.getLearnedVerbs().get(cardIndex).isLearning(this,
                    AppData.instance.getLearnedVerbs().get(cardIndex).getId())) {
                currentWord = AppData.instance.getLearnedVerbs().get(cardIndex);
                // Tags crash reports with the word on screen.
                FirebaseCrashlytics.getInstance().setCustomKey("Lesson0.questionWord", currentWord.getWord());
            } else {
                animateProgress();
            }
        } else {
            startActivity(new Intent(Lesson0Activity.this, MainActivity.class));
        }
    }

    @Override
    protected void startLesson() throws IllegalStateException {
        super.startLesson();
        try {
            // load the level of the word
            String textLevel =
                    getResources().getString(R.string.level)
                            + ": " +
                            String.valueOf(currentWord.getLevel().substring(0, 1)
                                    .toUpperCase()
                            ) +
                            currentWord.getLevel().substring(1);
            levelText.setText(textLevel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setupFlashcard(wordLayout);
        // Clears the previous card's meanings before the new ones are added.
        meaningsContainer.removeAllViews();
        showMeanings();
        setButtonsEnabled(true);

        // show guide
        if (AppData.instance.isShowGuide(this)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadGuideContent();
                }
            }, 2000L);
        }
    }


    public void onClickContinue(View v) {
        setButtonsEnabled(false);
        scheduleReview(currentWord);
        try {
            // cardIndex is saved as count0; a failure is printed and the word is still learned.
            MyLogs.load(this);
            MyLogs.instance.setCount0(cardIndex);
            MyLogs.save(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Being a Set, the bookmarks do not grow when the same word is added again.
        learnedWords.add(currentWord);
        AppData.instance.setBookmarks(learnedWords);
        // add the word to the review list
        lessonWords.add(currentWord);
        // The whole list is reshuffled on each continue, so review order is random.
        Collections.shuffle(lessonWords);
        AppData.instance.setReviewVerbs(lessonWords);

        // One save after both setters persists the bookmarks and the review list together.
        AppData.save(this);

        animateProgress();
    }

    public void onClickSkip(View v) {
        setButtonsEnabled(false);

        // set this word to be not learning
        currentWord.setLearning(this, currentWord.getId(), false);
        // totalSteps starts equal to lessonIndex, so the first skip always adds one; with
        // lessonIndex 10 two skips give 11 and then 12.
        if (totalSteps >= AppData.instance.getLessonIndex()) {
            totalSteps += 1;
        }

        Bundle params = new Bundle();
        params.putString("word", currentWord.getWord());
        analytics.logEvent("skip_word", params);
        loadNextQuestionDelayed(500);
    }

    @Override
    protected void nextCard(String completionMessage) {
        // The passed completion message is ignored; this lesson always shows the keep_this_up text.
        super.nextCard(getResources().getString(R.string.keep_this_up));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson0);

        try {
            // Records the full learned list and the start time in milliseconds; a failure is only
            // printed.
            MyLogs.load(this);
            MyLogs.instance.setLevel0Items(AppData.instance.getLearnedVerbs());
            MyLogs.instance.setFirstTime(Calendar.getInstance().getTimeInMillis());
            MyLogs.save(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        LinearLayout lessonHeaderView = findViewById(R.id.layout_lesson_header);
        // meaningsContainer is assigned after bindViews, so nothing can use it before this point.
        bindViews(lessonHeaderView);

        skipButton = findViewById(R.id.skip_button);
        learnButton = findViewById(R.id.learn_button);
        levelText = findViewById(R.id.language_level);
        wordLayout = findViewById(R.id.word_layout);
        meaningsContainer = findViewById(R.id.lesson_chat_layout);

        lessonWords = AppData.instance.getReviewVerbs();
        // Emptied at the start so words from an earlier lesson do not carry over into this review
        // list.
        lessonWords.clear();
        learnedWords = AppData.instance.getBookmarks();

        totalSteps = AppData.instance.getLessonIndex();

        // Called last because it uses the views, the lists and totalSteps assigned above.
        startLesson();
    }

    @Override
    protected void openGuide() {
        // Clears the done flag of all six Lesson0 guide keys and saves them, so the guides show
        // again.
        GuideData.load(this);
        GuideData.guides.get("Lesson0_word").setDone(false);
        GuideData.guides.get("Lesson0_meaning").setDone(false);
        GuideData.guides.get("Lesson0_example").setDone(false);
        GuideData.guides.get("Lesson0_long_press").setDone(false);
        GuideData.guides.get("Lesson0_skip").setDone(false);
        GuideData.guides.get("Lesson0_continue").setDone(false);

        GuideData.save(this);
    }

    @Override
    protected void openNextScreen() {
        // The review list is saved before Lesson1Activity opens, with the part number raised by
        // one and the total parts passed along.
        AppData.instance.setReviewVerbs(lessonWords);
        AppData.save(this);
        Intent intent = new Intent(Lesson0Activity.this, Lesson1Activity.class);
        intent.putExtra("totalLessonsParts", totalLessonParts);
        intent.putExtra("lessonsPart", lessonPart + 1);
        startActivity(intent);
    }
}

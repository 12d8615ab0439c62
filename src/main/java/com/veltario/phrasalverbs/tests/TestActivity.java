/*
 * Runs one multiple-choice phrasal-verb test. Each question shows an example sentence with its
 * all-caps phrase words blanked, and the player picks the missing part from shuffled chips before
 * a timer runs out. onCreate builds the views, shuffles up to 20 cards and calls showQuestion; the
 * check button leads to checkAnswer, and continue leads to onContinue, which opens the next card
 * or showLevelUp after the last one. Score, streak and mistake counters are fields shared by these
 * steps; three mistakes or finishing level 3 opens showResult, whose dialog restarts, returns to
 * the main screen or grants a second chance.
 */
package com.veltario.phrasalverbs.tests;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.MainActivity;
import com.veltario.phrasalverbs.MyLogs;
import com.veltario.phrasalverbs.dialogs.FinishTestDialog;
import com.veltario.phrasalverbs.dialogs.WordFlashcardDialog;
import com.veltario.phrasalverbs.examples.ProgressBarAnimation;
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
import com.veltario.phrasalverbs.model2.DistractorGenerator;
import com.veltario.phrasalverbs.model2.Word;
import com.veltario.phrasalverbs.tasks.StatisticsLoader;
import com.veltario.phrasalverbs.cloudsync.FirestoreSync;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.TreeSet;
import java.util.Set;

import org.apmem.tools.layouts.FlowLayout;

import com.elconfidencial.bubbleshowcase.BubbleShowCaseBuilder;
import com.elconfidencial.bubbleshowcase.BubbleShowCaseListener;
import com.elconfidencial.bubbleshowcase.BubbleShowCase;
import com.elconfidencial.bubbleshowcase.BubbleShowCaseSequence;

public class TestActivity extends AppCompatActivity {

    /**
     * Deserialized from the "test" intent extra in onCreate; shuffleCards shuffles its word list
     * in place, and its id keys every saved stat.
     */
    private TestData test;

    // flowlayout - that includes words, jus like chips
    private FlowLayout userAnswerLayout;
    /**
     * Holds the shuffled answer chips; the hint, the timeout animation and the selection
     * highlighting all walk its TextView children.
     */
    private FlowLayout answerButtonsLayout;
    // selected word
    private TextView selectedAnswerView;
    /**
     * Hidden at each new question and shown only after a correct answer; a click speaks
     * currentPhrase.
     */
    private ImageView playSoundButton;

    // button to check answer
    protected Button checkButton;
    /**
     * Its click handler in onCreate resets the four test guides and plays them again.
     */
    protected Button guideButton;
    // go to the next question
    protected Button continueButton;

    /**
     * The score exists only as this view's text; checkAnswer, onWrongAnswer, saveTestStats and
     * showResult read it back with Integer.parseInt, so it must always hold an integer.
     */
    private TextView scoreView;
    /**
     * Set to 3 per question by computeMaxScore and passed to the finish dialog.
     */
    private int maxScore = 0;
    // length of the test
    private int questionCount = 0;
    // current run of right answers
    private int streak = 0;
    // longest run of right answers
    private int rightAnswersInRow = 0;
    // right answers total in the test
    private int rightAnswers = 0;
    // so many mistakes so the game ends
    int mistakes = 0;
    /**
     * Reaching this many mistakes ends the run; at one fewer a rewarded ad is preloaded for users
     * without premium or no-ads.
     */
    private int maxMistakes = 3;
    // counter of question
    private int currentIndex = 0;
    // Text To Speech
    private TextToSpeech tts;
    /**
     * Up to 20 cards for the current level: either a new list of the first 20 shuffled words or
     * the test's own list when it has 20 or fewer.
     */
    private ArrayList<Word> cards;
    private Word currentCard;

    // button State
    private boolean answerGiven;
    /**
     * True while the guide sequence is on screen; startTimer then builds the timer without
     * starting it, and the last guide's listener starts it.
     */
    private boolean guideShowing = false;
    // current question level
    private int level = 1;
    /**
     * Sorted sentence positions that get the blank placeholder; buildAnswerBlanks fills it and
     * showQuestion consumes it from the front.
     */
    private ArrayList<Integer> blankIndices = new ArrayList<>();
    private String blankPlaceholder = "______";
    // checks if the time is up
    private ProgressBar timeBar;
    /**
     * The latest timer built by startTimer, kept so checkAnswer can read and cancel it and the
     * guide listener can start it.
     */
    private ProgressBarAnimation timerAnimation;

    /**
     * Called from the finish dialog's OK button: cancels the statistics loader's task and fetches
     * the instance again, may push progress to Firestore, then leaves with isLessonOrTestCompleted
     * set to true.
     */
    private void openMainMenu() {

        Toast toast = Toast.makeText(this,"",Toast.LENGTH_LONG);
        StatisticsLoader.getInstance(this, toast).cancelTask();
        StatisticsLoader.getInstance(this, toast);

        if (AppData.instance.hasPremiumPurchase(this)) {
            UserIdData.load(this);
            // if there is any progress:
            if (!UserIdData.instance.getId().equals("")) {
                Calendar calendar = Calendar.getInstance();
                // Minutes since the last Firestore write, from milliseconds divided by 60000; a
                // write 25 minutes ago gives 25, which passes the 20-minute check and triggers a
                // push.
                long timeDif = (calendar.getTimeInMillis() - UserIdData.instance.getLastFirestoreWrite()) / (1000 * 60);
                if (timeDif > 20) {
                    FirestoreSync.getInstance(this).pushProgress(this);
                }
            }
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("isLessonOrTestCompleted",true);
        exitToMain(intent);
    }
    /**
     * Created in onCreate; the sound ids keep their initial 1 unless loadSounds runs, which
     * happens only when sound effects are on at start.
     */
    private SoundPool soundPool;
    private int soundSuccessId = 1;
    protected int soundCompleteId = 1;
    private int soundFailId = 1;
    /**
     * Read once in onCreate to decide whether to load sounds; playSound checks the setting again
     * on every play.
     */
    private boolean soundEnabled;

    // A value deciding how many random choices appear
    private int choiceCount = 3;

    /**
     * Set in the particles branch of buildAnswerBlanks to the first word of the card's word text,
     * and used there to generate particle distractors.
     */
    private String verbBase = "";
    private String answer = "";  // Correct phrase or word
    private String currentPhrase = ""; // Original sentence for context
    private ArrayList<String> sentenceWords;

    // extra services
    private TipsPanel tipsHelper;// for help
    protected boolean premium;
    protected boolean hasAds;
    protected boolean hintsEnabled;
    /**
     * Filled by loadInterstitial: a roll from 0 to 99 compared against the ad percentage from
     * AdsSettings.
     */
    private int randomRoll;
    private int adChancePercent;
    /**
     * Package-private because LaunchAfterAdRunnable shows it; each loadInterstitial call replaces
     * it with a new instance that may never load.
     */
    InterstitialAd interstitialAd; // ads

    /**
     * Carries the test category and title logged with the passing_test event.
     */
    private Bundle analyticsBundle;
    private FirebaseAnalytics analytics;// for marketing

    // ads with reward
    com.google.android.gms.ads.rewarded.RewardedAd rewardedAd;

    //time tracking variable
    private Calendar startTime;

    // main control arias
    private LinearLayout tipsArea;

    /**
     * Always replaces interstitialAd, but requests an ad only for users with neither premium nor
     * no-ads, when ads are enabled and the roll hits. With an ad count of 30, rolls 0 to 29 load,
     * about 30% of calls. Otherwise the new instance stays unloaded and isLoaded() is false, so
     * callers continue without an ad.
     */
    final void loadInterstitial() {
        interstitialAd = new InterstitialAd(this);
        adChancePercent = AdsSettings.instance.getAdCount();
        randomRoll = (int) (Math.random() * 100.0);
        if (!AppData.instance.hasPremiumPurchase(this) && !AppData.instance.hasNoAdsPurchase(this) && AdsSettings.instance.isEnabled()) {
            if (randomRoll < adChancePercent) {
                interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }
        }
    }

    /**
     * Loads asynchronously. On success the ad is stored in rewardedAd and the given button, if
     * any, is shown; on failure rewardedAd is cleared. onWrongAnswer passes null to preload, and
     * AdClosedListener passes the dialog's second-chance button to bring it back.
     */
    final void loadRewardedAd(Button secondChanceButton) {
        com.google.android.gms.ads.rewarded.RewardedAd.load(
                this,
                "YOUR_REWARDED_INTERSTITIAL_AD_UNIT_ID",
                new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        rewardedAd = null;
                    }

                    @Override
                    public void onAdLoaded(com.google.android.gms.ads.rewarded.RewardedAd ad) {
                        rewardedAd = ad;
                        if (secondChanceButton!=null) {
                            secondChanceButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Plays at full volume on both channels with no loop at normal rate; the sound-effects setting
     * is checked on each call, and a null pool or an id of 0 is ignored.
     */
    private void playSound(int soundId) {
        if (AppData.instance.isSoundEffects(this)) {
            if (soundPool!=null && soundId!=0) {
                soundPool.play(soundId, 1, 1, 0, 0, 1);
            }
        }
    }

    /**
     * Moves a leading non-letter of token i into its own token at i and shifts the word to i + 1,
     * so "(OFF" becomes "(", "OFF". Returns true only when it split, telling the caller the word
     * moved. The token must not be empty.
     */
    private boolean splitLeadingPunctuation(int i) {
        if (!Character.isLetter(sentenceWords.get(i).charAt(0))) {
            String punctuation = "" + sentenceWords.get(i).charAt(0);
            String wordWithWithoutPunctuationSign = sentenceWords.get(i).substring(1, sentenceWords.get(i).length());
            sentenceWords.add(i, punctuation); // Insert the punctuation mark before the word
            sentenceWords.set(i + 1, wordWithWithoutPunctuationSign); // Update the word without punctuation
            return true;
        }
        return false;
    }

    /**
     * Moves one trailing non-letter of token i into a new token at i + 1, so "UP," becomes "UP",
     * ",". Afterwards a lone "." at the very end of the list is removed, so a sentence-final
     * period gets no token.
     */
    private void splitTrailingPunctuation(int i) {
        if (!Character.isLetter(sentenceWords.get(i).charAt(sentenceWords.get(i).length() - 1))) {
            String punctuation = "" + sentenceWords.get(i).charAt(sentenceWords.get(i).length() - 1);
            sentenceWords.add(i + 1, punctuation); // Insert the punctuation mark after the word
            sentenceWords.set(i, sentenceWords.get(i).substring(0, sentenceWords.get(i).length() - 1)); // Remove the punctuation from the original word
        }
        if (sentenceWords.get(sentenceWords.size() - 1).equals(".")) {
            sentenceWords.remove(sentenceWords.size() - 1);
        }
    }

    /**
     * Writes the run's stats under the test id. questions is scaled by level, e.g. 20 cards at
     * level 2 store 40. speed is normally the level, but when currentIndex is below 4 and
     * rightAnswers is 0 it is level - 1, or 0 at level 1. rightAnswers is never reset between
     * levels.
     */
    private void saveTestStats(){
        saveStat("test_time", Calendar.getInstance().getTimeInMillis()-startTime.getTimeInMillis());
        saveStat("questions", questionCount*level);
        saveStat("score", Integer.parseInt(scoreView.getText().toString()));
        saveStat("right_answers", rightAnswers);
        saveStat("right_answers_in_row", rightAnswersInRow);
        if (level>1 && currentIndex<4 && rightAnswers==0){
            saveStat("speed", level-1);
        } else if (currentIndex<4 && rightAnswers==0){
            saveStat("speed", 0);
        } else {
            saveStat("speed", level);
        }
    }

    /**
     * Sets enabled state, background drawable and text color together; used for both answer chips
     * and navigation buttons.
     */
    private void setButtonState(TextView textView, boolean enabled, int bgResId, int textColorResId) {
        textView.setEnabled(enabled);
        textView.setBackground(getResources().getDrawable(bgResId));
        textView.setTextColor(getResources().getColor(textColorResId));
    }

    private void setupPlaySound() {
        playSoundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpeechHelper.speak(TestActivity.this, tts, currentPhrase, null);
            }
        });
    }

    /**
     * Each stat is keyed by its name plus the current test's id.
     */
    private void saveStat(String statName, long statValue){
        AppData.instance.saveTestValue(this,statName, test.getId(),statValue);
    }

    /**
     * Collects four guide targets and skips nulls. Only the last one gets a listener, and any of
     * its four outcomes marks "Test_score" done and starts the held-back timer. onCreate calls
     * this before showQuestion so guideShowing is already set when the first timer is built.
     */
    private void showGuide(){
        // GuideData.showGuide may return null for a target; nulls stay in this list and showGuides
        // drops them.
        ArrayList<BubbleShowCaseBuilder> guides = new ArrayList<>();

        BubbleShowCaseBuilder questionGuide = GuideData.showGuide(this, userAnswerLayout, "Test_question", getResources().getColor(R.color.green_main), getResources().getColor(android.R.color.white));
        guides.add(questionGuide);

        BubbleShowCaseBuilder answerGuide = GuideData.showGuide(this, answerButtonsLayout, "Test_answer", getResources().getColor(R.color.logo_green), getResources().getColor(R.color.logo_black));
        guides.add(answerGuide);

        BubbleShowCaseBuilder checkGuide = GuideData.showGuide(this, checkButton, "Test_check", getResources().getColor(R.color.logo_blue), getResources().getColor(android.R.color.white));
        guides.add(checkGuide);

        BubbleShowCaseBuilder scoreGuide = GuideData.showGuide(this, scoreView, "Test_score", getResources().getColor(R.color.logo_black), getResources().getColor(R.color.logo_green));
        guides.add(scoreGuide);

        if (guides.size()>0){
            // If the score guide is null, guideShowing is left as it was and no listener will
            // start the held-back timer.
            if (guides.get(guides.size()-1)!=null){
                guideShowing = true;
                guides.get(guides.size()-1).listener(new BubbleShowCaseListener() {
                    @Override
                    public void onBubbleClick(BubbleShowCase bubbleShowCase) {
                        GuideData.load(TestActivity.this);
                        GuideData.guides.get("Test_score").setDone(true);
                        GuideData.save(TestActivity.this);
                        guideShowing = false;
                        timeBar.startAnimation(timerAnimation);
                    }

                    @Override
                    public void onTargetClick(BubbleShowCase bubbleShowCase) {
                        GuideData.load(TestActivity.this);
                        GuideData.guides.get("Test_score").setDone(true);
                        GuideData.save(TestActivity.this);
                        guideShowing = false;
                        timeBar.startAnimation(timerAnimation);
                    }

                    @Override
                    public void onBackgroundDimClick(BubbleShowCase bubbleShowCase) {
                        GuideData.load(TestActivity.this);
                        GuideData.guides.get("Test_score").setDone(true);
                        GuideData.save(TestActivity.this);
                        guideShowing = false;
                        timeBar.startAnimation(timerAnimation);
                    }

                    @Override
                    public void onCloseActionImageClick(BubbleShowCase bubbleShowCase) {
                        GuideData.load(TestActivity.this);
                        GuideData.guides.get("Test_score").setDone(true);
                        GuideData.save(TestActivity.this);
                        guideShowing = false;
                        timeBar.startAnimation(timerAnimation);
                    }
                });
            }
        }
        // The sequence starts a second later; by then onCreate has returned and showQuestion has
        // filled the target layouts.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showGuides(guides);
            }
        }, 1000);
    }

    /**
     * On API 23 and above ORs in the light status bar flag, giving dark status icons, and colors
     * the bar with the app background; older versions are left unchanged.
     */
    private void setLightStatusBar(){
        // make status bar text color dark - only for Android 6.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(
                    getWindow().getDecorView().getSystemUiVisibility() |
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // change status bar background to match the main background of UI
            getWindow().setStatusBarColor(getResources().getColor(R.color.appBackgroundColor, null));
        }
    }

    /**
     * Must run after shuffleCards, since it counts cards: 20 cards give questionCount 20 and
     * maxScore 60.
     */
    private void computeMaxScore(){
        questionCount = cards.size();
        maxScore = 3*questionCount;
    }

    /**
     * Stores the test and its start time in MyLogs; a failure is only printed, so startup
     * continues.
     */
    private void recordTestStart(){
        try {
            MyLogs.load(this);
            MyLogs.instance.setTestItems(test);
            MyLogs.instance.setTestTime(Calendar.getInstance().getTimeInMillis());
            MyLogs.save(this);
        } catch (Exception exception){
            exception.printStackTrace();
        }
    }

    // TIMER

    private void startTimer() {

        // The bar restarts at 0 and animates up to its max, which onCreate sets to 1000.
        timeBar.setProgress(0);
        int from = 0;
        int to = timeBar.getMax();

        int time;
        // Seconds per question by level: 1 gives 20, 2 gives 15, 3 gives 12; default falls through
        // into case 2, so any other level also gets 15.
        switch (level) {
            case 1:
                time = 20;
                break;
            default:
            case 2:
                time = 15;
                break;
            case 3:
                time = 12;
                break;
        }

        // This local shadows the field and is copied to this.timerAnimation at the end, so the
        // guide listener and checkAnswer can reach it.
        ProgressBarAnimation timerAnimation = new ProgressBarAnimation(timeBar, from, to);
        timerAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // checkAnswer sets answerGiven before cancelling the timer, so an end reported
                // after a check is ignored and only a real timeout counts as a wrong answer.
                if (!answerGiven) {
                    // bad vibration
                    VibrationHelper.vibrate(TestActivity.this, 500);

                    onWrongAnswer();
                    enableFlashcard();

                    // answer choice animation
                    for (int j = 0; j < answerButtonsLayout.getChildCount(); j++) {
                        if (answerButtonsLayout.getChildAt(j) instanceof TextView) {
                            if (answerButtonsLayout.getChildAt(j).getVisibility() == View.VISIBLE) {

                                answerButtonsLayout.getChildAt(j).setEnabled(false);
                                // rotate and unpack buttons
                                float rotateDegrees = ((float) (Math.random() * 45) + 45) * 1.0f;
                                // Rotation is 45 to 90 degrees, in a random direction.
                                if (Math.random() < 0.5) {
                                    rotateDegrees = -rotateDegrees;
                                }
                                // Chips are staggered by index: child 3 starts 150 ms late, scales
                                // over 300 + r*3 ms with r from 0 to 49, and its fail sound plays
                                // at 200 ms.
                                int animationTime = 50 * j;
                                rotateAndScaleOut(answerButtonsLayout.getChildAt(j), rotateDegrees, 300 + (int) (Math.random() * 50) * j, animationTime);

                                // play sound
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        playSound(soundFailId);
                                    }
                                }, animationTime + 50);
                            }
                        }
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        timerAnimation.cancel();
        timerAnimation.setDuration(time * 1000);
        this.timerAnimation = timerAnimation;
        // While the guide is showing the timer is only stored; the guide's listener starts it when
        // the sequence ends.
        if (!guideShowing){
            timeBar.startAnimation(timerAnimation);
        }
    }

    private void loadCurrentCard() {
        currentCard = cards.get(currentIndex);
    }

    private ArrayList<String> pickRandomSentence() {
        // Collect all non-empty lists
        ArrayList<ArrayList<String>> validLists = new ArrayList<>();
        // Lists are picked uniformly, then a sentence within the list, so sentences are not
        // equally likely: with lists of 1 and 4 sentences the lone one wins half the time. Empty
        // strings are dropped and empty lists skipped; the card needs at least one non-empty
        // example, or validLists.get(0) throws.
        for (int i = 0; i < currentCard.getExamples().size(); i++) {
            ArrayList<String> list = currentCard.getExamples().get(i);
            ArrayList<String> filteredList = new ArrayList<>();
            for (int j = 0; j < list.size(); j++) {
                if (!list.get(j).equals("")) {
                    filteredList.add(list.get(j));
                }
            }
            if (filteredList.size() > 0) {
                validLists.add(filteredList);
            }
        }
        // pick sentence
        int listIndex = (int) (Math.random() * validLists.size());
        int phraseIndex = (int) (Math.random() * validLists.get(listIndex).size());
        // phrase to repeat
        currentPhrase = validLists.get(listIndex).get(phraseIndex);

        // currentPhrase keeps the whole sentence for speech and copying, while the returned list
        // is split on single spaces.
        return new ArrayList<>(
                Arrays.asList(
                        validLists.get(listIndex).get(phraseIndex).split(" ")
                )
        );
    }


    // SOUND POOL

    private void initSoundPool() {
        // API 21 and above builds the pool from AudioAttributes; older versions use the
        // constructor with the music stream. Both allow six streams.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            soundPool = new SoundPool.Builder()
                    .setMaxStreams(6)
                    .setAudioAttributes(audioAttributes)
                    .build();
        } else {
            soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
        }
    }

    /**
     * Stores the ids SoundPool returns for the three tones; an exception is printed and leaves any
     * ids not yet loaded at their initial value.
     */
    private void loadSounds() {
        try {
            soundSuccessId = soundPool.load(this, R.raw.app_tone_success, 1);
            soundCompleteId = soundPool.load(this, R.raw.app_tone_complete, 1);
            soundFailId = soundPool.load(this, R.raw.app_tone_facebook_chpook, 1);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // LAYOUT PROCESSING

    private void showQuestion() {
        // Tags crash reports with the question index.
        FirebaseCrashlytics.getInstance().setCustomKey("currentCard", currentIndex);
        // button state
        setNavigationState(0);
        loadCurrentCard();
        userAnswerLayout.removeAllViews();
        answerButtonsLayout.removeAllViews();
        // hide sound button
        playSoundButton.setVisibility(View.INVISIBLE);
        // done sign
        doneSign.setVisibility(View.GONE);
        // flashcard
        flashcardButton.setImageResource(R.drawable.ic_vocab_disable);
        flashcardButton.setColorFilter(getResources().getColor(R.color.color_flashcard_disable));
        flashcardButton.setOnClickListener(null);
        // recording logs
        try {
            MyLogs.load(this);
            MyLogs.instance.setTestCount(currentIndex);
            MyLogs.save(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared before buildAnswerBlanks refills it for this sentence; resetting answerGiven
        // re-arms the timeout branch.
        blankIndices.clear();
        answerGiven = false;

        // Re-arms both hint listeners, which a used hint or a correct answer on the previous
        // question may have detached.
        setHintListeners(true);

        // sentenceWords must be set first: buildAnswerBlanks splits its punctuation in place and
        // reads it by index, and the loop below shows the split tokens.
        sentenceWords = pickRandomSentence();

        // Also sets answer and blankIndices, and returns the correct chip.
        View correctWordButton = buildAnswerBlanks();
        ArrayList<View> answerViews = new ArrayList<>();

        for (int j = 0; j < sentenceWords.size(); j++) {
            String word = sentenceWords.get(j);
            if (QuoteViews.isAllCapsWord(word)) {
                // A caps word at the start keeps its first letter and lowercases the rest, "GIVE"
                // becoming "Give"; elsewhere it is fully lowercased.
                String wordFormatted = j == 0 ? sentenceWords.get(j).substring(0, 1) + sentenceWords.get(j).toLowerCase().substring(1, sentenceWords.get(j).length()) : sentenceWords.get(j).toLowerCase();
                // blankIndices is sorted, so its head is the next blank and removing it moves on;
                // with blanks [2, 3], words 2 and 3 become placeholders while an unblanked caps
                // word, such as the verb, is shown lowercased.
                if (blankIndices.size() > 0 && j == blankIndices.get(0)) {
                    // Add a view for the blank space "______"
                    addWordView(blankPlaceholder, j, R.dimen.textSize_meaning_max, false);
                    blankIndices.remove(0);
                } else {
                    // show adjusted word
                    addWordView(wordFormatted, j, R.dimen.textSize_meaning_max, true);
                }
            } else {
                // show regular word
                addWordView(word, j, R.dimen.textSize_meaning_max, false);
            }
        }
        if (correctWordButton != null) {
            answerViews.add(correctWordButton);
            // creating counterfeit options
            answerViews.addAll(buildChoices((TextView) correctWordButton));
        }

        userAnswerLayout.setOnClickListener(null);
        // The correct chip and the distractors are shuffled together, so the correct one lands at
        // a random position.
        addShuffledChoices(answerViews);

        // The timer starts last, once every view of the question exists.
        startTimer();
    }

    /**
     * Shuffles the test's own word list in place, then keeps at most 20: with 35 words cards is a
     * new list of the first 20, with 12 it is the test's list itself. Each level-up calls this
     * again, so each level gets a new order.
     */
    private void shuffleCards() {
        Collections.shuffle(test.getWords());
        if (test.getWords().size() > 20) {
            cards = new ArrayList<>(test.getWords().subList(0, 20));
        } else {
            cards = test.getWords();
        }
    }


    // VISUALS

    // TTS

    private void initTts(){
        // The engine is stopped and shut down in onDestroy.
        tts = SpeechHelper.createSpeechEngine(this);
    }

    // hint panel
    private void initTipsArea(int tipsCount) {
        // loads the tips area if needed
        tipsHelper = new TipsPanel(this, tipsArea, premium, hasAds, hintsEnabled, tipsCount);
        // update text
        tipsHelper.updateOverNumber(tipsHelper.getPaidTipsArea().getChildCount());
    }

    /**
     * A tip is used up only if fadeWrongChoices faded at least one choice. Both
     * listeners are then detached, allowing one hint per question until showQuestion re-arms them.
     */
    private void setHintListeners(boolean enabled) {
        if (enabled){
            // free tips
            tipsHelper.getFreeTipsArea().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tip views are removed only when a wrong chip actually faded, so a click with
                    // nothing left to fade costs nothing.
                    if (fadeWrongChoices()) {
                        tipsHelper.getFreeTipsArea().removeViewAt(0);// free
                        RewardedBonuses.setUnlockTime(TestActivity.this, "hint_skipped",0);
                        setHintListeners(false);
                    }
                }
            });

            tipsHelper.getPaidTipsArea().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Paid tips work only while tipsHelper reports them unlocked; otherwise the
                    // click does nothing.
                    if (tipsHelper.isUnlocked()) {
                        if (fadeWrongChoices()) {
                            // After one paid tip is removed, the counter is refreshed from the
                            // remaining child count.
                            tipsHelper.getPaidTipsArea().removeViewAt(0);// paid
                            // update the remaining count
                            tipsHelper.updateOverNumber(tipsHelper.getPaidTipsArea().getChildCount());
                            setHintListeners(false);
                        }
                    }
                }
            });
        } else {
            // free tips
            tipsHelper.getFreeTipsArea().setOnClickListener(null);
            tipsHelper.getPaidTipsArea().setOnClickListener(null);
        }
    }

    /**
     * Puts the title in the test_name view and colors the toolbar blue for the verbs category and
     * green for every other category; the title text is black either way.
     */
    private void setupToolbar(Toolbar toolbar, String testCategory, String testTitle) {

        TextView testNameTextView = findViewById(R.id.test_name);
        testNameTextView.setText(testTitle);

        if (testCategory.equals(getResources().getString(R.string.test_verbs))) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.logo_black));
            toolbar.setBackgroundColor(getResources().getColor(R.color.logo_blue));
        } else {
            toolbar.setTitleTextColor(getResources().getColor(R.color.logo_black));
            toolbar.setBackgroundColor(getResources().getColor(R.color.logo_green));
        }
    }

    /**
     * Hidden at each new question and shown after a correct answer.
     */
    private ImageView doneSign;

    /**
     * Opens the flashcard for currentCard; reachable only after enableFlashcard has attached the
     * click listener.
     */
    private void openFlashcard(){
        new WordFlashcardDialog(this, currentCard);
    }

    /**
     * Shows the disabled icon with no listener at each new question; enableFlashcard tints it and
     * adds the listener once the question is answered or times out.
     */
    private ImageView flashcardButton;

    /**
     * Null guides are skipped.
     */
    private void showGuides(ArrayList<BubbleShowCaseBuilder> guides){
        // Builders are added in list order, so the bubbles appear as question, answer, check, then
        // score.
        BubbleShowCaseSequence sequence = new BubbleShowCaseSequence();
        if (guides.size()>0) {
            for (int i = 0; i < guides.size(); i++) {
                if (guides.get(i)!=null) {
                    sequence.addShowCase(guides.get(i));
                }
            }
        }
        sequence.show();
    }

    /**
     * Builds the wait overlay and a 3-second progress animation from 0 to 900 but attaches
     * neither; LaunchAfterAdRunnable does that 200 ms later, at once or after an interstitial
     * closes. Both back navigation and the finish dialog's OK button come through here.
     */
    private void exitToMain(Intent intent){
        RelativeLayout mainLayout = findViewById(R.id.main_layout);
        RelativeLayout waitLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.layout_wait,
                null, false);
        ProgressBar progressBar = waitLayout.findViewById(R.id.progress);
        ProgressBarAnimation animation = new ProgressBarAnimation(progressBar, 0, 900);
        animation.setDuration(3000);

        new Handler().postDelayed(new LaunchAfterAdRunnable(this, mainLayout, waitLayout, progressBar, animation, intent), 200);
    }

    // hint: fade out wrong answer buttons
    private boolean fadeWrongChoices() {
        // Fades random wrong chips until more than half of choiceCount are gone or 50 picks were
        // tried. choiceCount / 2 is integer division, so 3 gives 1 + 0.5 and the loop stops at 2
        // faded, while 4 and 5 stop at 3. Picks that land on the correct chip, a hidden chip or
        // one still animating are retried, and the cap ends the loop when too few wrong chips
        // remain.
        boolean anyRemoved = false;
        int removedCount = 0;
        int attempts = 0;
        // while half of the choice wasn't removed
        while (removedCount < choiceCount / 2 + 0.5) {
            int randomIndex = (int) (Math.random() * answerButtonsLayout.getChildCount());
            if (answerButtonsLayout.getChildAt(randomIndex) instanceof TextView) {
                TextView child = (TextView) answerButtonsLayout.getChildAt(randomIndex);
                if (child.getVisibility() == View.VISIBLE && child.getAnimation() == null) {
                    String childString = child.getText().toString();
                    // Compared ignoring case because chips are lowercased while answer keeps the
                    // sentence's capitals.
                    if (!childString.equalsIgnoreCase(answer)) {
                        fadeOut(child, 600);
                        removedCount++;
                        anyRemoved = true;
                    }
                }
            }
            attempts++;
            if (attempts >= 50)
                break;
        }
        return anyRemoved;
    }

    private void addShuffledChoices(ArrayList<View> answerViews) {
        Collections.shuffle(answerViews);
        for (int j = 0; j < answerViews.size(); j++) {
            answerButtonsLayout.addView(answerViews.get(j));
        }
    }

    /**
     * Inserts at the given index; showQuestion and showUserAnswer pass j in order, so each word
     * lands after the previous one.
     */
    private void addWordView(String text, int position, int textSizeRes, boolean allCaps) {
        TextView wordView = QuoteViews.createTextView(TestActivity.this, text,
                textSizeRes, allCaps);
        userAnswerLayout.addView(wordView, position);
    }

    // DIALOGUES

    private void restartTest() {
        // Starts a new TestActivity with the same TestData; this activity is not finished here.
        Intent intent = new Intent(this, TestActivity.class);
        intent.putExtra("test",test);
        startActivity(intent);
    }

    // UTILS

    private void fadeOut(View view, int duration) {
        // duration is the fade length in ms. The view ends INVISIBLE, which the hint loop and the
        // timeout loop test for.
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.f);
        view.setAlpha(1.f);

        fadeOut.setDuration(duration);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(fadeOut);
    }

    // show the interstitial (if loaded) before restarting the test
    private void showAdThenRestart() {
        // When interstitialAd.isLoaded() is true, the restart and the next interstitial load wait
        // for the listener's onAdClosed() callback; otherwise the restart is immediate.
        if (interstitialAd.isLoaded()) {
            // The next interstitial is requested only after this one closes, and that call
            // replaces interstitialAd.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    restartTest();
                    loadInterstitial();
                }
            });
            interstitialAd.show();
        } else {
            restartTest();
        }
    }

    //costume animations

    private void rotateAndScaleOut(View view, float angle, int duration, int delay) {
        // Rotates about the center for a fixed 400 ms and shrinks from 1.1 to 0 over duration,
        // both after delay; fillAfter holds the end pose, and the end listener marks the view
        // INVISIBLE so the hint and timeout loops skip it.
        RotateAnimation rotate = new RotateAnimation(
                0.0f, angle,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(400);
        rotate.setFillAfter(true);
        rotate.setStartOffset(delay);

        Animation scale = new ScaleAnimation(
                1.1f, 0.f, 1.1f, 0.f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setFillAfter(true);
        scale.setDuration(duration);
        scale.setStartOffset(delay);
        scale.setInterpolator(new AnticipateOvershootInterpolator());

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(rotate);
        animationSet.addAnimation(scale);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animationSet);
    }

    /**
     * Moves the view from offset pixels below its place up to it while fading from opaque to
     * transparent. The fade starts 50 ms after delay and, for durations over 500 ms, is 100 ms
     * shorter: duration 1200 and delay 100 give a move from 100 to 1300 ms and a fade from 150 to
     * 1250 ms.
     */
    private void slideAndFadeOut(View view, int offset, int duration, int delay) {
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, offset, 0);
        translateAnimation.setDuration(duration);
        translateAnimation.setStartOffset(delay);
        translateAnimation.setInterpolator(new AccelerateInterpolator());

        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.f);
        view.setAlpha(1.f);
        fadeOut.setDuration(duration>500 ? duration - 100 : duration);
        fadeOut.setStartOffset(delay + 50);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(fadeOut);
        animationSet.setFillAfter(true);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animationSet);
    }

    // level up banner slide
    private void slideOutLayout(RelativeLayout mainLayout, RelativeLayout levelUpLayout, View child, Interpolator interpolator, int startY, int endY, boolean doNext) {
        // Moves child from startY to endY over 600 ms; with doNext the end listener removes the
        // level-up overlay and shows the next question.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, startY, endY);
        translateAnimation.setDuration(600);
        translateAnimation.setInterpolator(interpolator);
        child.startAnimation(translateAnimation);
        if (doNext) {
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mainLayout.removeView(levelUpLayout);
                    showQuestion();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Makes every child visible and runs slideAndFadeOut on each in shuffled order, with a random
     * 1000 to 1500 ms duration and 50 to 250 ms delay; showLevelUp passes the screen height, so
     * each child starts a full screen lower.
     */
    private void animateChildrenIn(LinearLayout childLayout, int maxOffset) {
        ArrayList<View> children = new ArrayList<>();
        for (int i = 0; i < childLayout.getChildCount(); i++) {
            children.add(childLayout.getChildAt(i));
        }
        Collections.shuffle(children);
        for (View child : children) {
            child.setVisibility(View.VISIBLE);
            slideAndFadeOut(child, maxOffset, (int) (1000 + Math.random() * 500), (int) (50 + Math.random() * 200));
        }
    }

    // CHECKANSWER

    private void checkAnswer(TextView answerButton) {
        // Must be set before cancel(): Animation.cancel() can report onAnimationEnd to the timer's
        // listener, which would otherwise treat the check as a timeout.
        answerGiven = true;
        // cleare the timer
        int elapsedProgress = timerAnimation.getProgressBar().getProgress();
        timerAnimation.cancel();
        // Secondary progress marks where the timer stopped.
        timeBar.setSecondaryProgress(elapsedProgress);
        // check if the question was answered
        if (answerButton != null) {
            // Every chip loses its click listener, so the choice cannot change after checking.
            for (int j = 0; j < answerButtonsLayout.getChildCount(); j++) {
                answerButtonsLayout.getChildAt(j).setOnClickListener(null);
            }

            if (answerButton.getText().toString().equalsIgnoreCase(answer)) {// correct answer
                rightAnswers++;
                streak++;
                // show correct answer button (green)
                setButtonState(answerButton, false, R.drawable.button_green_with_margin, R.color.logo_black);

                // Points are 10 plus up to 20 for speed: with max 1000 and 250 elapsed, 10 + 20 *
                // 750 / 1000 adds 25.
                String scoreText = "" +
                        (Integer.parseInt(scoreView.getText().toString())
                                + 10
                                + (int) (20f * (timeBar.getMax() - elapsedProgress) / timeBar.getMax())
                        );
                scoreView.setText(scoreText);

                //show playSound/copy button
                playSoundButton.setVisibility(View.VISIBLE);

                doneSign.setVisibility(View.VISIBLE);
                // Replaces the blanked sentence with the full one and enables long-press copying.
                showUserAnswer(sentenceWords);
                setHintListeners(false);
                setNavigationState(2);
                playSound(soundSuccessId);
            } else {// incorrect answer
                // show the wrong answer with red, just this one
                setButtonState(answerButton, false, R.drawable.button_red_soft_with_margin, R.color.redDARK_DARK);

                onWrongAnswer();
            }

            // The longest streak is updated after either outcome; a wrong answer has already reset
            // streak to 0, so only a correct one can raise it.
            if (rightAnswersInRow < streak) {
                rightAnswersInRow = streak;
            }

            enableFlashcard();
        }
    }

    /**
     * XOR flips the light status bar flag, clearing it if set and setting it if clear, so the
     * result depends on the flags already present.
     */
    private void clearLightStatusBar(){
        // toggle the light status bar flag
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(
                    getWindow().getDecorView().getSystemUiVisibility() ^
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            // change status bar background to match the main background of UI
            getWindow().setStatusBarColor(getResources().getColor(R.color.appBackgroundColor, null));
        }
    }

    /**
     * Check enabled and continue disabled; enableContinueButton sets the reverse.
     */
    private void enableCheckButton(){
        setButtonState(checkButton, true, R.drawable.button_check, R.color.color_button_check_text);
        setButtonState(continueButton, false, R.drawable.button_disable, R.color.color_button_disable_text);
    }

    private void enableContinueButton(){
        setButtonState(checkButton, false, R.drawable.button_disable, R.color.color_button_disable_text);
        setButtonState(continueButton, true, R.drawable.button_continue, R.color.color_button_continue_text);
    }

    private void onWrongAnswer(){
        // A wrong answer costs 10 per level, e.g. 30 at level 3, and the score can drop below
        // zero.
        String scoreText = "" + (Integer.parseInt(scoreView.getText().toString()) - 10 * level);
        scoreView.setText(scoreText);
        streak = 0;
        mistakes++;
        // On the second mistake a rewarded ad is preloaded for users without premium or no-ads, so
        // showResult can offer the second chance if a third mistake follows.
        if (mistakes == maxMistakes - 1 && !AppData.instance.hasPremiumPurchase(this) && !AppData.instance.hasNoAdsPurchase(this)) {
            loadRewardedAd(null);
        }
        if (mistakes >= maxMistakes) {// if many mistakes
            setNavigationState(0);
            showResult(1);
        } else {
            // Below the limit only the current question ends and continue is enabled.
            setNavigationState(2);
        }
    }

    private void showLevelUp() {

        // Both buttons stay disabled while the overlay is up; levels stop at 3, after which the
        // result dialog opens directly.
        setNavigationState(0);
        if (level < 3) {

            RelativeLayout mainLayout = findViewById(R.id.main_layout);
            RelativeLayout levelUpLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.layout_level_up,
                    null, false);

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenHeight = size.y;

            final LinearLayout triangle = levelUpLayout.findViewById(R.id.triangle);
            LinearLayout childLayout = levelUpLayout.findViewById(R.id.linear_layout);
            final LinearLayout buttons = levelUpLayout.findViewById(R.id.buttons);
            Button finishButton = levelUpLayout.findViewById(R.id.button_finish);
            Button nextLevelButton = levelUpLayout.findViewById(R.id.button_continue);

            finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainLayout.removeView(levelUpLayout);
                    showResult(0);
                }
            });

            nextLevelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveTestStats();// IMPORTANT: SAVE BEFORE CHANGING THE LEVEL!
                    level++;// more options and higher score
                    choiceCount++;// increase choice 3 --> 4 --> 5
                    // Mistakes and the card index reset per level, while score, rightAnswers and
                    // the longest streak carry over.
                    mistakes = 0;
                    currentIndex = 0;
                    shuffleCards();

                    // Slides the banner triangle up by its own height; its end listener removes
                    // the overlay and shows the new level's first question.
                    slideOutLayout(mainLayout, levelUpLayout, triangle, new AnticipateOvershootInterpolator(), 0, -triangle.getMeasuredHeight(), true);
                }
            });

            animateChildrenIn(childLayout, screenHeight);

            mainLayout.addView(levelUpLayout);
            playSound(soundCompleteId);
            // The finish and next-level buttons appear only after 1200 ms, so neither can be
            // tapped earlier.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    buttons.setVisibility(View.VISIBLE);
                }
            }, 1200);
        } else {
            showResult(0);
        }
    }

    /**
     * Called after a correct answer, a wrong answer and a timeout; showQuestion disables it again.
     */
    private void enableFlashcard() {
        flashcardButton.setColorFilter(getResources().getColor(R.color.color_flashcard_enable));
        flashcardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFlashcard();
            }
        });
    }

    /**
     * Marks all four test guides not done, so showGuide shows them again.
     */
    private void resetGuides() {
        GuideData.load(this);
        GuideData.guides.get("Test_question").setDone(false);
        GuideData.guides.get("Test_answer").setDone(false);
        GuideData.guides.get("Test_check").setDone(false);
        GuideData.guides.get("Test_score").setDone(false);
        GuideData.save(this);
    }

    /**
     * Redraws the sentence without blanks: spaces are stripped from each token and caps words
     * lowercased, the first word keeping its capital. A long press copies currentPhrase, the
     * unsplit sentence, to the clipboard; returning false leaves the long press unconsumed.
     */
    private void showUserAnswer(ArrayList<String> words) {
        userAnswerLayout.removeAllViews();
        // Display the user's answer
        for (int j = 0; j < words.size(); j++) {
            String wordCorrect = words.get(j).replaceAll(" ", "");
            if (QuoteViews.isAllCapsWord(wordCorrect)) {
                String wordFormatted = j == 0 ? wordCorrect.substring(0, 1) + wordCorrect.toLowerCase().substring(1, wordCorrect.length()) : wordCorrect.toLowerCase();
                addWordView(wordFormatted, j, R.dimen.textSize_meaning_max, true);
            } else {
                addWordView(wordCorrect, j, R.dimen.textSize_meaning_max, false);
            }
        }

        userAnswerLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // short vibration
                VibrationHelper.vibrate(TestActivity.this, 50);

                Toast.makeText(TestActivity.this, getResources().getString(R.string.copy_text), Toast.LENGTH_SHORT).show();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setText(currentPhrase);
                return false;
            }
        });
    }

    private View buildAnswerBlanks(){

        answer = "";
        // making blanks
        Set<Integer> uniqueIndices = new TreeSet<>();
        for (int j = 0; j < sentenceWords.size(); j++) {
            if (QuoteViews.isAllCapsWord(sentenceWords.get(j))) {
                // if the punctuation closes the word, divide it
                splitTrailingPunctuation(j);
                // check if it opens the word. Then split it from the word
                if (splitLeadingPunctuation(j)) {
                    uniqueIndices.add(j + 1);
                } else {
                    uniqueIndices.add(j);
                }
            }
        }
        // test type
        ArrayList<Integer> indexList = new ArrayList<>();
        // Both branches read index 0, so the sentence needs at least one all-caps word or an
        // IndexOutOfBoundsException follows.
        indexList.addAll(uniqueIndices);
        // base form of a phrase
        if (test.getCategory().equals(getResources().getString(R.string.test_particles))) {
            // add to a list of white spaces
            blankIndices.add(indexList.get(0));
            // The answer keeps only the letters of the first caps word, so "UP," gives "UP"; the
            // verb base is the first word of the card's word text.
            answer = sentenceWords.get(indexList.get(0)).replaceAll("[^\\p{Alpha}]", "");// only one word answer
            verbBase = test.getWords().get(currentIndex).getWord().split(" ", 2)[0];
        } else {
            // In other categories the first caps word is taken as the verb and stays visible; the
            // remaining caps words are blanked and joined by spaces into the answer, e.g. LOOK
            // FORWARD TO gives "FORWARD TO" with two blanks.
            indexList.remove(0);// removing the verb itself

            blankIndices.addAll(indexList);
            StringBuilder fullPhrase = new StringBuilder();
            for (int j = 0; j < indexList.size(); j++) {
                fullPhrase.append(sentenceWords.get(indexList.get(j)));
                if (j < indexList.size() - 1) {
                    fullPhrase.append(" ");
                }
            }
            answer = fullPhrase.toString();
        }
        // createWordButton lowercases the chip, hence the case-insensitive comparisons against
        // answer.
        return createWordButton(answer);
    }

    private void showResult(int resultCode) {

        // resultCode 0 comes from finishing levels and 1 from reaching maxMistakes; stats are
        // saved each time the dialog opens.
        setNavigationState(0);
        saveTestStats();
        FinishTestDialog dialog = new FinishTestDialog(this, resultCode, maxScore, Integer.parseInt(scoreView.getText().toString()), rightAnswers, rightAnswersInRow, level);
        // create the 2 try chance depending on availability of the ad
        if (!AppData.instance.hasPremiumPurchase(this) && rewardedAd == null) {
            // Non-premium users get the second chance only when a rewarded ad was preloaded;
            // premium users always see it and get it without an ad, as AdSkipClickListener shows.
            dialog.getSecondChanceButton().setVisibility(View.GONE);
        } else {
            dialog.getSecondChanceButton().setVisibility(View.VISIBLE);
            dialog.getSecondChanceButton().setOnClickListener(new AdSkipClickListener(this, dialog));
        }
        dialog.getTryAgainButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                showAdThenRestart();
            }
        });
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                openMainMenu();
            }
        });

        dialog.show();
    }

    /**
     * Chip text is lowercased; tapping a chip selects it and restyles every other chip.
     */
    private View createWordButton(String buttonText) {

        TextView textView = new TextView(this);
        textView.setText(buttonText.toLowerCase());
        textView.setTextColor(getResources().getColor(R.color.textColorMAIN));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_meaning_max));
        textView.setTypeface(null, Typeface.BOLD);

        // padding
        int horizontalPadding = (int) getResources().getDimension(R.dimen.activity_double_margin);
        int verticalPadding = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
        textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        // style
        textView.setBackground(getResources().getDrawable(R.drawable.button_black_empty_with_margin));
        textView.setGravity(Gravity.START);// to avoid centered aligning
        // on click
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chip is remembered for the check button, and checking is enabled.
                selectedAnswerView = textView;
                setNavigationState(1);
                setButtonState(textView, true, R.drawable.button_blue_with_margin, android.R.color.white);

                // reset other answer buttons
                if (answerButtonsLayout != null) {
                    for (int i = 0; i < answerButtonsLayout.getChildCount(); i++) {
                        if (answerButtonsLayout.getChildAt(i) instanceof TextView) {
                            // Every other chip returns to the plain outlined style, so only one
                            // selection is highlighted.
                            if (answerButtonsLayout.getChildAt(i) != v) {
                                ((TextView) answerButtonsLayout.getChildAt(i)).setBackground(getResources().getDrawable(R.drawable.button_green_with_margin));
                                setButtonState((TextView) answerButtonsLayout.getChildAt(i), true, R.drawable.button_black_empty_with_margin, R.color.color_borderless_button_text);
                            }
                        }
                    }
                }
            }
        });
        return textView;
    }

    // COMPARISON

    // Function to load premium flags
    private void loadPremiumFlags() {
        // Read once at start for the tips panel; other checks in this class query AppData again
        // each time.
        premium = AppData.instance.hasPremiumPurchase(this);
        hasAds = AppData.instance.hasNoAdsPurchase(this);
        hintsEnabled = AppData.instance.hasHintPurchase(this);
    }

    private ArrayList<View> buildChoices(TextView correctWordButton){

        ArrayList<View> choices = new ArrayList<>();
        String optionPhrase;
        String correctWord = correctWordButton.getText().toString();

        ArrayList<String> wrongOptions;

        // generate verb particle options if base phrase is known
        if (test.getCategory().equals(getResources().getString(R.string.test_particles)) && !verbBase.equals("")) {
            // Particle tests with a known verb base get verb distractors, each reshaped to the
            // correct word's form: an -ed word uses getPastTense or adds d or ed ("move" to
            // "moved", "look" to "looked"); an -ing word doubles a final t in three-letter verbs
            // ("put" to "putting") or drops a final e or y ("make" to "making"); a final s is
            // copied, as in "runs".
            wrongOptions = DistractorGenerator.generateOptions(verbBase, new ArrayList<>(), choiceCount);
            for (String wrongOption : wrongOptions) {
                // indexOf finds the entry by value; set() is not a structural change, so replacing
                // entries inside the for-each does not throw ConcurrentModificationException.
                int optionIndex = wrongOptions.indexOf(wrongOption);
                if (correctWord.length() > 2 && correctWord.substring(correctWord.length() - 2).equalsIgnoreCase("ed")) {
                    optionPhrase = DistractorGenerator.getPastTense(wrongOption);
                    if (optionPhrase == null) {
                        if (wrongOption.substring(wrongOption.length() - 1).equalsIgnoreCase("e")) {// ends with "e": just add "d"
                            optionPhrase = wrongOption + "d";
                        } else {
                            optionPhrase = wrongOption + "ed";
                        }
                    }
                } else if (correctWord.length() > 3 && correctWord.substring(correctWord.length() - 3).equalsIgnoreCase("ing")) {
                    if (wrongOption.length() == 3 && wrongOption.substring(wrongOption.length() - 1).equalsIgnoreCase("t")) {// dropping out
                        wrongOption = wrongOption + wrongOption.substring(wrongOption.length() - 1);
                    }
                    if (wrongOption.substring(wrongOption.length() - 1).equalsIgnoreCase("y") || wrongOption.substring(wrongOption.length() - 1).equalsIgnoreCase("e")){
                        optionPhrase = wrongOption.substring(0, wrongOption.length() - 1) + "ing";
                    } else {
                        optionPhrase = wrongOption + "ing";
                    }
                } else {
                    if (correctWord.length() > 2 && correctWord.substring(correctWord.length() - 1).equalsIgnoreCase("s")) {// runs
                        optionPhrase = wrongOption + "s";
                    } else {// put, lie, dig, eat
                        optionPhrase = wrongOption;
                    }
                }
                // applying new form to array
                wrongOptions.set(optionIndex, optionPhrase);
            }
        } else { // for any other or unknown word
            String finalAnswer = correctWordButton.getText().toString().toLowerCase();
            // Other tests get whole-phrase distractors built from the lowercased answer.
            wrongOptions = DistractorGenerator.generatePhraseOptions(finalAnswer, choiceCount);

            final String WITH = "with";
            final String BY = "by";
            String[] splitCorrectWord = correctWord.split("\\s+");
            for (String choiceText : wrongOptions) {
                String[] splitChoiceText = choiceText.split("\\s+");
                // A distractor shorter than the answer is padded: if its last word differs from
                // the answer's, 70% of the time the answer's last word is appended ("up" to "up
                // to" for "forward to"); otherwise "with" and "by" are swapped in, and any other
                // last word leaves it unchanged.
                if (splitChoiceText.length < splitCorrectWord.length) {
                    int optionIndex = wrongOptions.indexOf(choiceText);
                    // adding last word from the question to creating some options
                    String correctAnswerLastWord = splitCorrectWord[splitCorrectWord.length - 1];
                    // random
                    if (!splitChoiceText[splitChoiceText.length - 1].replaceAll("[^\\p{Alpha}]", "").equalsIgnoreCase(correctAnswerLastWord.replaceAll("[^\\p{Alpha}]", "")) && Math.random() < 0.7) {// add the same word
                        choiceText += " " + correctAnswerLastWord;
                    } else {// use with\by preposition
                        if (correctAnswerLastWord.equalsIgnoreCase(WITH)) {
                            choiceText += " " + BY;
                        } else if (correctAnswerLastWord.equalsIgnoreCase(BY)) {
                            choiceText += " " + WITH;
                        }
                    }

                    wrongOptions.set(optionIndex, choiceText);
                }
            }
        }

        // Each option becomes a chip built the same way as the correct one.
        for (String wrongOption : wrongOptions) {
            choices.add(createWordButton(wrongOption));
        }

        return choices;
    }

    // CONTROL

    protected void onContinue() {
        // After the level's last card the level-up screen replaces the next question.
        currentIndex++;
        if (currentIndex >= questionCount) {
            showLevelUp();
        } else {
            showQuestion();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaves with isLessonOrTestCompleted false; super.onBackPressed is not called, so leaving
        // goes through exitToMain.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("isLessonOrTestCompleted",false);
        exitToMain(intent);
    }

    // START

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        GuideData.load(this);
        // load premium/hint/no-ads flags
        loadPremiumFlags();
        initSoundPool();
        // Decides only whether sounds are loaded; playSound checks the setting itself.
        soundEnabled = AppData.instance.isSoundEffects(this);
        if (soundEnabled) {
            loadSounds();
        }

        // The TestData must arrive in the "test" extra; the rest of onCreate reads it.
        test = (TestData) getIntent().getSerializableExtra("test");
        String testCategory = test.getCategory();
        String testTitle = test.getTitle();
        // used for marketing
        analytics = FirebaseAnalytics.getInstance(this);
        analyticsBundle = new Bundle();
        analyticsBundle.putString("test_name", testCategory);
        analyticsBundle.putString("current_test", testTitle);
        analytics.logEvent("passing_test", analyticsBundle);

        EventsData.load(this);
        // Increments EventsData's week count by one and saves it.
        EventsData.instance.setWeekCount(EventsData.instance.getWeekCount() + 1);
        EventsData.save(this);
        FirebaseCrashlytics.getInstance().setCustomKey("test_name", testCategory);
        FirebaseCrashlytics.getInstance().setCustomKey("current_test", testTitle);


        Toolbar toolbar = findViewById(R.id.my_toolbar);

        setupToolbar(toolbar, testCategory, testTitle);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(testTitle);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        // init
        initTts();

        scoreView = findViewById(R.id.score);
        timeBar = findViewById(R.id.progress);
        // A max of 1000 gives the timer, the speed bonus and the secondary progress their 0 to
        // 1000 scale.
        timeBar.setMax(1000);

        guideButton = findViewById(R.id.guide);
        guideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetGuides();
                showGuide();
            }
        });

        playSoundButton = findViewById(R.id.play_sound_button);
        setupPlaySound();

        userAnswerLayout = findViewById(R.id.user_answer_flow_layout);
        answerButtonsLayout = findViewById(R.id.answer_buttons_flow_layout);
        doneSign = findViewById(R.id.done_sign);
        flashcardButton = findViewById(R.id.flashcard);

        checkButton = findViewById(R.id.check_button);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedAnswerView is the chip tapped last; the button is enabled only after a
                // tap.
                checkAnswer(selectedAnswerView);
            }
        });
        continueButton = findViewById(R.id.continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinue();
            }
        });

        tipsArea = findViewById(R.id.tips_area);

        // game set-up
        shuffleCards();
        recordTestStart();
        // computeMaxScore needs the cards chosen by shuffleCards.
        computeMaxScore();

        // One tip per two questions plus one: 20 questions give 11, and 5 give 3.
        int tipsCount = questionCount/2 + 1;

        initTipsArea(tipsCount);
        //recording test info (once in the start)
        startTime = Calendar.getInstance();
        // save first test time
        if (AppData.instance.readTestValue(this,"first_time", test.getId())==0){
            // first_time is written only while the stored value is still 0; last_time is
            // overwritten on every start.
            saveStat("first_time", startTime.getTimeInMillis());
        }
        saveStat("last_time", startTime.getTimeInMillis());
        // Initial question count; saveTestStats later overwrites it, scaled by level.
        saveStat("questions", questionCount);

        showGuide();
        showQuestion();
        // interstitialAd is created here, before any exit or restart path calls isLoaded() on it.
        loadInterstitial();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops speech and frees the TextToSpeech engine created in initTts.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves like back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only an explicit MODE_NIGHT_YES default counts as night; modes that follow the system
        // take the light branch.
        int nightModeFlags = AppCompatDelegate.getDefaultNightMode();
        // to check if the night mode is ON:
        if (nightModeFlags == AppCompatDelegate.MODE_NIGHT_YES) {
            clearLightStatusBar();
        } else {
            setLightStatusBar();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * 0 disables both buttons, 1 enables only check, 2 enables only continue; any other value
     * changes nothing.
     */
    protected void setNavigationState(int state){
        switch (state) {
            case 0:// default, game over
                setButtonState(checkButton, false, R.drawable.button_disable, R.color.color_button_disable_text);
                setButtonState(continueButton, false, R.drawable.button_disable, R.color.color_button_disable_text);
                break;
            case 1:// enable checking
                enableCheckButton();
                break;
            case 2:// enable next
                enableContinueButton();
                break;
        }
    }
}

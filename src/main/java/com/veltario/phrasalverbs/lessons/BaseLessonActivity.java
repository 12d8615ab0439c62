/*
 * Base screen for one lesson step: a subclass picks the current Word, and this class shows its
 * meanings and examples as cards, moves the progress bar, plays sounds and speech, and moves on to
 * the next screen, with an interstitial ad in between when one has loaded. A card runs
 * startLesson, then prepareLesson, then setupWord. The subclass then shows content through
 * showMeanings or setupFlashcard. animateProgress ends in nextCard, which starts another card or
 * shows the well-done overlay, and that overlay leads to showAdThenNext and openNextScreen.
 * onCreate must run first, because it creates the sound pool, speech engine and ad object that
 * these methods use.
 */
package com.veltario.phrasalverbs.lessons;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.MainActivity;
import com.veltario.phrasalverbs.examples.ExampleCard;
import com.veltario.phrasalverbs.examples.FlashcardBuilder;
import com.veltario.phrasalverbs.examples.MeaningCard;
import com.veltario.phrasalverbs.examples.PhraseTextFormatter;
import com.veltario.phrasalverbs.examples.ProgressBarAnimation;
import com.veltario.phrasalverbs.examples.SpeechHelper;
import com.veltario.phrasalverbs.examples.VibrationHelper;
import com.veltario.phrasalverbs.model.AdsSettings;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.GuideData;
import com.veltario.phrasalverbs.model2.Word;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Subclasses supply six hooks: isCardSkipped, shouldLoadAd, loadGuideContent, prepareLesson,
 * openGuide and openNextScreen; everything else here calls into them at fixed points.
 */
public abstract class BaseLessonActivity extends AppCompatActivity {

    // total sets the progress bar and total cards in one lesson part
    protected static int totalSteps;
    /**
     * Alias for this, so anonymous listeners and runnables below can pass the activity as a
     * Context.
     */
    final Activity activity = this;
    // for sounds
    protected SoundPool soundPool;
    /**
     * Stays 1 unless loadSounds runs, which onCreate calls only when sound effects are enabled.
     */
    protected int successSoundId = 1;
    protected int typingSoundId = 1;
    protected int chatSoundId = 1;
    protected boolean soundEnabled;
    protected TextToSpeech tts;

    protected ArrayList<String> meanings;
    protected String pronunciation;
    protected ArrayList<ArrayList<String>> examples;
    protected Word currentWord;
    protected ArrayList<Word> words;

    protected Button checkButton;
    protected Button continueButton;
    protected LinearLayout meaningsContainer;
    protected Button guideButton;
    protected ProgressBar progressBar;
    protected TextView lessonNumber;
    protected ImageButton closeButton;
    protected FirebaseAnalytics analytics;
    // for ads
    protected InterstitialAd interstitialAd;

    // for meanings and examples
    protected LinearLayout firstExampleLayout;
    protected LinearLayout firstMeaningLayout;
    /**
     * Reset to 0 by every startLesson call.
     */
    protected int missCount = 0;
    /**
     * Zero-based index of the current card. nextCard advances it, animateProgress uses it as the
     * bar's start point, and onCreate may restore it from the "currentCard" saved-state key.
     */
    protected int cardIndex = 0;
    /**
     * lessonPart and totalLessonParts come from the launching intent, and bindViews shows them as
     * "lessonPart/totalLessonParts", for example "1/3" with the defaults.
     */
    protected int lessonPart = 0;
    protected int totalLessonParts = 0;
    /**
     * Set from the word text in setupWord and passed to each MeaningCard through onMeaningChanged.
     */
    protected String currentQuestion;
    protected FlashcardBuilder flashcard;
    /**
     * Set to true only in showAdThenNext's onAdClosed, just before openNextScreen; nothing in this
     * class sets it back.
     */
    protected boolean adDismissed;

    /**
     * Returns false when there is no connectivity service or no active network, so
     * loadInterstitialAd skips the request offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        }
        return networkInfo.isConnectedOrConnecting();
    }

    /**
     * Skips playback when the pool was never built or the id is 0; otherwise plays at full volume
     * on both channels, once, at normal rate.
     */
    private void playSound(int soundId) {
        if (soundPool != null && soundId != 0) {
            soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }

    /**
     * Fills the card's example_layout with one inflated row per example string for this meaning.
     * Only the last row gets true as ExampleCard's fourth argument. The layout for meaning 0 is
     * kept in firstExampleLayout.
     */
    private void addExamples(LinearLayout card, int meaningIndex) {
        LinearLayout exampleLayout = card.findViewById(R.id.example_layout);
        if (meaningIndex == 0) {
            firstExampleLayout = exampleLayout;
        }
        ArrayList<String> examples = this.examples.get(meaningIndex);
        for (int j = 0; j < examples.size(); j++) {
            LinearLayout exampleLayoutWrapper = (LinearLayout) LayoutInflater.from(activity)
                    .inflate(R.layout.example_layout, null, false);

            ExampleCard exampleCard;
            exampleCard = new ExampleCard(activity, exampleLayoutWrapper, examples.get(j), j == examples.size() - 1, currentWord, tts);

            // Registering the text view means a long press reaches onCreateContextMenu, which
            // copies the text to the clipboard.
            registerForContextMenu(exampleCard.getExampleText());

            exampleLayout.addView(exampleLayoutWrapper);
        }
        showLayout(exampleLayout);
    }

    private void showProgressText(TextView progressText) {
        progressText.setText(lessonPart + "/" + totalLessonParts);
    }

    /**
     * Builds one meaning card for meanings[meaningIndex] and appends it to meaningsContainer.
     * Entries that are "" or a single space produce no card at all.
     */
    private void addMeaningView(boolean uniqueMeaning, int meaningIndex) {
        if (!meanings.get(meaningIndex).equals("")
                && !meanings.get(meaningIndex).equals(" ")
                && meanings.get(meaningIndex) != null) {
            LinearLayout card = (LinearLayout) LayoutInflater.from(activity)
                    .inflate(R.layout.layout_word_meaning, null, false);

            LinearLayout meaningLayout = card.findViewById(R.id.meaning_layout);

            if (meaningIndex == 0) {
                firstMeaningLayout = meaningLayout;
            }
            MeaningCard meaningCard = new MeaningCard(activity, card, currentWord, null, meaningIndex, R.color.textColorLIGHT);
            // setting the container and other views
            meaningCard.setContainer(meaningLayout);
            meaningCard.onLoadingChanged(AppData.instance.isLoadingEnabled(activity));
            meaningCard.populate();

            registerForContextMenu(meaningCard.getMeaningText());
            meaningCard.onMeaningChanged(this.currentQuestion);

            // Capitalises the first letter, so "rise early" becomes "Rise early"; the blank values
            // filtered above are the only ones skipped, so a non-empty meaning is assumed here.
            String meaning = meanings.get(meaningIndex).substring(0, 1).toUpperCase() + meanings.get(meaningIndex).substring(1);
            // if it is only one meaning
            if (uniqueMeaning) {
                meaningCard.setPhrase(meaning);

            } else {
                // With several meanings the card is numbered from 1, so meaningIndex 1 shows "2.
                // Rise early".
                meaningCard.setPhrase((meaningIndex + 1) + ". " + meaning);
            }
            meaningCard.onWordChanged(pronunciation);

            meaningCard.setupTranslationClick();

            addExamples(card, meaningIndex);

            setupShareButton(card, meaningIndex);

            meaningsContainer.addView(card);

            meaningCard.setSoundEnabled(soundEnabled);
            meaningCard.setSoundPool(soundPool);
            meaningCard.setLoadingSoundId(typingSoundId);
            meaningCard.setCloudSoundId(chatSoundId);

            meaningCard.showLoading();
        }
    }

    /**
     * The listener reads currentWord when it is clicked, not when it is set up. It shares the
     * first example and, when a second example exists and is longer than 2 characters, adds that
     * one on a new line.
     */
    private void setupShareButton(LinearLayout card, final int meaningIndex) {
        Button button = card.findViewById(R.id.social_share_button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String example = currentWord.getExamples().get(meaningIndex).get(0);
                if (currentWord.getExamples().get(meaningIndex).size() > 1
                        && currentWord.getExamples().get(meaningIndex).get(1).length() > 2) {
                    example += "\n" + currentWord.getExamples().get(meaningIndex).get(1);
                }
                shareWord(currentWord.getWord(), currentWord.getMeanings().get(meaningIndex), example);
            }
        });

        showButton(button);
    }

    /**
     * API 21 and later use the builder with media/sonification attributes; older versions use the
     * legacy constructor. Both allow up to 6 streams at once.
     */
    private void initSoundPool() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttrib = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(6)
                    .setAudioAttributes(audioAttrib)
                    .build();
        } else {
            soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
        }
    }

    /**
     * SoundPool.load returns the ids that playSound and the meaning cards use later. A failure is
     * only printed, so the ids keep their earlier values.
     */
    private void loadSounds() {
        try {
            successSoundId = soundPool.load(this, R.raw.app_tone_success, 1);
            typingSoundId = soundPool.load(this, R.raw.app_tone_facebook_typing_text, 1);
            chatSoundId = soundPool.load(this, R.raw.app_tone_facebook_chat_01, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initTts() {
        tts = SpeechHelper.createSpeechEngine(this);
    }

    /**
     * When interstitialAd.isLoaded() holds, openNextScreen runs from the listener's onAdClosed()
     * callback instead of at once. If show() throws, the next screen opens immediately.
     */
    private void showAdThenNext() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Set before openNextScreen so the flag is already true when the subclass hook
                    // runs.
                    adDismissed = true;
                    openNextScreen();
                }
            });
            try {
                interstitialAd.show();
            } catch (Exception e) {
                e.printStackTrace();
                openNextScreen();
            }
        } else {
            openNextScreen();
        }
    }

    /**
     * Overlays a full-screen congratulation card on main_layout, animates its three circles, plays
     * the success sound and after 800 ms moves on. A null text picks one of four string resources
     * at random.
     */
    private void showWellDone(String text) {

        RelativeLayout mainLayout = findViewById(R.id.main_layout);

        RelativeLayout card = (RelativeLayout) LayoutInflater.from(activity)
                .inflate(R.layout.layout_well_done, null, false);

        TextView congratsText = card.findViewById(R.id.well_done);

        if (text != null) {
            congratsText.setText(text);
        } else {
            String[] congratulationPhrases = new String[]{
                    getResources().getString(R.string.well_done),
                    getResources().getString(R.string.good_job),
                    getResources().getString(R.string.great),
                    getResources().getString(R.string.keep_this_up)};

            // Math.random() is in [0, 1), so multiplying by 4 and truncating gives an index from 0
            // to 3, never 4.
            congratsText.setText(congratulationPhrases[(int) (Math.random() * 4)]);
        }
        card.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        ArrayList<View> circleViews = new ArrayList<>();
        circleViews.add(card.findViewById(R.id.round_big));
        circleViews.add(card.findViewById(R.id.round_normal));
        circleViews.add(card.findViewById(R.id.round_small));
        mainLayout.addView(card);

        // Staggers the pops by list position: 0, 50 and 100 ms start offsets, each lasting 500 ms.
        for (View v : circleViews) {
            int delay = circleViews.indexOf(v) * 50;
            int duration = 500;
            animateView(v, duration, delay);
        }

        playSound(successSoundId);

        // The 800 ms delay lets the circle animations and sound play before the ad or the next
        // screen takes over.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                showAdThenNext();
            }
        }, 800);
    }

    /**
     * Loads the pop animation and overrides its interpolator, duration and start offset for this
     * one view.
     */
    private void animateView(View animationView, int duration, int startOffset) {
        Animation popAnimation = AnimationUtils.loadAnimation(activity, R.anim.boolb_anim_01);
        popAnimation.setInterpolator(new OvershootInterpolator());
        popAnimation.setDuration(duration);
        popAnimation.setStartOffset(startOffset);
        animationView.startAnimation(popAnimation);
    }

    protected abstract boolean isCardSkipped();

    protected abstract boolean shouldLoadAd();

    /**
     * Repeats onCreate's purchase and ads-enabled checks and also needs a network; without it no
     * request is made and isLoaded stays false, so later calls go straight to the next screen.
     */
    protected void loadInterstitialAd() {
        if (isNetworkAvailable() && !AppData.instance.hasPremiumPurchase(this) &&
                !AppData.instance.hasNoAdsPurchase(this) && AdsSettings.instance.isEnabled()) {
            interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    protected void setButtonState(Button button, boolean enabled, int backgroundResId, int textColorResId) {
        button.setEnabled(enabled);
        button.setBackground(getResources().getDrawable(backgroundResId));
        button.setTextColor(getResources().getColor(textColorResId));
    }

    protected void showLayout(LinearLayout layout) {
        layout.setVisibility(View.VISIBLE);
    }

    protected abstract void loadGuideContent();

    /**
     * Needs the header layout to contain the progress, lesson number, close and guide views. The
     * close button goes through onBackPressed, and the guide button calls openGuide before
     * loadGuideContent.
     */
    protected void bindViews(LinearLayout headerLayout) {
        progressBar = headerLayout.findViewById(R.id.progress);
        lessonNumber = headerLayout.findViewById(R.id.number_of_lesson);
        closeButton = headerLayout.findViewById(R.id.close_lesson_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        guideButton = headerLayout.findViewById(R.id.guide);
        guideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGuide();
                loadGuideContent();
            }
        });
        showProgressText(lessonNumber);
    }

    /**
     * Posts one addMeaningView per meaning, 400 ms apart (0, 400, 800 ms for three meanings), so
     * cards appear one by one. The word has a single meaning when its second entry is "" or " ",
     * which drops numbering from the card text. Any exception, including from reading that second
     * entry, is printed and no card is posted.
     */
    protected void showMeanings() {
        try {
            boolean uniqueMeaning = currentWord.getMeanings().get(1).equals("")
                    || currentWord.getMeanings().get(1).equals(" ");
            Handler handler = new Handler();
            for (int i = 0; i < meanings.size(); i++) {
                final int index = i;
                final boolean fUniqueMeaning = uniqueMeaning;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addMeaningView(fUniqueMeaning, index);
                    }
                }, 400 * i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each card is worth 100 units of the bar. With totalSteps 5 and cardIndex 2 the max is 500
     * and the bar animates from 200 to 300 over one second. When the animation ends it calls
     * nextCard(null), so moving to the next card depends on this animation finishing.
     */
    protected void animateProgress() {
        int totalValue = totalSteps * 100;
        progressBar.setMax(totalValue);

        ProgressBarAnimation anim = new ProgressBarAnimation(progressBar, 100 * cardIndex, 100 * (cardIndex + 1));
        anim.setDuration(1000);
        progressBar.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                nextCard(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    protected abstract void prepareLesson();

    /**
     * Copies the word's text, meanings, translation and examples into the fields that
     * addMeaningView and addExamples read. It also records the word under a crash-report key, so
     * crashes carry the question being shown.
     */
    protected void setupWord(Word nextWord) throws Exception {

        FirebaseCrashlytics.getInstance().setCustomKey("Lesson.questionWord", nextWord.getWord());

        currentQuestion = nextWord.getWord();
        String verbLevelValue = getResources().getString(R.string.level) +
                ": " + nextWord.getLevel();

        meanings = nextWord.getMeanings();
        pronunciation = nextWord.getTranslation();
        examples = nextWord.getExamples();
    }

    protected void showButton(Button button) {
        button.setVisibility(View.VISIBLE);
    }

    /**
     * prepareLesson runs before setupWord(currentWord), so the subclass is expected to set
     * currentWord there. If it stays null, setupWord throws, and the user gets a toast and is sent
     * to MainActivity.
     */
    protected void startLesson() throws IllegalStateException {
        AppData.load(this);
        missCount = 0;

        prepareLesson();
        try {
            setupWord(currentWord);
        } catch (Exception e) {
            Toast.makeText(activity, "" + getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Exceptions while building or showing the flashcard are printed, and the container is left as
     * the builder left it.
     */
    protected void setupFlashcard(LinearLayout container) {
        try {

            flashcard = new FlashcardBuilder(activity, container, tts,
                    activity.getResources().getDimension(R.dimen.textSize_word),
                    activity.getResources().getDimension(R.dimen.textSize_word_flashcard),
                    R.drawable.ic_play_sound_big);
            flashcard.clear();
            flashcard.setPhrase(currentWord);
            flashcard.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a plain-text share of the word, its meaning and example, followed by a store link
     * with the app id and a referrer. It logs a "share_app" analytics event before starting the
     * send intent.
     */
    protected void shareWord(String question, String translation, String example) {

        String referrerLink = "https://play.google.com/store/apps/details?id=" + AppData.getApplicationId()
                + "&referrer=utm_source%3Din_app_sharing%26utm_medium%3Dword_sharing";
        Uri uri = Uri.parse(referrerLink);

        String shareText = question + "\n"
                + activity.getResources().getString(R.string.meaning_ui) + ": \n"
                + translation + "\n\n"
                + activity.getResources().getString(R.string.for_example) + "\n"
                + example + "\n" + uri;

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        Bundle b = new Bundle();
        b.putString("link", "share_word");
        analytics.logEvent("share_app", b);

        activity.startActivity(sendIntent);
    }

    /**
     * Null entries in guides are skipped.
     */
    protected void showGuides(ArrayList<com.elconfidencial.bubbleshowcase.BubbleShowCaseBuilder> guides) {

        com.elconfidencial.bubbleshowcase.BubbleShowCaseSequence sequence = new com.elconfidencial.bubbleshowcase.BubbleShowCaseSequence();

        if (guides.size() > 0) {
            for (int i = 0; i < guides.size(); i++) {
                if (guides.get(i) != null) {
                    sequence.addShowCase(guides.get(i));
                }
            }
        }

        // If the showcase sequence throws while showing, the error is printed and the lesson goes
        // on without guides.
        try {
            sequence.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Spaced repetition: the stored repeat count picks the next review delay and is then increased
     * by one. A count of 0 schedules one minute ahead and records the first repeat date, then
     * stores 1. A count of 2 adds one hour and stores 3. A count of 9 records the mastered date
     * and adds 14 days. Anything above 10 adds one month.
     */
    protected void scheduleReview(Word word) {
        if (word != null) {
            int repeatCalc = word.getRepeatCalc(this, word.getId());

            // set the next repeat date
            Calendar today = Calendar.getInstance();
            if (repeatCalc < 1) {
                today.add(Calendar.MINUTE, 1);
                word.setFirstRepeatDate(this, word.getId(), today.getTimeInMillis());
            } else if (repeatCalc == 1) {
                today.add(Calendar.MINUTE, 1);
            } else if (repeatCalc < 3) {
                today.add(Calendar.HOUR, 1);
            } else if (repeatCalc == 3) {
                today.add(Calendar.HOUR, 8);
            } else if (repeatCalc == 4) {
                today.add(Calendar.DAY_OF_YEAR, 1);
            } else if (repeatCalc == 5) {
                today.add(Calendar.DAY_OF_YEAR, 2);
            } else if (repeatCalc == 6) {
                today.add(Calendar.DAY_OF_YEAR, 3);
            } else if (repeatCalc == 7) {
                today.add(Calendar.DAY_OF_YEAR, 5);
            } else if (repeatCalc == 8) {
                today.add(Calendar.DAY_OF_YEAR, 7);
            } else if (repeatCalc == 9) {
                // save mastered date
                word.setMasteredDate(this, word.getId(), today.getTimeInMillis());
                today.add(Calendar.DAY_OF_YEAR, 14);
            } else if (repeatCalc == 10) {
                today.add(Calendar.DAY_OF_YEAR, 21);
            } else {
                today.add(Calendar.MONTH, 1);

            }
            repeatCalc++;

            word.setRepeatCalc(this, word.getId(), repeatCalc);
            word.setNextRepeatDate(this, word.getId(), today.getTimeInMillis());
        }
    }

    /**
     * Hidden uses INVISIBLE, so the waiting screen keeps its place in the layout.
     */
    protected void showWaitingScreen(boolean showWait) {
        RelativeLayout waitScreen = findViewById(R.id.waiting_screen);
        if (showWait) {
            waitScreen.setVisibility(View.VISIBLE);
        } else {
            waitScreen.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The waiting screen goes up before any ad so the lesson can't be used while leaving.
     * super.onBackPressed is never called; leaving always means starting MainActivity, either when
     * the ad closes, when show throws, or straight away if no ad loaded.
     */
    @Override
    public void onBackPressed() {
        showWaitingScreen(true);
        if (interstitialAd.isLoaded()) {
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Intent intent = new Intent(activity, MainActivity.class);
                    startActivity(intent);
                }
            });
            try {
                interstitialAd.show();
            } catch (Exception e) {
                e.printStackTrace();
                startActivity(new Intent(this, MainActivity.class));
            }
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // force portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // AppData, AdsSettings and GuideData are loaded before anything reads their instances; the
        // sound flag and purchase checks below depend on them.
        analytics = FirebaseAnalytics.getInstance(this);

        AppData.load(this);

        AdsSettings.load(this);

        GuideData.load(this);

        // totalSteps is static, so it is cleared for each new screen. It stays 0 until other code
        // sets it, and while it is 0 every nextCard call goes straight to the well-done overlay.
        totalSteps = 0;

        // get lessons parts
        readIntentExtras(getIntent());

        // for sounds
        initSoundPool();
        soundEnabled = AppData.instance.isSoundEffects(this);
        if (soundEnabled) {
            loadSounds();
        }
        initTts();

        // interstitialAd must exist before onBackPressed or showAdThenNext runs, since both call
        // isLoaded on it without a null check.
        boolean showLoading = AppData.instance.isLoadingEnabled(this);

        // init Ad provider
        interstitialAd = new InterstitialAd(this);
        // only if the user has neither a premium nor a no-ads purchase
        if (!AppData.instance.hasPremiumPurchase(this) && !AppData.instance.hasNoAdsPurchase(this) && AdsSettings.instance.isEnabled()) {
            if (shouldLoadAd()) {
                loadInterstitialAd();
            }
        }

        cardIndex = 0;
        if (savedInstanceState != null) {
            cardIndex = savedInstanceState.getInt("currentCard");
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
        // get this item when long clicked
        VibrationHelper.vibrate(this, 50L);
        // Every view registered in this class comes from a card's example or meaning text, and the
        // cast needs it to be a TextView. No menu items are added, so a long press only vibrates
        // and copies.
        TextView selectedItem = (TextView) v;
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            // copy the text to the clipboard
            clipboardManager.setText(selectedItem.getText());
            //displaying toast message on long clicking of text view
            Toast.makeText(activity, activity.getResources().getString(R.string.copy_text), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops and shuts down the speech engine and frees the sounds so they do not outlive the
        // activity.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        if (soundPool != null) {
            soundPool.release();
        }
    }

    /**
     * Advances to the next card only while cardIndex is still below totalSteps and the subclass
     * does not report a skip. Otherwise the lesson part ends with showWellDone, where a null
     * message picks a random phrase.
     */
    protected void nextCard(String completionMessage) {
        cardIndex++;
        if (cardIndex < totalSteps && !isCardSkipped()) {
            startLesson();
        } else {
            showWellDone(completionMessage);
        }
    }

    /**
     * Check and continue buttons are always switched as a pair, so exactly one of them is enabled
     * after either call.
     */
    protected void enableCheckButton() {
        setButtonState(checkButton, true, R.drawable.button_check, R.color.color_button_check_text);
        setButtonState(continueButton, false, R.drawable.button_disable, R.color.color_button_disable_text);
    }

    protected void enableContinueButton() {
        setButtonState(checkButton, false, R.drawable.button_disable, R.color.color_button_disable_text);
        setButtonState(continueButton, true, R.drawable.button_continue, R.color.color_button_continue_text);
    }

    /**
     * State 1 enables check and state 2 enables continue; any other value leaves both buttons
     * unchanged.
     */
    protected void setButtonsForState(int buttonState) {
        switch (buttonState) {
            case 1:
                enableCheckButton();
                break;
            case 2:
                enableContinueButton();
                break;
        }
    }

    protected abstract void openGuide();

    /**
     * Keys match the extras LessonRouter puts; a missing extra falls back to 3 parts and part 1.
     */
    protected void readIntentExtras(Intent i) {
        totalLessonParts = i.getIntExtra("totalLessonsParts", 3);
        lessonPart = i.getIntExtra("lessonsPart", 1);
    }

    protected abstract void openNextScreen();

    /**
     * Splits at the first space: for "give (up)" the verb part is "give" and the rest is " (up)",
     * leading space included, each passed through stripBrackets. Text without a space makes
     * indexOf return -1, and substring then throws StringIndexOutOfBoundsException.
     */
    protected ArrayList<String> splitWordParts(String rawRequestText) {
        PhraseTextFormatter formatter = new PhraseTextFormatter();
        int spaceInd = rawRequestText.indexOf(' ');
        String verb = formatter.stripBrackets(rawRequestText.substring(0, spaceInd));
        String prepositionAdverb = formatter.stripBrackets(rawRequestText.substring(spaceInd));
        return new ArrayList<>(Arrays.asList(verb, prepositionAdverb));
    }

    /**
     * String.split drops trailing empty strings, so "a/b/" yields [a, b], while "a//b" keeps an
     * empty middle element.
     */
    protected ArrayList<String> splitByDelimiter(String string) {
        return new ArrayList<>(Arrays.asList(string.split("/")));
    }

}

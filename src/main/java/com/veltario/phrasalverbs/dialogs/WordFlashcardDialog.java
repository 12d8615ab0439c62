/*
 * Builds and immediately shows a flashcard for one Word. The card has a circular progress bar
 * animated to a repeat level derived from the word's priority, a header from FlashcardBuilder, and
 * one MeaningCard with ExampleCards and a share button for each non-blank meaning. Both
 * constructors store their arguments and call init, which reads the sound preference, loads two
 * SoundPool samples and starts TextToSpeech before setupContent lays out and shows the inner
 * dialog. The pool, the sound ids and the speech engine are handed to the cards, and the pool and
 * engine are released on dismiss. Long-pressing the progress bar shows the next repeat date, and a
 * context-menu request copies the pressed text.
 */
package com.veltario.phrasalverbs.dialogs;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.examples.ExampleCard;
import com.veltario.phrasalverbs.examples.FlashcardBuilder;
import com.veltario.phrasalverbs.examples.MeaningCard;
import com.veltario.phrasalverbs.examples.PositionedToast;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model2.Word;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class WordFlashcardDialog extends Dialog {

    /**
     * The dialog that actually appears; setupContent shows it at the end of construction.
     */
    private Dialog dialog;
    private Activity activity;
    private FirebaseAnalytics analytics;

    private Word word;
    /**
     * Only the three-argument constructor sets countView; otherwise it stays null, and that null
     * is passed to every MeaningCard.
     */
    private TextView countView;

    public WordFlashcardDialog(Activity activity, Word word, TextView countView) {
        super(activity);
        // Activity
        this.activity = activity;
        // Dialog
        dialog = new Dialog(activity);
        // Word
        this.word = word;
        // Count view
        this.countView = countView;
        init(activity);
    }

    public WordFlashcardDialog(Activity activity, Word word) {
        super(activity);
        // Activity
        this.activity = activity;
        // Dialog
        dialog = new Dialog(activity);
        // Word
        this.word = word;
        init(activity);
    }

    /**
     * The order matters: the sound ids and speech engine must exist before setupContent hands them
     * to the cards.
     */
    private void init(Activity activity) {
        // Initializing analytics
        this.analytics = FirebaseAnalytics.getInstance(activity);
        // Preferences
        this.soundEnabled = AppData.instance.isSoundEffects(activity);
        // Sound pool
        initSoundPool();
        loadSounds();
        initTextToSpeech();
        setupContent();
    }

    /**
     * Groups repeat counts into levels 0 to 5: 3 repeats gives 1 and 7 gives 3, while anything
     * above 10, and any negative count, falls to the default 5.
     */
    private int mapRepeatsToLevel(int repeats) {
        switch (repeats) {
            case 0:
            case 1:
                return 0;
            case 2:
            case 3:
                return 1;
            case 4:
            case 5:
                return 2;
            case 6:
            case 7:
            case 8:
                return 3;
            case 9:
            case 10:
                return 4;
            default:
                return 5;
        }
    }
    private void setupProgress(ProgressBar progressBar, Word word) {
        progressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.progressbar_circular_for_word_flashcard));
        progressBar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Formats the next repeat date with SimpleDateFormat's default locale pattern and
                // shows it, with the priority, in a toast anchored to the progress bar, plus a 50
                // ms vibration.
                Calendar nextDateCalendar = word.getNextRepeatDate(activity, word.getId());
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
                String nextDate = simpleDateFormat.format(nextDateCalendar.getTime())+ "";
                String noteToUser = "Repeats: "+word.getPriority()+"\n"+
                        "Next Date:"+"\n"+ nextDate;
                PositionedToast positionedToast = new PositionedToast(activity, progressBar, R.drawable.ic_lightning, noteToUser+"", 0.0F, 0, 0);
                Toast toast = positionedToast.positionToast();
                toast.show();
                Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }

    // <=================== FLASHCARD INIT ========= START ========================>
    // Flashcard settings
    protected boolean soundEnabled;
    // Initializing sound pool
    protected SoundPool soundPool;
    /**
     * Both ids start at 1 until loadSounds overwrites them; if a load throws, any id not yet
     * assigned keeps 1.
     */
    protected int typingSoundId = 1;
    protected int chatSoundId = 1;
    private void initSoundPool() {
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
     * Unlike the other dialogs, nothing plays on load; the ids go to each MeaningCard in
     * setupContent.
     */
    private void loadSounds() {
        try {
            typingSoundId = soundPool.load(activity, R.raw.app_tone_facebook_typing_text, 1);
            chatSoundId = soundPool.load(activity, R.raw.app_tone_facebook_chat_01, 1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    // Flashcard utilities
    // Initializing text to speech
    private TextToSpeech textToSpeech;
    private void initTextToSpeech() {
        // Start-up is asynchronous, so the engine reaches FlashcardBuilder and the cards possibly
        // before onInit has run.
        textToSpeech = new TextToSpeech(activity, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Only failure is reported; on success no language or other setting is applied
                // here.
                if (status != TextToSpeech.SUCCESS) {
                    Toast.makeText(activity, "This feature does not supported on your device", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // Sharing the word
    private void shareWord(String word, String meaning, String example) {
        // Builds a store listing link for this application id, with URL-encoded referrer
        // parameters marking an in-app word share.
        String link = Uri.parse("https://play.google.com/"
                + "store/apps/details?id="
                + AppData.getApplicationId() + "&referrer="
                + "utm_source%3Din_app_sharing"
                + "%26utm_medium%3Dword_sharing" + "").toString();
        // The message has the word, the localized meaning label, the meaning, a blank line, the
        // localized example label, the examples and then the link.
        String msg = word + "\n"
                + activity.getResources().getString(R.string.meaning_ui) + ": \n"
                + meaning + "\n"
                + "" + "\n"
                + activity.getResources().getString(R.string.for_example) + "" + "\n"
                + example +"\n"
                + link;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        // analytics
        Bundle bundle = new Bundle();
        // The event is logged before the intent starts, so it counts share attempts whether or not
        // the user finishes.
        bundle.putString("link", "share_word");
        analytics.logEvent( "share_app", bundle);
        activity.startActivity(sendIntent);
    }

    // Initializing flashcards
    private void setupContent() {
        // The title feature must be requested before setContentView on the next line.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_word_flashcard);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Loading progress
        ProgressBar progressBar = dialog.findViewById(R.id.word_repeat_progress);
        TextView wordRepeatCalc = dialog.findViewById(R.id.word_repeat_calc);
        setupProgress(progressBar, word);

        // For example, priority 5 gives level 2, which is shown as "2" and animated from 0 to 200
        // over 1000 ms, slowing towards the end.
        int repeatLevel = mapRepeatsToLevel(word.getPriority());
        wordRepeatCalc.setText(repeatLevel+"");
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", 0, repeatLevel*100); // animate towards the level value
        animation.setDuration(1000); //in milliseconds
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();

        LinearLayout flashcardWord = dialog.findViewById(R.id.word_layout);
        FlashcardBuilder flashcardBuilder = new FlashcardBuilder(activity, flashcardWord, word, textToSpeech);
        flashcardBuilder.show();

        boolean showInSinglePhraseForm = false;
        // Only the second meaning decides the numbering, so the meanings list needs at least two
        // entries; when that entry is empty or a single space, no "1. " prefixes are used.
        if (word.getMeanings().get(1).equals("") || word.getMeanings().get(1).equals(" ")) {
            showInSinglePhraseForm = true;
        }

        // Start making flashcard here

        // Initializing flashcard body
        LinearLayout flashcardBody = dialog.findViewById(R.id.dialog_word_flashcard_layout);
        // Adding all meanings of the word to the flashcard body
        for (int i = 0; i < word.getMeanings().size(); i++) {
            // Blank meanings are skipped but i still advances, so numbers and example lookups keep
            // their original positions; for example, meanings [a, b, "", d] show "1. A", "2. B"
            // and "4. D".
            if (!word.getMeanings().get(i).equals("") && !word.getMeanings().get(i).equals(" ")) {
                if (word.getMeanings().get(i) != null) {
                    // Creating view for a single meaning
                    LinearLayout meaningView = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.layout_word_meaning, null, false);
                    LinearLayout meaningContainer = meaningView.findViewById(R.id.meaning_layout);
                    // Creating meaning card
                    MeaningCard meaningCard = new MeaningCard(activity, meaningView, word, countView, i, R.color.textColorLIGHT);
                    meaningCard.setContainer(meaningContainer);
                    meaningCard.onLoadingChanged(AppData.instance.getLoadingPreference(activity));
                    meaningCard.populate();
                    // Registering with this outer Dialog sends context-menu requests on the
                    // meaning text to onCreateContextMenu below.
                    registerForContextMenu(meaningCard.getMeaningText());
                    meaningCard.onMeaningChanged(word.getWord());
                    // Upper-cases only the first character, so "to delay" becomes "To delay"; the
                    // meaning must not be empty, which the check above ensures.
                    String meaning = word.getMeanings().get(i).substring(0, 1).toUpperCase() + word.getMeanings().get(i).substring(1);
                    if (showInSinglePhraseForm) {
                        meaningCard.setPhrase(meaning);
                    } else {
                        meaningCard.setPhrase((i + 1) + ". " + meaning);
                    }
                    meaningCard.onWordChanged(word.getTranslation());
                    meaningCard.setupTranslationClick();
                    // Creating and setting up example cards
                    LinearLayout exampleLayout = meaningView.findViewById(R.id.example_layout);
                    // Examples are indexed by the same i as meanings, so every index with a
                    // non-blank meaning needs an examples entry.
                    ArrayList<String> examples = word.getExamples().get(i);

                    for (int j = 0; j < examples.size(); j++) {
                        LinearLayout exampleView = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.example_layout, null, false);
                        // The flag passed is true only for the last example of this meaning.
                        ExampleCard exampleCard = new ExampleCard(activity, exampleView, examples.get(j), (j == examples.size() - 1), word, textToSpeech);
                        registerForContextMenu(exampleCard.getExampleText());
                        exampleLayout.addView(exampleView);
                    }

                    // Setting share button on the meaning card
                    Button shareInSocial = meaningView.findViewById(R.id.social_share_button);
                    // Copied into a final local so each click listener captures its own meaning's
                    // index.
                    final int position = i;
                    shareInSocial.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String firstExample = word.getExamples().get(position).get(0);
                            String sharedExamples = firstExample;
                            // The first example is always shared and must exist; the second is
                            // added only when it exists and is longer than 2 characters.
                            if (word.getExamples().get(position).size() > 1 && word.getExamples().get(position).get(1).length() > 2) {
                                sharedExamples = firstExample + "\n" + word.getExamples().get(position).get(1);
                            }
                            shareWord(word.getWord(), word.getMeanings().get(position), sharedExamples);
                        }
                    });

                    // Adding flashcard to the main view when it's ready
                    flashcardBody.addView(meaningView);
                    // Showing loading of the content with some delay
                    meaningCard.setSoundEnabled(soundEnabled);
                    // All cards share this one pool and the two ids from loadSounds; the dismiss
                    // listener releases the pool.
                    meaningCard.setSoundPool(soundPool);
                    meaningCard.setLoadingSoundId(typingSoundId);
                    meaningCard.setCloudSoundId(chatSoundId);
                    meaningCard.showLoading();
                }
            }
        }

        // Closing flashcard button
        Button okButton = dialog.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling fires the dismiss listener below, which shuts down the speech engine
                // and releases the pool.
                dialog.cancel();
            }
        });
        // The speech engine and the sound pool are let go with the card, however it closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                textToSpeech.shutdown();
                soundPool.release();
            }
        });
        // Shown at the end of construction, so creating the object is enough to display the card.
        dialog.show();
    }
    // Flashcard init utilities
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Adds no menu items: it vibrates for 50 ms, copies the pressed view's text to the
        // clipboard and shows a toast. The cast to TextView holds because only meaning and example
        // texts are registered.
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);
        TextView textView = (TextView) v;
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setText(textView.getText());
        Toast.makeText(activity, activity.getResources().getString(R.string.copy_text), Toast.LENGTH_SHORT).show();
    }

    // <=================== FLASHCARD INIT ========== END =======================>
}

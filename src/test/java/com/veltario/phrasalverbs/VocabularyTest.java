/*
 * Drives the app's vocabulary screens end to end under Robolectric, against the word databases
 * shipped as assets. It covers the level cards on the main screen, a level's grouped word list in
 * VocsActivity, SearchActivity, and the word card with its share, copy, edit, speech and
 * pronunciation dialogs. setUp makes background loader tasks run on the calling thread and fixes a
 * starting state in AppData in which only the basic level is chosen. Each test first writes any
 * word progress straight into the progress database with setProgress and only then opens a screen,
 * because the screens read their counts when they load. After every tap the main looper is idled
 * so posted results land before views are read, and the small read helpers then check what the
 * screens wrote back to the databases.
 */
package com.veltario.phrasalverbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.dialogs.PronunciationCheckDialog;
import com.veltario.phrasalverbs.examples.AssetDatabaseHelper;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.RewardedBonuses;
import com.veltario.phrasalverbs.model2.Word;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The Vocabulary tab, a level's word list, Search and the word card with its dialogs, from the
 * main screen on the shipped words.
 */
@RunWith(RobolectricTestRunner.class)
public class VocabularyTest {

    /**
     * Set by openVocabularyTab and read afterwards by openBasicLevel and the tests, so anything
     * that uses it has to come after that call; until then it is null.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // the loaders' tasks run at once, their results on the next idle
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context app = RuntimeEnvironment.getApplication();
        // as SplashActivity does when the app starts
        FirebaseApp.initializeApp(app);
        // Loaded before the setters below, which all go through AppData.instance.
        AppData.load(app);
        AppData.instance.setIntroShown(app, true);
        // Only basic is chosen at the start, which the switch test checks with basic.isChecked()
        // before turning intermediate on and basic off.
        AppData.instance.setLanguageLevelChoice(app, "basic", true);
        AppData.instance.setLanguageLevelChoice(app, "intermediate", false);
        AppData.instance.setLanguageLevelChoice(app, "advanced", false);
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every message that falls due,
        // so results the loaders post, delayed ones included, are handled before views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The main screen on its Vocabulary tab; returns the level cards. */
    private RecyclerView openVocabularyTab() {
        // setup() takes the activity through create, start and resume; the idle after it lets the
        // first loads post their results before the tab is switched.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        // Index 2 is the Vocabulary page, the same page OopsDialog's button brings the pager to;
        // the second idle lets the level cards bind.
        main.selectTab(2);
        idle(100);
        // One card per level, in the order basic, intermediate, advanced.
        return main.findViewById(R.id.rv_select_voc);
    }

    private static String text(View parent, int id) {
        // Throws ClassCastException when the id names a view that is not a TextView, and
        // NullPointerException when no view under parent has that id.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** All texts under view, joined by spaces. */
    private static String texts(View view) {
        // Walks the tree depth first; buttons and edit fields are TextViews too, and a view that
        // is neither a TextView nor a ViewGroup adds nothing.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i))).append(' ');
            }
        }
        // Each child adds a trailing space and empty children add only spaces, so runs of spaces
        // are collapsed and the ends trimmed; children "take", "" and "off" give "take  off " and
        // then "take off".
        return all.toString().replaceAll("\\s+", " ").trim();
    }

    private static long readLong(Context context, String database, String sql, String... args) {
        // Each call opens its own helper on the named asset database at version 1, and closes the
        // cursor and then the helper before returning, so no connection stays open between steps.
        AssetDatabaseHelper helper = new AssetDatabaseHelper(context, database, 1);
        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args);
        // The first row is read without checking what moveToFirst returned, so the query must give
        // a row; count(*) always does, and the single-row lookups depend on the id existing.
        cursor.moveToFirst();
        long value = cursor.getLong(0);
        cursor.close();
        helper.close();
        return value;
    }

    /**
     * Returns meaning_0 as stored, not as shown; after an edit it holds the original and the
     * edited meaning joined by '~', as the word card test asserts.
     */
    private static String meaning(Context context, String word) {
        AssetDatabaseHelper helper = new AssetDatabaseHelper(context, "phrasal_verbs_words.db", 1);
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT meaning_0 FROM table_words WHERE word = ?", new String[]{word});
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        helper.close();
        return value;
    }

    /**
     * Writes one column of one progress row, picked by _id, straight to the file the screens read,
     * so it must run before the screen opens for the change to show in its counts. The id is
     * passed as a string because update takes its where arguments as strings.
     */
    private static void setProgress(Context context, int wordId, String column, int value) {
        AssetDatabaseHelper helper = new AssetDatabaseHelper(context, "phrasal_verbs_words_progress.db", 1);
        SQLiteDatabase database = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(column, value);
        database.update("table_words_progress", values, "_id = ?", new String[]{"" + wordId});
        helper.close();
    }

    /**
     * Both words given progress lie in basic, so basic expects one learned and one mastered word
     * and the other levels none; the learned count staying at 1 shows that a mastered word is not
     * also counted as learned.
     */
    @Test
    public void vocabularyTabShowsEachLevelWithItsCountsAndOpensItsWordList() {
        Context app = RuntimeEnvironment.getApplication();
        setProgress(app, 2, "repeat_calc", 12);  // get up: mastered
        setProgress(app, 3, "repeat_calc", 3);   // give up: learned
        RecyclerView levels = openVocabularyTab();

        // getChildAt indexes laid-out children, which matches adapter positions here only because
        // all three cards fit on screen at once.
        assertEquals(3, levels.getAdapter().getItemCount());
        String[] names = {main.getString(R.string.basic), main.getString(R.string.intermediate), main.getString(R.string.advanced)};
        String[] levelKeys = {"basic", "intermediate", "advanced"};
        for (int i = 0; i < 3; i++) {
            View card = levels.getChildAt(i);
            assertEquals(names[i], text(card, R.id.group_letter));
            // The total is compared with a live count of each level's rows, so it follows whatever
            // word database is shipped.
            assertEquals("" + readLong(main, "phrasal_verbs_words.db",
                    "SELECT count(*) FROM table_words WHERE level = ?", levelKeys[i]), text(card, R.id.words_total));
            assertEquals(i == 0 ? "1" : "0", text(card, R.id.words_learned));
            assertEquals(i == 0 ? "1" : "0", text(card, R.id.words_mastered));
        }

        // The arrow on a level card opens that level's word list as a new activity rather than
        // expanding the card in place.
        levels.getChildAt(1).findViewById(R.id.drop_down_button).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(VocsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(names[1], open.getStringExtra("vocabularyName"));
        // This total is fixed to the intermediate list in the shipped database, so it must change
        // whenever that list does.
        assertEquals(15, open.getIntExtra("totalWords", 0));
    }

    @Test
    public void levelSwitchChoosesWhereNewWordsComeFromAndALockedLevelOpensTheUnlockDialog() {
        Context app = RuntimeEnvironment.getApplication();
        // intermediate is bought; advanced was unlocked by a video yesterday, which has run out
        AppData.instance.setPurchase(app, "intermediate", "test-order");
        RewardedBonuses.setUnlockTime(app, "advanced", System.currentTimeMillis() - 24 * 60 * 60 * 1000);
        RecyclerView levels = openVocabularyTab();
        Switch basic = levels.getChildAt(0).findViewById(R.id.switch_group);
        Switch intermediate = levels.getChildAt(1).findViewById(R.id.switch_group);
        Switch advanced = levels.getChildAt(2).findViewById(R.id.switch_group);
        assertTrue(basic.isChecked());

        // Intermediate is switched on before basic is switched off, so the sequence never leaves
        // zero levels chosen.
        intermediate.performClick();
        basic.performClick();
        // The idle lets the queue of new words be rebuilt from the levels now chosen.
        idle(100);

        assertTrue(AppData.instance.isLanguageLevelChosen(main, "intermediate"));
        assertFalse(AppData.instance.isLanguageLevelChosen(main, "basic"));
        // AppData.load reads the saved state back, so this checks the queue that was stored and
        // not only the one held in memory.
        ArrayList<Word> queue = AppData.load(main).getLearnedVerbs();
        assertFalse(queue.isEmpty());
        // Every queued word has to come from intermediate, which shows that basic's words left the
        // queue when basic was switched off.
        for (Word word : queue) {
            assertEquals("intermediate", word.getLevel());
        }

        // Tapping the locked level does not turn it on: the switch stays unchecked, the level is
        // not chosen, and the unlock dialog, known by its go-premium button, opens instead.
        advanced.performClick();
        assertFalse(advanced.isChecked());
        assertFalse(AppData.instance.isLanguageLevelChosen(main, "advanced"));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.button_go_premium));
    }

    /** Opens the basic level's word list by its card's arrow. */
    private VocsActivity openBasicLevel() {
        // The intent the card started is passed to buildActivity, so VocsActivity receives the
        // same extras a real tap gives it; the idle lets its word groups load.
        openVocabularyTab().getChildAt(0).findViewById(R.id.drop_down_button).performClick();
        VocsActivity vocs = Robolectric.buildActivity(VocsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle(100);
        return vocs;
    }

    /** Letter and size of each shown group, e.g. "G 5". */
    private static String groups(VocsActivity vocs) {
        // Idles first so that a filter just chosen has been applied, then reads only the group
        // cards laid out on screen; an empty string means no group is shown.
        idle(100);
        RecyclerView list = vocs.findViewById(R.id.rv);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.append(text(list.getChildAt(i), R.id.group_letter)).append(' ')
                    .append(text(list.getChildAt(i), R.id.words_total)).append(';');
        }
        return shown.toString();
    }

    /**
     * Word 2 is mastered, word 6 learned and word 11 skipped, all among basic's ids 0 to 14, so
     * each filter below leaves exactly one group of one word: G for get up, L for look after, T
     * for take off.
     */
    @Test
    public void levelListFiltersItsWordsAndSelectsOrCancelsThemAll() {
        Context app = RuntimeEnvironment.getApplication();
        setProgress(app, 2, "repeat_calc", 12);  // get up: mastered
        setProgress(app, 6, "repeat_calc", 11);  // look after: learned
        setProgress(app, 11, "is_learning", 0);  // take off: skipped
        VocsActivity vocs = openBasicLevel();
        // The unfiltered group count, kept to check that cancel all, select all and show all bring
        // back the full list.
        int all = ((RecyclerView) vocs.findViewById(R.id.rv)).getAdapter().getItemCount();

        shadowOf(vocs).clickMenuItem(R.id.action_show_mastered);
        assertEquals("G 1;", groups(vocs));
        shadowOf(vocs).clickMenuItem(R.id.action_show_learned);
        assertEquals("L 1;", groups(vocs));
        shadowOf(vocs).clickMenuItem(R.id.action_show_skipped);
        assertEquals("T 1;", groups(vocs));

        // the word's checkbox puts it back to learning
        RecyclerView list = vocs.findViewById(R.id.rv);
        // The only group left is T; its arrow expands it in place, and the idle lets its word rows
        // be added.
        list.getChildAt(0).findViewById(R.id.drop_down_button).performClick();
        idle(300);
        LinearLayout words = list.getChildAt(0).findViewById(R.id.group_list);
        assertEquals(1, words.getChildCount());
        // Lowercased so that only the words are compared, not how the row capitalises them.
        assertEquals("take off", texts(words.getChildAt(0).findViewById(R.id.word_layout)).toLowerCase());
        // Ticking the skipped word writes is_learning 1 at once, which the read that follows
        // confirms.
        words.getChildAt(0).findViewById(R.id.word_checkbox).performClick();
        assertEquals(1, readLong(app, "phrasal_verbs_words_progress.db",
                "SELECT is_learning FROM table_words_progress WHERE _id = ?", "11"));

        // cancel all and select all write every word of the level (ids 0-14) and show them all
        String count = "SELECT count(*) FROM table_words_progress WHERE is_learning = ? AND _id < ?";
        shadowOf(vocs).clickMenuItem(R.id.action_cancel_all);
        // Cancel all changes progress only and leaves the list at full size.
        assertEquals(all, list.getAdapter().getItemCount());
        // All 15 basic words are 0 after cancel all, including take off, which was ticked back a
        // moment ago, and an overall count of exactly 15 shows that no word of another level was
        // touched.
        assertEquals(15, readLong(app, "phrasal_verbs_words_progress.db", count, "0", "15"));
        assertEquals(15, readLong(app, "phrasal_verbs_words_progress.db",
                "SELECT count(*) FROM table_words_progress WHERE is_learning = ?", "0"));
        shadowOf(vocs).clickMenuItem(R.id.action_select_all);
        // Select all sets the same 15 back to 1, so the skipped filter that follows finds nothing
        // and shows no group.
        assertEquals(15, readLong(app, "phrasal_verbs_words_progress.db", count, "1", "15"));
        shadowOf(vocs).clickMenuItem(R.id.action_show_skipped);
        assertEquals("", groups(vocs));
        shadowOf(vocs).clickMenuItem(R.id.action_show_all);
        // Show all removes the filter and brings back every group.
        assertEquals(all, list.getAdapter().getItemCount());
    }

    /**
     * The first group's card is expanded, then scrolled away until the same view is bound to a
     * later group. It must come back collapsed and, once opened again, show as many rows as its
     * new group's total rather than the old group's rows.
     */
    @Test
    public void aGroupCardScrolledOutAndReusedForAnotherGroupShowsThatGroupsWords() {
        RecyclerView list = openBasicLevel().findViewById(R.id.rv);
        // cards scrolled out go straight back to the pool, to come back for the groups below
        list.setItemViewCacheSize(0);
        // The view itself is held across the scroll, so the checks below see whatever the adapter
        // bound to it last.
        View card = list.getChildAt(0);
        card.findViewById(R.id.drop_down_button).performClick();
        idle(300);

        // Scrolls 100 pixels at a time until the held view is bound past position 0, and gives up
        // after ten steps so that a list which cannot scroll still ends the loop.
        for (int i = 0; i < 10 && list.getChildViewHolder(card).getAdapterPosition() < 1; i++) {
            list.scrollBy(0, 100);
        }
        assertTrue(list.getChildViewHolder(card).getAdapterPosition() > 0);
        LinearLayout words = card.findViewById(R.id.group_list);
        // No rows may remain from the group the view showed before.
        assertEquals(0, words.getChildCount());
        card.findViewById(R.id.drop_down_button).performClick();
        idle(300);
        assertEquals(text(card, R.id.words_total), "" + words.getChildCount());
    }

    /** Search as the main screen's drawer opens it, after searching for text. */
    private SearchActivity search(Intent intent, String text) {
        // Types the text and taps the search button as a user would; the idle lets the query's
        // result reach the list.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ((EditText) search.findViewById(R.id.edit_text)).setText(text);
        search.findViewById(R.id.button_search).performClick();
        idle(100);
        return search;
    }

    @Test
    public void searchListsEveryWordContainingTheTextAndOpensItsCard() {
        openVocabularyTab();
        // The drawer entry starts SearchActivity, and the captured intent is then used to build
        // it.
        main.findViewById(R.id.drawer_search).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());

        // The text is typed in capitals while the count below uses lowercase with LIKE, which
        // SQLite compares without case for ASCII letters, so the search must also ignore case to
        // list as many words.
        SearchActivity search = search(intent, "UP");
        RecyclerView results = search.findViewById(R.id.rv);
        assertEquals(readLong(search, "phrasal_verbs_words.db",
                "SELECT count(*) FROM table_words WHERE word LIKE ?", "%up%"), results.getAdapter().getItemCount());
        // Only rows laid out on screen are checked, and each must contain the text whatever its
        // case.
        for (int i = 0; i < results.getChildCount(); i++) {
            assertTrue(texts(results.getChildAt(i).findViewById(R.id.word_layout)).toLowerCase().contains("up"));
        }

        // Tapping a result opens the word card, known by its meanings layout.
        results.getChildAt(0).findViewById(R.id.cv).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_word_flashcard_layout));
    }

    /** The word card of "get up" as a search result opens it; returns the result's meaning view. */
    private TextView openGetUpCard() {
        // Assumes "get up" comes first among the results; the returned row's meaning is checked
        // later to follow the edits made on the card.
        SearchActivity search = search(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class), "get up");
        View result = ((RecyclerView) search.findViewById(R.id.rv)).getChildAt(0);
        result.findViewById(R.id.cv).performClick();
        return result.findViewById(R.id.meaning);
    }

    @Test
    public void wordCardShowsMeaningsAndSharesCopiesEditsAndRestoresAMeaning() {
        TextView row = openGetUpCard();
        Dialog card = ShadowDialog.getLatestDialog();
        // Taken right after the card opens, before any other speech engine is created, so the
        // shutdown checked at the end is the card's own engine.
        TextToSpeech cardSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        Context context = card.getContext();
        LinearLayout meanings = card.findViewById(R.id.dialog_word_flashcard_layout);
        // get up has two meanings in the shipped data, and each is shown as its own block.
        assertEquals(2, meanings.getChildCount());
        View first = meanings.getChildAt(0);
        // The card numbers the meaning and capitalises its first letter; meaning_0 stores it as
        // "to rise from bed after sleeping".
        assertEquals("1. To rise from bed after sleeping", text(first, R.id.meaning_text));
        LinearLayout examples = first.findViewById(R.id.example_layout);
        assertEquals(2, examples.getChildCount());
        // No progress was written for get up here, so its repeat count shows 0.
        assertEquals("0", ((TextView) card.findViewById(R.id.word_repeat_calc)).getText().toString());

        first.findViewById(R.id.social_share_button).performClick();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String sent = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text puts the word on its first line, then the meaning in lowercase, then the
        // examples one per line with the phrasal verb in capitals.
        assertTrue(sent, sent.startsWith("get up\n"));
        assertTrue(sent, sent.contains("to rise from bed after sleeping\n"));
        assertTrue(sent, sent.contains("I GET UP at seven every morning.\nShe GOT UP early"));

        TextView example = examples.getChildAt(0).findViewById(R.id.example);
        // A long press copies the example's text to the clipboard unchanged.
        example.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(example.getText().toString(), clipboard.getText().toString());

        first.findViewById(R.id.edit_button).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        // The restore button is hidden before any edit has been made.
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.back_up_button).getVisibility());
        ((EditText) edit.findViewById(R.id.new_meaning)).setText("to leave your bed");
        edit.findViewById(R.id.save_button).performClick();
        // Saving keeps the original and appends the new meaning after '~'; the search row and the
        // card then show only the edited text, the card without its "1. " number.
        assertEquals("to rise from bed after sleeping~to leave your bed", meaning(context, "get up"));
        assertEquals("to leave your bed", row.getText().toString());
        assertEquals("to leave your bed", text(first, R.id.meaning_text));

        first.findViewById(R.id.edit_button).performClick();
        edit = ShadowDialog.getLatestDialog();
        // The edit dialog opens with the edited meaning as the current one.
        assertEquals("to leave your bed", ((TextView) edit.findViewById(R.id.current_translation)).getText().toString());
        // Restoring drops the edit: meaning_0 holds only the original again, and the search row
        // shows it.
        edit.findViewById(R.id.back_up_button).performClick();
        assertEquals("to rise from bed after sleeping", meaning(context, "get up"));
        assertEquals("to rise from bed after sleeping", row.getText().toString());

        // closing the card shuts its speech engine down
        card.findViewById(R.id.ok_button).performClick();
        // The dismissal's work is posted, so the looper is idled before the shutdown is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(cardSpeech).isShutdown());
    }

    /** Holds the microphone and lets the recognizer hear the given text. */
    private static void say(Dialog check, String heard) {
        // Presses and releases the mic button as a user would, then hands the latest recognizer a
        // single candidate; record audio must already be granted.
        check.findViewById(R.id.mic_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        check.findViewById(R.id.mic_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(heard)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    private static String heard(Dialog check) {
        // When the answer passes, this field shows the example itself; otherwise it shows what was
        // heard.
        return text(check.findViewById(R.id.edit_text_layout), R.id.pronounced_text);
    }

    @Test
    public void pronunciationCheckOpensWithItsUnlockAndComparesBySimilarity() {
        // Granted up front so the check dialog can use the microphone once it is unlocked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        openGetUpCard();
        Dialog card = ShadowDialog.getLatestDialog();
        // The pronunciation button of the first example under the first meaning.
        View mic = ((LinearLayout) ((LinearLayout) card.findViewById(R.id.dialog_word_flashcard_layout)).getChildAt(0)
                .findViewById(R.id.example_layout)).getChildAt(0).findViewById(R.id.pronunciation_button);

        // locked: the unlock dialog opens instead
        mic.performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.button_go_premium));
        // a rewarded unlock opens it for an hour
        RewardedBonuses.setUnlockTime(card.getContext(), "pronunciation", System.currentTimeMillis() - 61 * 60 * 1000);
        mic.performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.button_go_premium));
        // An unlock stamped now falls within the hour, so the check dialog opens on the example.
        RewardedBonuses.setUnlockTime(card.getContext(), "pronunciation", System.currentTimeMillis());
        mic.performClick();
        Dialog check = ShadowDialog.getLatestDialog();
        String example = "I GET UP at seven every morning.";
        assertEquals(example, ((TextView) check.findViewById(R.id.example)).getText().toString());

        // case and punctuation do not count, a slip in one letter passes
        say(check, "i get up at seven every morning");
        // An answer that passes is replaced by the example itself.
        assertEquals(example, heard(check));
        say(check, "I get up at seven every mornin");
        assertEquals(example, heard(check));
        // each third must be close: a wrong middle fails, and so does a much shorter answer
        say(check, "I get up at eleven each morning");
        assertEquals("I get up at eleven each morning", heard(check));
        say(check, "I get up");
        assertEquals("I get up", heard(check));

        // an example holding a bracket is matched as text, not as a pattern
        new PronunciationCheckDialog(card.getContext(), "I GET UP (early", null).show();
        assertEquals("I GET UP (early", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.example)).getText().toString());

        // a short example heard as one letter fails, and a cancel lets the recognizer go
        new PronunciationCheckDialog(card.getContext(), "GO ON", null).show();
        Dialog shortCheck = ShadowDialog.getLatestDialog();
        // "g" against "GO ON" is far too short to pass, so the heard text stays.
        say(shortCheck, "g");
        assertEquals("g", heard(shortCheck));
        shortCheck.findViewById(R.id.cancel_button).performClick();
        // Cancel's teardown is posted, so the looper is idled before the recognizer is checked as
        // destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
    }
}

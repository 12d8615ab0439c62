/*
 * Runs the lesson activities on the shipped word and progress databases, drives them by clicks and
 * looper idling, and checks what they wrote. Plans live in the static AppData and ProgressData,
 * which setUp empties and saves before every test. Each test fills its queues, saves, then asks
 * LessonRouter for the start intent or builds the activity directly. Results are read from
 * table_words_progress (repeat_calc and review dates), from a reloaded AppData, and from each
 * activity's next started intent. The helpers find right or wrong answers from the activity's own
 * fields, so the tests follow whatever words the databases hold.
 */
package com.veltario.phrasalverbs.lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.MainActivity;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.ProgressData;
import com.veltario.phrasalverbs.model2.Word;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.elconfidencial.bubbleshowcase.BubbleShowCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

/**
 * The lesson screens run on the shipped word databases, as the Learn tab's router and the
 * screens before them start them.
 */
@RunWith(RobolectricTestRunner.class)
public class LessonsTest {

    /**
     * Durations in milliseconds for review delays; DAY is 86,400,000.
     */
    private static final long MINUTE = 60_000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the launcher starts Firebase before any lesson opens
        FirebaseApp.initializeApp(app);
        // AppData and ProgressData are static and outlive a test: start each from an empty plan.
        AppData.instance.setLearnedVerbs(new ArrayList<>());
        AppData.instance.setReviewVerbs(new ArrayList<>());
        AppData.instance.setTestVerbs(new ArrayList<>());
        AppData.instance.setPracticeVerbs(new ArrayList<>());
        AppData.instance.setBookmarks(new HashSet<>());
        // Lesson and unit indexes are pinned to 5 and 2 so every test begins from the same values.
        AppData.instance.setLessonIndex(5);
        AppData.instance.setUnitIndex(2);
        // Seven days of right-answer counts, all zero; fill writes today's count at index 0.
        ProgressData.instance.setDailyLearned(new int[7]);
        // Both stores are saved so that screens and routers reading the stored plan see the
        // emptied state, not what an earlier test left.
        AppData.save(app);
        ProgressData.save(app);
    }

    // ---- jobs

    @Test
    public void lesson0LearnsOrSkipsEachNewWordThenOpensLesson1() {
        // Three words from position 0, all at step 0.
        ArrayList<Word> fresh = words(0, 3, 0);
        AppData.instance.setLearnedVerbs(fresh);
        AppData.save(app);
        // With only learned verbs queued, the router starts Lesson0.
        Intent start = new LessonRouter(app).nextLessonIntent();
        assertEquals(Lesson0Activity.class.getName(), start.getComponent().getClassName());

        Lesson0Activity lesson = Robolectric.buildActivity(Lesson0Activity.class, start).setup().get();
        // Each idle advances the main looper's clock by 3 seconds, so delayed posts from the
        // screen run before the next check.
        idle(3000);
        // The counter shows the current card out of the three queued words.
        assertEquals("1/3", text(lesson, R.id.number_of_lesson));
        assertEquals("Level: Basic", text(lesson, R.id.language_level));
        lesson.findViewById(R.id.learn_button).performClick();
        idle(3000);
        lesson.findViewById(R.id.skip_button).performClick();
        idle(3000);

        Word learned = fresh.get(0), skipped = fresh.get(1);
        // Learn moves the word to step 1, due in a minute, the same as scheduleReview from step 0;
        // its first review date equals that due date.
        assertStep(learned, 1, MINUTE);
        assertEquals(progress(learned, "next_repeat_date"), progress(learned, "first_repeat_date"));
        // Skip leaves the word out of learning, with its step still 0.
        assertEquals(0, progress(skipped, "is_learning"));
        assertEquals(0, progress(skipped, "repeat_calc"));
        // Reloads the saved plan so the checks see what the lesson wrote, not the in-memory lists
        // set above.
        AppData.load(app);
        // Only the learned word joins the review queue and the bookmarks.
        assertEquals(Arrays.asList(learned.getWord()), names(AppData.instance.getReviewVerbs()));
        assertTrue(names(AppData.instance.getBookmarks()).contains(learned.getWord()));
        assertFalse(names(AppData.instance.getBookmarks()).contains(skipped.getWord()));

        Intent next = shadowOf(lesson).getNextStartedActivity();
        assertEquals(Lesson1Activity.class.getName(), next.getComponent().getClassName());
        // Lesson1 is started as part 2 of the run.
        assertEquals(2, next.getIntExtra("lessonsPart", 0));
    }

    @Test
    public void lessonCardsShowMeaningsAndExamplesThatSpeakCopyAndShare() {
        AppData.instance.setLearnedVerbs(words(0, 3, 0));
        AppData.save(app);
        Lesson0Activity lesson = Robolectric.buildActivity(Lesson0Activity.class,
                new LessonRouter(app).nextLessonIntent()).setup().get();
        idle(3000);
        // currentWord is the word the first card shows.
        Word word = lesson.currentWord;

        // while guides are on, the guide bubbles come over the screen
        ViewGroup content = lesson.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof BubbleShowCase);

        // the flashcard: one row per variant, its play button speaks the phrase
        LinearLayout flashcard = lesson.findViewById(R.id.word_layout);
        // Variants are separated by '/', so a word with two variants gives two rows.
        assertEquals(word.getWord().split("/").length, flashcard.getChildCount());
        flashcard.getChildAt(0).findViewById(R.id.play_sound_button).performClick();
        // Both sides are trimmed, so spacing around the phrase does not matter.
        assertEquals(word.getWord().split("/")[0].trim(), shadowOf(lesson.tts).getLastSpokenText().trim());

        // one revealed card per meaning, numbered when there are several, with its examples
        LinearLayout chat = lesson.findViewById(R.id.lesson_chat_layout);
        ViewGroup card = (ViewGroup) chat.getChildAt(0);
        assertEquals(View.VISIBLE, card.findViewById(R.id.cloud).getVisibility());
        TextView meaning = card.findViewById(R.id.meaning_text);
        String first = word.getMeanings().get(0);
        // The check skips the meaning's first character and accepts any prefix, so a number in
        // front or a change to the first letter still passes.
        assertTrue(meaning.getText().toString().endsWith(first.substring(1)));
        LinearLayout examples = card.findViewById(R.id.example_layout);
        // The card has one example row per example of the first meaning.
        assertEquals(word.getExamples().get(0).size(), examples.getChildCount());
        TextView example = examples.getChildAt(0).findViewById(R.id.example);
        // The example is shown inside double quotes.
        assertEquals("\"" + word.getExamples().get(0).get(0) + "\"", example.getText().toString());
        examples.getChildAt(0).findViewById(R.id.play_sound_button).performClick();
        // The spoken example is compared ignoring case.
        assertEquals(word.getExamples().get(0).get(0).toLowerCase(),
                shadowOf(lesson.tts).getLastSpokenText().trim().toLowerCase());

        // a long press copies the example
        example.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the shown text, quotes included.
        assertEquals(example.getText().toString(), clipboard.getText().toString());

        // share sends the word, the meaning and the example as text
        card.findViewById(R.id.social_share_button).performClick();
        Intent share = shadowOf(lesson).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String sent = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text starts with the word on its own line and contains the first meaning and
        // its first example.
        assertTrue(sent.startsWith(word.getWord() + "\n"));
        assertTrue(sent.contains(first) && sent.contains(word.getExamples().get(0).get(0)));
    }

    @Test
    public void lesson1RunsThreePassesSchedulesOnTheLastAndOpensLesson2() {
        // Two review words at step 0.
        ArrayList<Word> review = words(0, 2, 0);
        AppData.instance.setReviewVerbs(review);
        AppData.save(app);
        // The run starts as part 2 of 3; each pass then runs from the intent the previous lesson
        // started.
        Intent intent = new Intent(app, Lesson1Activity.class)
                .putExtra("totalLessonsParts", 3).putExtra("lessonsPart", 2);
        for (int pass = 0; pass < 3; pass++) {
            Lesson1Activity lesson = Robolectric.buildActivity(Lesson1Activity.class, intent).setup().get();
            idle(3000);
            // answerSide follows the pass: 0, then 1, then 2.
            assertEquals(pass, lesson.answerSide);
            for (int card = 0; card < review.size(); card++) {
                pickLesson1(lesson, true);
                lesson.findViewById(R.id.check_button).performClick();
                // 1.5 seconds lets the check's result show before Continue is tested.
                idle(1500);
                assertTrue(lesson.findViewById(R.id.continue_button).isEnabled());
                lesson.findViewById(R.id.continue_button).performClick();
                idle(3000);
            }
            for (Word w : review) {
                // Only the third pass writes the schedule: repeat_calc stays 0 after passes 0 and
                // 1 and becomes 1 after pass 2.
                assertEquals(pass == 2 ? 1 : 0, progress(w, "repeat_calc"));
            }
            intent = shadowOf(lesson).getNextStartedActivity();
        }
        assertEquals(Lesson2Activity.class.getName(), intent.getComponent().getClassName());
        // Lesson2 follows as part 3.
        assertEquals(3, intent.getIntExtra("lessonsPart", 0));
    }

    @Test
    public void lesson2BuildsEachSentenceSchedulesTheWordAndEndsInMain() {
        ArrayList<Word> review = words(0, 2, 0);
        AppData.instance.setReviewVerbs(review);
        AppData.save(app);
        Lesson2Activity lesson = Robolectric.buildActivity(Lesson2Activity.class,
                new Intent(app, Lesson2Activity.class).putExtra("lessonsPart", 3)).setup().get();
        idle(3000);
        for (int card = 0; card < review.size(); card++) {
            // The returned words are joined with spaces to match what the play button speaks.
            String sentence = String.join(" ", fillLesson2(lesson, false));
            lesson.findViewById(R.id.check_button).performClick();
            View done = lesson.findViewById(R.id.done_sign);
            assertEquals(View.VISIBLE, done.getVisibility());
            assertTrue(lesson.findViewById(R.id.continue_button).isEnabled());
            // the sentence's play button sits beside the done sign
            ((ViewGroup) done.getParent()).getChildAt(0).performClick();
            assertEquals(sentence.toLowerCase(), shadowOf(lesson.tts).getLastSpokenText().trim().toLowerCase());
            lesson.findViewById(R.id.continue_button).performClick();
            idle(3000);
        }
        for (Word w : review) {
            // Finishing Lesson2 moves each word to step 1, due in a minute.
            assertStep(w, 1, MINUTE);
        }
        AppData.load(app);
        // Every reviewed word ends up bookmarked.
        assertTrue(names(AppData.instance.getBookmarks()).containsAll(names(review)));
        Intent main = shadowOf(lesson).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The extra tells the main screen that a lesson was completed.
        assertTrue(main.getBooleanExtra("isLessonOrTestCompleted", false));
    }

    @Test
    public void lesson4ReviewsTheDueTestVerbsInTwoPassesThenLeavesThem() {
        // Four test verbs at step 2.
        ArrayList<Word> tests = words(0, 4, 2);
        AppData.instance.setTestVerbs(tests);
        AppData.save(app);
        Intent intent = new LessonRouter(app).nextLessonIntent();
        // With only test verbs queued, the router starts Lesson4.
        assertEquals(Lesson4Activity.class.getName(), intent.getComponent().getClassName());
        for (int pass = 1; pass <= 2; pass++) {
            Lesson4Activity lesson = Robolectric.buildActivity(Lesson4Activity.class, intent).setup().get();
            idle(3000);
            // answerSide equals the pass: 1, then 2.
            assertEquals(pass, lesson.answerSide);
            for (int card = 0; card < tests.size(); card++) {
                pickLesson1(lesson, true);
                lesson.findViewById(R.id.check_button).performClick();
                idle(1500);
                lesson.findViewById(R.id.continue_button).performClick();
                idle(3000);
            }
            intent = shadowOf(lesson).getNextStartedActivity();
        }
        for (Word w : tests) {
            // After both passes each word moves from step 2 to step 3, due in an hour, the delay
            // for stored step 2 in the interval table below.
            assertStep(w, 3, HOUR);
        }
        // learned verbs are used up, so the retry route goes back to the main screen
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        AppData.load(app);
        // The test queue is emptied once reviewed.
        assertTrue(AppData.instance.getTestVerbs().isEmpty());
    }

    @Test
    public void lesson5PractisesTheDueVerbsInSentencesThenFinishes() {
        // Two words from position 2, each at step 4.
        ArrayList<Word> practice = words(2, 2, 4);
        AppData.instance.setPracticeVerbs(practice);
        AppData.save(app);
        Intent intent = new LessonRouter(app).nextLessonIntent();
        assertEquals(Lesson5Activity.class.getName(), intent.getComponent().getClassName());
        Lesson5Activity lesson = Robolectric.buildActivity(Lesson5Activity.class, intent).setup().get();
        idle(3000);
        for (int card = 0; card < practice.size(); card++) {
            fillLesson2(lesson, false);
            lesson.findViewById(R.id.check_button).performClick();
            assertTrue(lesson.findViewById(R.id.continue_button).isEnabled());
            lesson.findViewById(R.id.continue_button).performClick();
            idle(3000);
        }
        for (Word w : practice) {
            // Each word moves from step 4 to 5, due in a day, the delay for stored step 4.
            assertStep(w, 5, DAY);
        }
        AppData.load(app);
        // The practice queue is emptied once practised.
        assertTrue(AppData.instance.getPracticeVerbs().isEmpty());
        Intent end = shadowOf(lesson).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), end.getComponent().getClassName());
        assertTrue(end.getBooleanExtra("isLessonOrTestCompleted", false));
    }

    // ---- rules

    @Test
    public void scheduleReviewStepsThroughItsIntervals() {
        // Created but not set up: scheduleReview is called directly, without the screen's
        // lifecycle.
        Lesson0Activity lesson = Robolectric.buildActivity(Lesson0Activity.class).get();
        Word word = words(5, 1, 0).get(0);
        // Index s is the wait scheduled when a word moves from step s to s + 1; past the table's
        // end the wait is one calendar month.
        long[] delays = {MINUTE, MINUTE, HOUR, 8 * HOUR, DAY, 2 * DAY, 3 * DAY, 5 * DAY, 7 * DAY, 14 * DAY, 21 * DAY};
        long first = 0;
        // Steps 0 through 11; stored 11 is past the table's last index 10, so it takes the month
        // branch.
        for (int stored = 0; stored <= 11; stored++) {
            word.setRepeatCalc(app, word.getId(), stored);
            // Reading now before the call keeps the expected due time within assertStep's
            // one-minute tolerance.
            long before = System.currentTimeMillis();
            lesson.scheduleReview(word);
            Calendar month = Calendar.getInstance();
            month.setTimeInMillis(before);
            month.add(Calendar.MONTH, 1);
            // For example, stored 3 expects 8 hours, while stored 11 expects the length of the
            // month ahead of now.
            long delay = stored < delays.length ? delays[stored] : month.getTimeInMillis() - before;
            assertStep(word, stored + 1, delay);
            // the first review's date is written once; the mastered date at the step to 10
            first = stored == 0 ? progress(word, "first_repeat_date") : first;
            assertTrue(first > 0);
            assertEquals(first, progress(word, "first_repeat_date"));
            // Also checks that mastered_date stays set at step 11.
            assertEquals(stored >= 9, progress(word, "mastered_date") > 0);
        }
    }

    @Test
    public void lessonRouterChoosesTheLessonByQueueSizesAndTodaysAnswers() {
        // The retry and finish checks fill the queues with copies of this one word, since only the
        // sizes matter to them.
        Word any = words(0, 1, 0).get(0);
        // low = 2*5-1 = 9 right answers today, medium = high = 20
        route(4, 2, 0, 9, Lesson4Activity.class, 2, 2);
        route(4, 0, 2, 0, Lesson4Activity.class, 1, 1);
        // Practice verbs are chosen ahead of learned verbs here, and again with 21 practice verbs
        // below.
        route(0, 2, 2, 0, Lesson5Activity.class, 1, -1);
        route(0, 0, 10, 0, Lesson0Activity.class, 3, -1);
        // Four test verbs with ten learned verbs give four parts and side 0, where the row with
        // two learned verbs gives one part and side 1.
        route(4, 0, 10, 0, Lesson4Activity.class, 4, 0);
        route(0, 21, 10, 0, Lesson5Activity.class, 1, -1);
        // With nine right answers today and only learned verbs queued, the router offers no lesson
        // and returns null, unlike the row with none.
        route(0, 0, 10, 9, null, 0, 0);

        // One router serves the next four checks, so it reads the plan at each call rather than
        // when it is built.
        fill(0, 2, 10, 0, any);
        LessonRouter router = new LessonRouter(app);
        // With two practice and ten learned verbs, retry goes to Lesson5 and finish goes to
        // Lesson0.
        assertEquals(Lesson5Activity.class.getName(), router.retryLessonIntent().getComponent().getClassName());
        assertEquals(Lesson0Activity.class.getName(), router.finishLessonIntent().getComponent().getClassName());
        fill(0, 0, 2, 0, any);
        // With only two learned verbs, retry returns to MainActivity.
        assertEquals(MainActivity.class.getName(), router.retryLessonIntent().getComponent().getClassName());
        fill(0, 21, 10, 0, any);
        assertEquals(MainActivity.class.getName(), router.finishLessonIntent().getComponent().getClassName());
        fill(0, 0, 10, 9, any);
        assertEquals(MainActivity.class.getName(), router.retryLessonIntent().getComponent().getClassName());
    }

    @Test
    public void lesson1AcceptsOnlyTheRightHalvesAndGivesUpAfterSixteenMisses() {
        AppData.instance.setReviewVerbs(words(0, 2, 0));
        AppData.save(app);
        Lesson1Activity lesson = Robolectric.buildActivity(Lesson1Activity.class,
                new Intent(app, Lesson1Activity.class).putExtra("answerSide", 2)).setup().get();
        idle(3000);
        Button check = lesson.findViewById(R.id.check_button), next = lesson.findViewById(R.id.continue_button);
        // Check stays off until something is picked.
        assertFalse(check.isEnabled());

        Button wrong = pickLesson1(lesson, false);
        assertTrue(check.isEnabled());
        check.performClick();
        idle(1500);
        // The wrong pick turns dark red, and the answer buttons stay so the learner can try again.
        assertEquals(app.getColor(R.color.redDARK_DARK), wrong.getCurrentTextColor());
        assertFalse(next.isEnabled());
        assertEquals(View.VISIBLE, lesson.findViewById(R.id.answer_buttons_area).getVisibility());

        // A right pick after a miss is accepted on the same card.
        Button right = pickLesson1(lesson, true);
        check.performClick();
        idle(1500);
        assertEquals(app.getColor(R.color.logo_black), right.getCurrentTextColor());
        assertTrue(next.isEnabled());
        assertEquals(View.GONE, lesson.findViewById(R.id.answer_buttons_area).getVisibility());
        assertEquals(View.VISIBLE, lesson.findViewById(R.id.word_layout).getVisibility());
        next.performClick();
        idle(3000);

        // Continue stays off through 15 misses; the 16th miss enables it so the learner can move
        // on.
        for (int miss = 1; miss <= 16; miss++) {
            pickLesson1(lesson, false);
            check.performClick();
            assertEquals(miss > 15, next.isEnabled());
        }
    }

    @Test
    public void lesson2ChecksTheSentenceWordByWordWithTipsAndUndo() {
        AppData.instance.setReviewVerbs(words(0, 2, 0));
        AppData.save(app);
        // Built without extras, so the activity uses its own defaults.
        Lesson2Activity lesson = Robolectric.buildActivity(Lesson2Activity.class).setup().get();
        idle(3000);
        ViewGroup answer = lesson.findViewById(R.id.user_answer_flow_layout);
        ViewGroup free = lesson.findViewById(R.id.tips_area_free);
        ViewGroup chips = lesson.findViewById(R.id.answer_buttons_flow_layout);

        // a free lamp marks the next right chip green and is used up; a locked paid lamp does nothing
        ViewGroup paid = lesson.findViewById(R.id.tips_area_paid);
        int lamps = free.getChildCount(), paidLamps = paid.getChildCount();
        free.performClick();
        assertEquals(lamps - 1, free.getChildCount());
        paid.performClick();
        assertEquals(paidLamps, paid.getChildCount());

        // the words in the wrong order: the misplaced ones turn red and Continue stays off
        assertNotNull(fillLesson2(lesson, true));
        lesson.findViewById(R.id.check_button).performClick();
        assertFalse(lesson.findViewById(R.id.continue_button).isEnabled());
        int red = 0;
        for (int i = 0; i < answer.getChildCount(); i++) {
            if (answer.getChildAt(i) instanceof TextView
                    && ((TextView) answer.getChildAt(i)).getCurrentTextColor() == app.getColor(R.color.redMAIN)) {
                red++;
            }
        }
        // Swapping the first two blanks misplaces exactly two words.
        assertEquals(2, red);

        // undo takes the last word back to the chips, one at a time
        int hidden = countHidden(chips);
        undo(answer);
        assertEquals(hidden - 1, countHidden(chips));
        // Check turns off once a blank is empty again.
        assertFalse(lesson.findViewById(R.id.check_button).isEnabled());
    }

    // ---- helpers

    private void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs every task due by then.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** count words of the shipped database from position first, with their review step set to step. */
    private ArrayList<Word> words(int first, int count, int step) {
        ArrayList<Word> list = new ArrayList<>();
        // Position i is passed to loadFromDatabases as an index into table_words, read together
        // with its row in the progress table.
        for (int i = first; i < first + count; i++) {
            Word w = Word.loadFromDatabases(app, "phrasal_verbs_words.db", 1, "table_words",
                    "phrasal_verbs_words_progress.db", 1, "table_words_progress", i);
            // Writes the step into the word's progress row, so the database starts each test at
            // the step asked for.
            w.setRepeatCalc(app, w.getId(), step);
            list.add(w);
        }
        return list;
    }

    /** one column of the word's row in phrasal_verbs_words_progress.db */
    private long progress(Word word, String column) {
        // Opens the progress database read-only on every call and closes it in finally, so each
        // read sees rows the activity has just written.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("phrasal_verbs_words_progress.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT " + column + " FROM table_words_progress WHERE _id = ?",
                new String[]{String.valueOf(word.getId())})) {
            // Fails the test if the word has no progress row.
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        } finally {
            db.close();
        }
    }

    private static ArrayList<String> names(Collection<Word> words) {
        ArrayList<String> list = new ArrayList<>();
        for (Word w : words) {
            list.add(w.getWord());
        }
        return list;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** the review step stored in phrasal_verbs_words_progress.db and its due time, now + delay */
    private void assertStep(Word word, int step, long delay) {
        assertEquals(step, progress(word, "repeat_calc"));
        long due = progress(word, "next_repeat_date");
        // The due time must be within a minute of now + delay; for step 1 with delay MINUTE that
        // accepts 0 to 2 minutes from now, and on failure the message gives the actual wait.
        assertTrue("due in " + (due - System.currentTimeMillis()), Math.abs(due - System.currentTimeMillis() - delay) < 60_000);
    }

    /** picks the halves of the current word the pass asks for (a wrong particle when !right); returns the last picked */
    private Button pickLesson1(Lesson1Activity lesson, boolean right) {
        // The first '/' variant of the current word, split into the two halves that the answer_0
        // and answer_1 columns offer.
        ArrayList<String> halves = lesson.splitWordParts(lesson.splitByDelimiter(lesson.currentWord.getWord()).get(0));
        Button picked = null;
        for (int side = 0; side < 2; side++) {
            // answerSide 0 asks only for side 1, answerSide 1 only for side 0, and answerSide 2
            // for both.
            if (side == 0 ? lesson.answerSide == 0 : lesson.answerSide == 1) {
                continue;
            }
            String half = halves.get(side).trim();
            for (int row : new int[]{R.id.answer_buttons_layout_0, R.id.answer_buttons_layout_1, R.id.answer_buttons_layout_2}) {
                Button b = lesson.findViewById(row).findViewById(side == 0 ? R.id.answer_0 : R.id.answer_1);
                boolean match = b.getText().toString().equalsIgnoreCase(half);
                // Takes a matching button when right, and also for side 0 when answerSide is 2, so
                // a wrong answer then differs only in side 1; otherwise takes the first
                // non-matching button.
                if (match == (right || side == 0 && lesson.answerSide == 2)) {
                    b.performClick();
                    picked = b;
                    break;
                }
            }
        }
        return picked;
    }

    /**
     * Fills the blanks with the chips in the sentence's order, or with the first two swapped when
     * swapped; returns the sentence's words.
     */
    private String[] fillLesson2(Lesson2Activity lesson, boolean swapped) {
        ViewGroup answer = lesson.findViewById(R.id.user_answer_flow_layout);
        ViewGroup chips = lesson.findViewById(R.id.answer_buttons_flow_layout);
        // Searches every example sentence for one that lines up with the answer row: the same word
        // count, and every slot that is not blank already showing its word.
        for (ArrayList<String> group : lesson.examples) {
            for (String sentence : group) {
                String[] words = sentence.split(" ");
                ArrayList<Integer> blanks = new ArrayList<>();
                boolean fits = words.length == answer.getChildCount();
                for (int i = 0; fits && i < words.length; i++) {
                    String shown = ((TextView) answer.getChildAt(i)).getText().toString();
                    if (shown.equals("_______")) {
                        blanks.add(i);
                    } else {
                        fits = shown.equals(words[i]);
                    }
                }
                if (!fits) {
                    continue;
                }
                // Moving the second blank to the front gives the first two blanks each other's
                // words; a single blank has nothing to swap with.
                if (swapped && blanks.size() > 1) {
                    blanks.add(0, blanks.remove(1));
                }
                for (int i : blanks) {
                    for (int c = 0; c < chips.getChildCount(); c++) {
                        TextView chip = (TextView) chips.getChildAt(c);
                        // Placed chips become invisible, so a word that appears twice takes a
                        // different chip each time.
                        if (chip.getVisibility() == View.VISIBLE && chip.getText().toString().equalsIgnoreCase(words[i])) {
                            chip.performClick();
                            break;
                        }
                    }
                }
                return words;
            }
        }
        // Returns null when no sentence fits the current card.
        return null;
    }

    private static int countHidden(ViewGroup chips) {
        int n = 0;
        for (int c = 0; c < chips.getChildCount(); c++) {
            // Placed chips are INVISIBLE rather than GONE, which this count relies on.
            n += chips.getChildAt(c).getVisibility() == View.INVISIBLE ? 1 : 0;
        }
        return n;
    }

    private static void undo(ViewGroup answer) {
        for (int i = 0; i < answer.getChildCount(); i++) {
            // The first child that is not a TextView is the undo control.
            if (!(answer.getChildAt(i) instanceof TextView)) {
                answer.getChildAt(i).performClick();
                return;
            }
        }
    }

    private void fill(int tests, int practice, int learned, int correctToday, Word any) {
        // Each queue holds copies of one word, so only its size varies.
        AppData.instance.setTestVerbs(new ArrayList<>(java.util.Collections.nCopies(tests, any)));
        AppData.instance.setPracticeVerbs(new ArrayList<>(java.util.Collections.nCopies(practice, any)));
        AppData.instance.setLearnedVerbs(new ArrayList<>(java.util.Collections.nCopies(learned, any)));
        int[] daily = new int[7];
        // Index 0 holds today's count of right answers.
        daily[0] = correctToday;
        ProgressData.instance.setDailyLearned(daily);
        ProgressData.save(app);
    }

    private void route(int tests, int practice, int learned, int correctToday, Class<?> lesson, int parts, int side) {
        fill(tests, practice, learned, correctToday, words(0, 1, 0).get(0));
        Intent intent = new LessonRouter(app).nextLessonIntent();
        // A null lesson means the router must return no intent.
        if (lesson == null) {
            assertNull(intent);
            return;
        }
        assertEquals(lesson.getName(), intent.getComponent().getClassName());
        assertEquals(parts, intent.getIntExtra("totalLessonsParts", 0));
        // The default of -1 separates a missing answerSide extra from side 0.
        assertEquals(side, intent.getIntExtra("answerSide", -1));
    }
}

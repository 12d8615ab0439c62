/*
 * Tests GuideData's bubble guides: showGuide builds a BubbleShowCase for a view, keyed by guide
 * name, or returns null once that guide is done, and save and load persist the static
 * GuideData.guides map. The first test shows two guides in a sequence, dismisses the first by a
 * touch, then reloads from storage to see that the touch was kept. The second writes a file
 * holding fewer guides than the current map and checks that loading it keeps the extra ones. Both
 * tests replace the shared static map, so resetGuides puts the original back after each test.
 */
package com.veltario.phrasalverbs.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltario.phrasalverb.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.elconfidencial.bubbleshowcase.BubbleShowCaseSequence;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GuideDataTest {

    /**
     * Taken when the test instance is built, before any test swaps GuideData.guides, so
     * resetGuides can put this same map back.
     */
    private final java.util.HashMap<String, GuideData> defaults = GuideData.guides;

    @After
    public void resetGuides() {
        GuideData.guides = defaults;
        // The first test's touch marks Lesson0_word done, and the entries in this map may keep
        // that flag, so both Lesson0 guides are cleared for the next test.
        GuideData.guides.get("Lesson0_word").setDone(false);
        GuideData.guides.get("Lesson0_meaning").setDone(false);
    }

    @Test
    public void guidesShowOneAfterAnotherAndATouchedOneStaysDone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout screen = new LinearLayout(activity);
        TextView word = new TextView(activity);
        TextView meaning = new TextView(activity);
        screen.addView(word);
        screen.addView(meaning);
        activity.setContentView(screen);
        // The content frame holds the LinearLayout at index 0, and a bubble that is showing sits
        // beside it, so a child count of 2 means exactly one bubble is on screen.
        ViewGroup content = activity.findViewById(android.R.id.content);

        BubbleShowCaseSequence batch = new BubbleShowCaseSequence();
        batch.addShowCase(GuideData.showGuide(activity, word, "Lesson0_word", 0, 0));
        batch.addShowCase(GuideData.showGuide(activity, meaning, "Lesson0_meaning", 0, 0));
        // A sequence shows only its first showcase and holds the second until the first is
        // dismissed.
        batch.show();

        assertEquals(2, content.getChildCount());
        ViewGroup shown = (ViewGroup) content.getChildAt(1);
        assertTrue(showsText(shown, activity.getString(R.string.lesson0_word_title)));
        assertTrue(showsText(shown, activity.getString(R.string.lesson0_word_message)));

        // The bubble's first child takes the dismissing touch, after which the sequence moves on,
        // so the count stays 2 and index 1 now holds the meaning guide.
        shown.getChildAt(0).performClick();

        assertEquals(2, content.getChildCount());
        assertTrue(showsText(content.getChildAt(1), activity.getString(R.string.lesson0_meaning_title)));
        // An empty map before load means isDone below can only come from what the touch wrote to
        // storage, not from the object still in memory.
        GuideData.guides = new java.util.HashMap<>();
        GuideData.load(activity);
        assertTrue(GuideData.guides.get("Lesson0_word").isDone());
        // A guide already done gives null, so it is never shown twice.
        assertNull(GuideData.showGuide(activity, word, "Lesson0_word", 0, 0));
    }

    @Test
    public void aGuideAddedSinceTheSavedFileStillShows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView word = new TextView(activity);
        activity.setContentView(word);
        // A saved file that holds only Lesson0_word, like one written before other guides existed.
        java.util.HashMap<String, GuideData> older = new java.util.HashMap<>();
        older.put("Lesson0_word", defaults.get("Lesson0_word"));
        GuideData.guides = older;
        GuideData.save(activity);

        GuideData.guides = defaults;
        // Loading over the full defaults map must keep Test_score, which the file lacks, so
        // showGuide still builds its bubble.
        GuideData.load(activity);
        assertNotNull(GuideData.showGuide(activity, word, "Test_score", 0, 0));
    }

    /**
     * Depth-first search: it returns true at the first TextView whose whole text equals the given
     * string, and false for any other leaf or an empty group.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}

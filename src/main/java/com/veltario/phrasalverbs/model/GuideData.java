/*
 * Tracks which in-app guide bubbles the user has already dealt with and builds the bubble for a
 * guide that is still pending. The static guides map links a guide key to a GuideData entry
 * holding a done flag and the string resource ids of its title and message. showGuide looks up the
 * key, returns null when the guide is done or cannot be shown, and otherwise returns a configured
 * BubbleShowCaseBuilder whose listener, on any of its four click callbacks, marks the entry done
 * and saves the map. load and save move the whole map to and from phrasalVerbsGuideData.ser by
 * Java serialization.
 */
package com.veltario.phrasalverbs.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.veltario.phrasalverb.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

import com.elconfidencial.bubbleshowcase.BubbleShowCaseBuilder;
import com.elconfidencial.bubbleshowcase.BubbleShowCaseListener;
import com.elconfidencial.bubbleshowcase.BubbleShowCase;

public class GuideData implements Serializable {

    /** The saved file's version: fixed, so renamed accessors don't make saved files unreadable. */
    private static final long serialVersionUID = 2112466481236063069L;

    /**
     * These are the defaults until load puts the saved entries over them. A key added here but
     * absent from an older saved file keeps its default. Several entries reuse another guide's
     * title string.
     */
    public static HashMap<String, GuideData> guides = new HashMap<String, GuideData>() {
        {
            put("Lesson0_word", new GuideData(false, R.string.lesson0_word_title, R.string.lesson0_word_message));
            put("Lesson0_meaning", new GuideData(false, R.string.lesson0_meaning_title, R.string.lesson0_meaning_message));
            put("Lesson0_example", new GuideData(false, R.string.lesson0_example_title, R.string.lesson0_example_message));
            put("Lesson0_long_press", new GuideData(false, R.string.lesson0_long_press_title, R.string.lesson0_long_press_message));
            put("Lesson0_skip", new GuideData(false, R.string.lesson0_skip_title, R.string.lesson0_skip_message));
            put("Lesson0_continue", new GuideData(false, R.string.lesson0_continue_title, R.string.lesson0_continue_message));
            put("Lesson1_question", new GuideData(false, R.string.lesson1_meaning_title, R.string.lesson1_meaning_message));
            put("Lesson1_answer", new GuideData(false, R.string.lesson1_answer_title, R.string.lesson1_answer_message));
            put("Lesson1_check", new GuideData(false, R.string.lesson1_check_title, R.string.lesson1_check_message));
            put("Lesson2_description", new GuideData(false, R.string.lesson2_show_details_title, R.string.lesson2_show_details_message));
            put("Lesson2_read_question", new GuideData(false, R.string.lesson2_read_question_title, R.string.lesson2_read_question_message));
            put("Lesson2_answer", new GuideData(false, R.string.lesson2_answer_title, R.string.lesson2_answer_message));
            put("Lesson2_tip", new GuideData(false, R.string.lesson2_tip_title, R.string.lesson2_tip_message));
            put("Lesson2_undo", new GuideData(false, R.string.lesson2_undo_title, R.string.lesson2_undo_message));
            put("Learn_fragment_goal", new GuideData(false, R.string.learn_fragment_goal_title, R.string.learn_fragment_goal_message));
            put("Learn_fragment_flashcard", new GuideData(false, R.string.dialog_flashcard_title, R.string.dialog_flashcard_message));
            put("Vocs_enable_word", new GuideData(false, R.string.vocs_enable_word_title, R.string.vocs_enable_word_message));
            put("Vocs_enable_level", new GuideData(false, R.string.vocs_enable_word_title, R.string.vocs_enable_level_message));
            put("Vocs_open_voc", new GuideData(false, R.string.vocs_open_voc_title, R.string.vocs_open_voc_message));
            put("Test_fragment_open_test", new GuideData(false, R.string.test_fragment_open_test_title, R.string.test_fragment_open_test_message));
            put("Test_question", new GuideData(false, R.string.lesson2_read_question_title, R.string.test_question_message));
            put("Test_answer", new GuideData(false, R.string.lesson2_answer_title, R.string.test_answer_message));
            put("Test_check", new GuideData(false, R.string.lesson1_check_title, R.string.test_check_message));
            put("Test_score", new GuideData(false, R.string.test_score_title, R.string.test_score_message));
        }
    };

    /**
     * Set true by the listener built in showGuide; once true, showGuide returns null for this key.
     */
    private boolean done;
    /**
     * String resource ids stored with the entry; because load puts saved entries over the
     * defaults, the ids in a saved entry take the place of those set in the map above.
     */
    private int titleRes;
    private int messageRes;

    /**
     * Private, so entries exist only as values of the guides map or as objects read back from the
     * saved file.
     */
    private GuideData(boolean done, int titleRes, int messageRes) {
        this.done = done;
        this.titleRes = titleRes;
        this.messageRes = messageRes;
    }

    /**
     * Returns a builder that the caller still has to display, or null when nothing should be
     * shown, so every caller must check for null.
     */
    public static BubbleShowCaseBuilder showGuide
            (final Activity activity, View target, final String key, int colour, int textColour) {

        // Any of these cases gives null: no activity, a key with no entry, a guide already done,
        // no target, or a target that is INVISIBLE or GONE. For example, a misspelt key silently
        // shows nothing.
        if (activity == null || guides == null || guides.get(key) == null
                || guides.get(key).isDone() || target == null || target.getVisibility() != View.VISIBLE) {
            return null;
        }

        //some default values
        if (colour == 0) {
            // A colour of 0 means use the default, so fully transparent black (0) cannot be asked
            // for; it becomes the logo_blue resource. A text colour of 0 likewise becomes white
            // just below.
            colour = activity.getResources().getColor(R.color.logo_blue);
        }
        if (textColour == 0) {
            textColour = Color.WHITE;
        }

        // Both strings are resolved now from the activity's resources, using the entry's stored
        // ids.
        final String title = activity.getResources().getString(guides.get(key).getTitleRes());
        final String message = activity.getResources().getString(guides.get(key).getMessageRes());

        BubbleShowCaseBuilder event = new BubbleShowCaseBuilder(activity);
        event.title(title);
        event.description(message);
        event.backgroundColor(colour);
        event.textColor(textColour);
        event.titleTextSize(18);
        event.descriptionTextSize(16);
        event.image(activity.getResources().getDrawable(R.drawable.ic_invite_9));
        // All four callbacks do the same three steps in this order: load first, because load may
        // replace this key's entry with a saved copy, and a mark set before load would sit on an
        // object no longer in the map; then set done; then save, so the mark outlasts a restart.
        event.listener(new BubbleShowCaseListener() {
            @Override
            public void onBackgroundDimClick(BubbleShowCase bubbleShowCase) {
                GuideData.load(activity);
                guides.get(key).setDone(true);
                GuideData.save(activity);
            }

            @Override
            public void onBubbleClick(BubbleShowCase bubbleShowCase) {
                GuideData.load(activity);
                guides.get(key).setDone(true);
                GuideData.save(activity);
            }

            @Override
            public void onCloseActionImageClick(BubbleShowCase bubbleShowCase) {
                GuideData.load(activity);
                guides.get(key).setDone(true);
                GuideData.save(activity);
            }

            @Override
            public void onTargetClick(BubbleShowCase bubbleShowCase) {
                GuideData.load(activity);
                guides.get(key).setDone(true);
                GuideData.save(activity);
            }
        });
        // The bubble points at this view, which was checked above to be non-null and visible.
        event.targetView(target);
        return event;
    }

    /**
     * Puts the saved entries into the static map and returns it; the cast is unchecked. On a
     * missing or unreadable file the error is printed and the current map is kept.
     */
    public static HashMap<String, GuideData> load(Context context) {
        try {
            FileInputStream fileIn = context.openFileInput("phrasalVerbsGuideData.ser");
            ObjectInputStream in = new ObjectInputStream(fileIn);
            guides.putAll((HashMap<String, GuideData>) in.readObject());
            in.close();
            fileIn.close();
        } catch (IOException i) {
            i.printStackTrace();
        } catch (ClassNotFoundException c) {
            c.printStackTrace();
        }

        return guides;
    }

    /**
     * Writes the whole map, entries still at their defaults included. An IOException is printed
     * and not passed on, so a failed write leaves a done mark only in memory.
     */
    public static void save(Context context) {
        try {
            FileOutputStream fileOut = context.openFileOutput("phrasalVerbsGuideData.ser", Context.MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(guides);
            out.close();
            fileOut.close();
        } catch (IOException i) {
            i.printStackTrace();
        }
    }

    public int getMessageRes() {
        return messageRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }
}

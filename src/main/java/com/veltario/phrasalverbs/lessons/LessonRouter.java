/*
 * Chooses which lesson screen comes next by comparing the sizes of AppData's test, practice and
 * learned verb lists, and today's learned count from ProgressData, against thresholds built from
 * the current unit and lesson indexes. The constructor computes the thresholds and loads
 * ProgressData, so AppData.instance must already be loaded and a router should be built fresh when
 * these values change. nextLessonIntent returns an intent carrying part-count extras, or null when
 * nothing is due. retryLessonIntent and finishLessonIntent pick between a lesson screen and
 * MainActivity.
 */
package com.veltario.phrasalverbs.lessons;

import android.content.Context;
import android.content.Intent;

import com.veltario.phrasalverbs.MainActivity;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.ProgressData;

public class LessonRouter {

    private Context context;
    private int lowThreshold;
    private int mediumThreshold;
    private int highThreshold;


    /**
     * The thresholds are fixed at construction. With unit index 2 and lesson index 3: low = 2*3-1
     * = 5, medium = 3*2*2 = 12, high = 12.
     */
    public LessonRouter(Context context) {
        this.context = context;

        // calculate thresholds for each group

        // for low
        lowThreshold = AppData.instance.getUnitIndex() * AppData.instance.getLessonIndex() - 1;

        // for medium
        mediumThreshold = AppData.instance.getLessonIndex() * 2 * AppData.instance.getUnitIndex();

        // for high
        highThreshold = AppData.instance.getLessonIndex() * 2 * AppData.instance.getUnitIndex();

        // Every method reads ProgressData.instance.getDailyLearned()[0], so ProgressData must be
        // loaded before any of them runs.
        ProgressData.load(context);
    }

    /**
     * Branches are tested in order and the first match wins. For example, with 5 test verbs, 0
     * practice verbs, 10 learned, 2 learned today and a low threshold of 5, every explicit branch
     * fails. In the final group, 5 is not above a medium of 12, but test > 3 with practice <= 1
     * selects Lesson4Activity with 4 parts and answerSide 0.
     */
    public Intent nextLessonIntent() {

        Intent intent;


        // Returns null when there are at most 3 test verbs, at most 1 practice verb, and today's
        // goal is reached, so callers must handle a null intent.
        if (AppData.instance.getTestVerbs().size() <= 3 && AppData.instance.getPracticeVerbs().size() <= 1 &&
                ProgressData.instance.getDailyLearned()[0] >= lowThreshold) {
            // no lesson to start
            intent = null;

        } else if (AppData.instance.getTestVerbs().size() > 3 && AppData.instance.getPracticeVerbs().size() > 1 &&
                ProgressData.instance.getDailyLearned()[0] >= lowThreshold) {
            intent = new Intent(context, Lesson4Activity.class);
            intent.putExtra("totalLessonsParts", 2);
            intent.putExtra("answerSide", 2);

        } else if (AppData.instance.getTestVerbs().size() > 3 && AppData.instance.getPracticeVerbs().size() > 1 &&
                AppData.instance.getLearnedVerbs().size() <= 3) {
            intent = new Intent(context, Lesson4Activity.class);
            intent.putExtra("totalLessonsParts", 2);
            intent.putExtra("answerSide", 2);

        } else if (AppData.instance.getTestVerbs().size() > 3 && AppData.instance.getPracticeVerbs().size() <= 1 &&
                AppData.instance.getLearnedVerbs().size() <= 3) {
            intent = new Intent(context, Lesson4Activity.class);
            intent.putExtra("totalLessonsParts", 1);
            intent.putExtra("answerSide", 1);

        } else if (AppData.instance.getTestVerbs().size() <= 3 && AppData.instance.getPracticeVerbs().size() > 1 &&
                AppData.instance.getLearnedVerbs().size() <= 3) {
            intent = new Intent(context, Lesson5Activity.class);
            intent.putExtra("totalLessonsParts", 1);

        } else if (AppData.instance.getTestVerbs().size() > 3 && AppData.instance.getPracticeVerbs().size() <= 1 &&
                ProgressData.instance.getDailyLearned()[0] >= lowThreshold) {
            intent = new Intent(context, Lesson4Activity.class);
            intent.putExtra("totalLessonsParts", 1);
            intent.putExtra("answerSide", 1);

        } else if (AppData.instance.getTestVerbs().size() <= 3 && AppData.instance.getPracticeVerbs().size() > 1 &&
                ProgressData.instance.getDailyLearned()[0] >= lowThreshold) {
            intent = new Intent(context, Lesson5Activity.class);
            intent.putExtra("totalLessonsParts", 1);
        } else if (AppData.instance.getTestVerbs().size() <= 3 && AppData.instance.getPracticeVerbs().size() <= 1) {
            intent = new Intent(context, Lesson0Activity.class);
            intent.putExtra("totalLessonsParts", 3);
        } else {
            if (AppData.instance.getTestVerbs().size() > 3 && AppData.instance.getTestVerbs().size() > mediumThreshold) {
                intent = new Intent(context, Lesson4Activity.class);
                intent.putExtra("totalLessonsParts", 4);
                intent.putExtra("answerSide", 2);

            } else if (AppData.instance.getTestVerbs().size() > 3 && AppData.instance.getPracticeVerbs().size() > 1) {
                intent = new Intent(context, Lesson4Activity.class);
                intent.putExtra("totalLessonsParts", 5);
                intent.putExtra("answerSide", 1);

            } else if (AppData.instance.getTestVerbs().size() > 3 && AppData.instance.getPracticeVerbs().size() <= 1) {
                intent = new Intent(context, Lesson4Activity.class);
                intent.putExtra("totalLessonsParts", 4);
                intent.putExtra("answerSide", 0);

            } else if (AppData.instance.getPracticeVerbs().size() > 1 && AppData.instance.getPracticeVerbs().size() <= highThreshold) {
                intent = new Intent(context, Lesson5Activity.class);
                intent.putExtra("totalLessonsParts", 4);


            } else if (AppData.instance.getPracticeVerbs().size() > highThreshold) {
                intent = new Intent(context, Lesson5Activity.class);
                intent.putExtra("totalLessonsParts", 1);
            } else {
                intent = new Intent(context, Lesson0Activity.class);
                intent.putExtra("totalLessonsParts", 3);
            }
        }

        return intent;
    }

    /**
     * Lesson5Activity is returned when there is more than one practice verb and fewer test verbs
     * than mediumThreshold. Otherwise Lesson0Activity is returned only when today's count is below
     * lowThreshold and more than 3 verbs are learned. Every other case returns MainActivity. No
     * extras are added.
     */
    public Intent retryLessonIntent() {

        Intent intent;

        if (AppData.instance.getPracticeVerbs().size() > 1 && AppData.instance.getTestVerbs().size() < mediumThreshold) {
            intent = new Intent(context, Lesson5Activity.class);
        } else if (AppData.instance.getLearnedVerbs().size() <= 3) {
            intent = new Intent(context, MainActivity.class);
        } else if (ProgressData.instance.getDailyLearned()[0] < lowThreshold) {
            intent = new Intent(context, Lesson0Activity.class);
        } else {
            intent = new Intent(context, MainActivity.class);
        }
        return intent;
    }

    /**
     * Returns MainActivity unless practice verbs are at or below highThreshold, more than 3 verbs
     * are learned, and today's count is still below lowThreshold; in that case it returns
     * Lesson0Activity.
     */
    public Intent finishLessonIntent() {

        Intent intent;

        if (AppData.instance.getPracticeVerbs().size() > highThreshold) {
            intent = new Intent(context, MainActivity.class);
        } else if (AppData.instance.getLearnedVerbs().size() <= 3) {
            intent = new Intent(context, MainActivity.class);
        } else if (ProgressData.instance.getDailyLearned()[0] < lowThreshold) {
            intent = new Intent(context, Lesson0Activity.class);
        } else {
            intent = new Intent(context, MainActivity.class);
        }
        return intent;
    }

}

/*
 * Repeats the split-and-rebuild drill of Lesson1Activity on the test verbs instead of the review
 * verbs. The inherited onCreate calls updateProgress with false before any card, so this class
 * stores the test verbs with the fourth timestamp then. Continue stores cardIndex as the third
 * count. Passes still run through sides 0, 1 and 2, but after the last one the test list is
 * emptied and saved before leaving.
 */
package com.veltario.phrasalverbs.lessons;

import android.content.Intent;
import android.os.Bundle;

import com.veltario.phrasalverbs.MyLogs;
import com.veltario.phrasalverbs.model.AppData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class Lesson4Activity extends Lesson1Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void updateProgress(boolean isCompleted) {
        if (isCompleted) {
            try {
                MyLogs.load(this);
            MyLogs.instance.setCount3(cardIndex);
            MyLogs.save(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        } else {
            try {
                MyLogs.load(this);
                MyLogs.instance.setLevel4Items(AppData.instance.getTestVerbs());
                MyLogs.instance.setFourthTime(Calendar.getInstance().getTimeInMillis());
                MyLogs.save(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void shuffleWords() {
        // The drill's word list is the test verbs here, shuffled in place.
        words = AppData.instance.getTestVerbs();
        Collections.shuffle(words);
    }

    @Override
    protected void openNextScreen() {
		Intent intent;
		// Sides 0 and 1 relaunch this class for the next side. After side 2 the next screen comes
		// from LessonRouter.retryLessonIntent, and any other value opens Lesson0Activity; both of
		// those paths clear the test verbs and save.
		switch (answerSide) {
			case 0:
				intent = new Intent(this, Lesson4Activity.class);
				intent.putExtra("answerSide", 1);
				intent.putExtra("isInterstitialShown", adDismissed);
				intent.putExtra("totalLessonsParts", totalLessonParts);
				intent.putExtra("lessonsPart", lessonPart);
				break;

			case 1:
				intent = new Intent(this, Lesson4Activity.class);
				intent.putExtra("answerSide", 2);
				intent.putExtra("isInterstitialShown", adDismissed);
				intent.putExtra("totalLessonsParts", totalLessonParts);
				intent.putExtra("lessonsPart", lessonPart);
				break;

			case 2:
				LessonRouter lessonRouter = new LessonRouter(this);
				intent = lessonRouter.retryLessonIntent();
				intent.putExtra("totalLessonsParts", totalLessonParts);
				intent.putExtra("lessonsPart", lessonPart + 1);
				AppData.instance.setTestVerbs(new ArrayList<>());
				AppData.save(this);
				break;

			default:
				intent = new Intent(this, Lesson0Activity.class);
				intent.putExtra("totalLessonsParts", totalLessonParts);
				intent.putExtra("lessonsPart", lessonPart + 1);
				AppData.instance.setTestVerbs(new ArrayList<>());
				AppData.save(this);
				break;
		}
		startActivity(intent);
    }
}

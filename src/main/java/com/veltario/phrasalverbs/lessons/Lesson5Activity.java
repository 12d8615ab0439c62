/*
 * Runs Lesson2Activity's lesson on the practice verbs, replacing its ad rule, start record,
 * Continue handling, completion message and final navigation. The start hook stores the practice
 * verbs with the fifth timestamp. Each Continue schedules the word for review, bookmarks it and
 * stores cardIndex as the fourth count. When the lesson ends, the practice list is emptied and
 * saved, two notifications are scheduled, and the finishing screen opens marked as completed.
 */
package com.veltario.phrasalverbs.lessons;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veltario.phrasalverbs.MyLogs;
import com.veltario.phrasalverbs.model.AdsSettings;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.notifications.NotificationScheduler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class Lesson5Activity extends Lesson2Activity {
    @Override
    protected boolean isCardSkipped() {
        return cardIndex > words.size() - 1;
    }

    @Override
    protected boolean shouldLoadAd() {
        // Ads load only while the limit is strictly between thresholdTwo and thresholdFour; for
        // example, thresholds 10 and 20 allow limits 11 to 19.
        return AdsSettings.instance.getLimit() > AdsSettings.instance.getThresholdTwo()
            && AdsSettings.instance.getLimit() < AdsSettings.instance.getThresholdFour();
    }

    @Override
    protected void recordLessonStart() {
        try {
            MyLogs.load(this);
            MyLogs.instance.setLevel5Items(AppData.instance.getPracticeVerbs());
            MyLogs.instance.setFifthTime(Calendar.getInstance().getTimeInMillis());
            MyLogs.save(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void shuffleWords() {
        words = AppData.instance.getPracticeVerbs();
        Collections.shuffle(words);
    }

    @Override
    public void onClickContinue(View view) {
        // The inherited Continue handler is not called. Review scheduling happens for every card,
        // and progress is saved before animateProgress runs.
        scheduleReview(currentWord);
        AppData.instance.getBookmarks().add(currentWord);
        AppData.save(this);
        try {
            MyLogs.load(this);
            MyLogs.instance.setCount4(cardIndex);
            MyLogs.save(this);
        } catch (Exception e) {
			e.printStackTrace();
		}
        animateProgress();
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The completion message passed in is always dropped.
     */
    @Override
    protected void nextCard(String completionMessage) {
        super.nextCard(null);
    }

    @Override
    protected void openNextScreen() {
        // The practice list is cleared and saved before the next screen starts.
        AppData.instance.setPracticeVerbs(new ArrayList<>());
        AppData.save(this);

		LessonRouter lessonRouter = new LessonRouter(this);
		// Two schedulers, built with 200 and 300 from the application context, are each scheduled.
		NotificationScheduler nextLessonNotification = new NotificationScheduler(getApplicationContext(), 200);
		nextLessonNotification.schedule();

		NotificationScheduler practiceNotification = new NotificationScheduler(getApplicationContext(), 300);
		practiceNotification.schedule();

		Intent intent = lessonRouter.finishLessonIntent();
		// The finishing intent carries "isLessonOrTestCompleted" set to true.
		intent.putExtra("isLessonOrTestCompleted", true);
		startActivity(intent);
    }
}

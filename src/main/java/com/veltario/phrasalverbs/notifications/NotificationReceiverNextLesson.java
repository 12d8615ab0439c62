/*
 * Next-lesson notification on the shared "Start New Lesson" channel, with id 200. Index 0 shows
 * random lesson and attention texts. Index 1 shows a random phrase with its meaning and example,
 * and falls back to built-in "come on" texts. It overrides the recent-use check so that it
 * measures from the end of the current period rather than from the last session.
 */
package com.veltario.phrasalverbs.notifications;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.model.AppData;

import java.util.Calendar;

public class NotificationReceiverNextLesson extends BaseNotificationReceiver {

    @Override
    protected String getTitle() {
        return "Start New Lesson";
    }

    @Override
    protected String getBigText(int index) {
        if (index == 0) // no phrase was picked
            return null;

        // Reads the currentPhrase loaded by getContentText, which onReceive calls first. It takes
        // the first meaning and the first example of the first list.
        if (currentPhrase != null)
            return context.getResources().getString(R.string.meaning_ui) + ":\n" +
                    currentPhrase.getMeanings().get(0) + "\n" +
                    context.getResources().getString(R.string.example_ui) + ":\n" +
                    currentPhrase.getExamples().get(0).get(0);
        else
            return context.getResources().getString(R.string.meaning_ui) +
                    ":\n(of a state or condition) start to arrive or happen\n" +
                    context.getResources().getString(R.string.example_ui) +
                    ":\nShe felt a mild case of the sniffles coming on.";
    }

    @Override
    protected int getNotificationId() {
        // Fixed id, also used as the PendingIntent request code. It differs from the other
        // receivers' fixed ids, 300 and 400.
        return 200;
    }

    @Override
    protected String getContentTitle(int index) {
        if ((index == 0)) {
            double rnd = Math.random();
            if (rnd < 0.5)
                return context.getResources().getString(R.string.its_time_for_new_lesson_01);
            else
                return context.getResources().getString(R.string.its_time_for_new_lesson_02);
        } else {
            if (currentPhrase != null)
                return context.getResources().getString(R.string.meaning_ui) + ":\n" + currentPhrase.getMeanings().get(0);
            else
                return context.getResources().getString(R.string.meaning_ui) + ":\n(of a state or condition) start to arrive or happen";
        }
    }

    @Override
    protected String getContentText(int index) {
        if (index == 0) { // rnd notification message
            double rnd = Math.random();
            if (rnd < 0.5) {
                return context.getResources().getString(R.string.push_attention_01); // 01
            } else {
                return context.getResources().getString(R.string.push_attention_02); // 02
            }
        } else { // word message
            // Loads the phrase that the title and big text read later in the same onReceive.
            currentPhrase = this.pickPhrase();
            if (currentPhrase != null)
                return currentPhrase.getWord();
            else
                return "come on";
        }
    }

    @Override
    protected boolean wasUsedRecently() {
        long now = Calendar.getInstance().getTimeInMillis();
        long last = AppData.instance.getPeriodEnd().getTimeInMillis();
        long minutes = (now - last) / (60 * 1000);
        return minutes < 40;
    }
}

/*
 * Test reminder on its own "TEST" channel with id 400. Index 0 shows one of two random test titles
 * with attention text 04 or 05. Index 1 shows a random phrase, its first meaning and an example,
 * falling back to built-in "take on" texts when no phrase loads.
 */
package com.veltario.phrasalverbs.notifications;

import com.veltario.phrasalverb.R;

public class NotificationReceiverTest extends BaseNotificationReceiver {

    @Override
    protected String getTitle() {
        return "TEST";
    }

    @Override
    protected String getBigText(int index) {
        if (index == 0) // no phrase was picked
            return null;

        // currentPhrase comes from getContentText, which onReceive calls before this. Its first
        // meaning and first example must exist.
        if (currentPhrase != null)
            return context.getResources().getString(R.string.meaning_ui) + ":\n"
                    + currentPhrase.getMeanings().get(0) + "\n"
                    + context.getResources().getString(R.string.example_ui) + ":\n"
                    + currentPhrase.getExamples().get(0).get(0);
        else
            return context.getResources().getString(R.string.meaning_ui)
                    + ":\nBecome very upset, especially needlessly.\n"
                    + context.getResources().getString(R.string.example_ui)
                    + ":\nDon't take on so, it will all turn out right in the end.";
    }

    @Override
    protected int getNotificationId() {
        return 400;
    }

    @Override
    protected String getContentTitle(int index) {
        if ((index == 0)) {
            double rnd = Math.random();
            if (rnd < 0.5) {
                return context.getResources().getString(R.string.its_time_for_new_test_01);
            } else {
                return context.getResources().getString(R.string.its_time_for_new_test_02);
            }

        } else {
            if (currentPhrase != null)
                return context.getResources().getString(R.string.meaning_ui) + ":\n" + currentPhrase.getMeanings().get(0);
            else
                return context.getResources().getString(R.string.meaning_ui) + ":\nBecome very upset, especially needlessly.";
        }
    }

    @Override
    protected String getContentText(int index) {
        if (index == 0) { // rnd notification message
            double rnd = Math.random();
            if (rnd < 0.5) {
                return context.getResources().getString(R.string.push_attention_04); // 04
            } else {
                return context.getResources().getString(R.string.push_attention_05); // 05
            }
        } else { // word message
            // Sets the phrase that getContentTitle and getBigText read. The "take on" fallback
            // here matches their built-in texts.
            currentPhrase = this.pickPhrase();
            if (currentPhrase != null)
                return currentPhrase.getWord();
            else
                return "take on";
        }
    }
}

package com.veltario.phrasalverbs.notifications;

import com.veltario.phrasalverb.R;

/**
 * The content text is always the practice invitation; index 1 adds a random phrase's meaning and
 * example, with "take on" as the fallback.
 */
public class NotificationReceiverPractice extends BaseNotificationReceiver {

    @Override
    protected String getTitle() {
        return "Practice";
    }

    @Override
    protected String getBigText(int index) {
        if (index == 0) // no phrase was picked
            return null;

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
        // Keeps practice notifications separate from the 200 and 400 ids.
        return 300;
    }

    @Override
    protected String getContentTitle(int index) {
        if ((index == 0)) {
            // Index 0 always uses the same title, unlike the other receivers.
            return context.getResources().getString(R.string.its_time_for_new_test_02);
        } else {
            if (currentPhrase != null)
                return context.getResources().getString(R.string.meaning_ui) + ":\n" + currentPhrase.getMeanings().get(0);
            else
                return context.getResources().getString(R.string.meaning_ui) + ":\nBecome very upset, especially needlessly.";
        }
    }

    @Override
    protected String getContentText(int index) {
        // Same text for both indexes; index 1 loads the phrase the title and big text show.
        if (index == 1)
            currentPhrase = this.pickPhrase();
        return context.getResources().getString(R.string.push_attention_03);
    }
}

package com.veltario.phrasalverbs.notifications;

import com.veltario.phrasalverb.R;

/**
 * The content text never loads a phrase, so currentPhrase is only what the base left there, and
 * index 1 normally uses the "take on" fallback texts.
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
        // Same text for both indexes.
        return context.getResources().getString(R.string.push_attention_03);
    }
}

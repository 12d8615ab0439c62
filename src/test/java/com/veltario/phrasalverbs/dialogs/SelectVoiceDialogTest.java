/*
 * Checks that showing SelectVoiceDialog and pressing save without picking a voice leaves the
 * stored language tag unchanged and writes the short label "AU" into the TextView it was given.
 */
package com.veltario.phrasalverbs.dialogs;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.model.AppData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SelectVoiceDialogTest {

    @After
    public void restoreTheSharedInstance() {
        // AppData.instance is static and outlives this test, so the tag set in the test is cleared
        // here and cannot leak into later tests.
        AppData.instance.setLanguageTag(null);
    }

    @Test
    public void savingWithoutAPickKeepsTheStoredVoiceAndItsLabel() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        AppData.instance.setLanguageTag("en-au-x-aub#male_2-local");
        TextView label = new TextView(activity);

        // The TextToSpeech gets a null listener, so the dialog runs without waiting for any engine
        // callback.
        new SelectVoiceDialog(activity, new TextToSpeech(activity, null), label).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_save).performClick();

        // AppData.load reads back what the save wrote, so a match shows the click kept the tag
        // rather than clearing it.
        assertEquals("en-au-x-aub#male_2-local", AppData.load(activity).getLanguageTag());
        assertEquals("AU", label.getText().toString());
    }
}

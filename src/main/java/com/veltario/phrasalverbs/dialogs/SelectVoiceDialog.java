/*
 * Lets the user pick a text-to-speech voice and saves it as the app's language tag. The
 * constructor builds a separate inner Dialog from dialog_select_voice. setupViews fills a
 * five-column grid with the voices that SpeechHelper.getEnglishVoices picks from the engine's
 * voice set using the "#male" key, then wires Cancel and Save. The public static selectedVoice and
 * selectedVoiceLabel are the state Save reads: setupViews seeds them from AppData, and Save stores
 * the tag, persists AppData and writes the label into the TextView passed in. show() displays the
 * inner dialog, not the Dialog this class extends.
 */
package com.veltario.phrasalverbs.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.adapters.VoiceAdapter;
import com.veltario.phrasalverbs.examples.SpeechHelper;
import com.veltario.phrasalverbs.model.AppData;

import java.util.Set;

public class SelectVoiceDialog extends Dialog {

    private Dialog dialog;
    private Context context;
    private RecyclerView voiceList;
    private TextView cancelButton;

    private TextToSpeech tts;
    private TextView saveButton;
    private TextView voiceNameView;

    /**
     * Static, so every instance shares one value; Save reads whatever it holds at click time, and
     * each new dialog resets it in setupViews.
     */
    public static String selectedVoice;
    public static String selectedVoiceLabel;

    public SelectVoiceDialog(Context context,
                             TextToSpeech textToSpeech,
                             TextView voiceName) {
        super(context);

        dialog = new Dialog(context);
        this.tts = textToSpeech;
        this.context = context;
        this.voiceNameView = voiceName;

        initDialog();
    }

    private void setupViews(final Dialog dialog) {
        // Starts from the stored tag and its label, so pressing Save without choosing a new voice
        // writes back the current one.
        selectedVoice = AppData.instance.getLanguageTag();
        // When no tag is stored, countryCodeFromVoice is skipped and the label stays null.
        selectedVoiceLabel = selectedVoice != null ? SpeechHelper.countryCodeFromVoice(selectedVoice) : null;
        String maleKey = "#male";

        Set<Voice> voices = this.tts.getVoices();

        // RecyclerView for Male voices //
        voiceList = dialog.findViewById(R.id.rv_male);
        voiceList.setHasFixedSize(true);
        GridLayoutManager manager = new GridLayoutManager(context, 5);
        voiceList.setLayoutManager(manager);
        VoiceAdapter maleAdapter = new VoiceAdapter(context, SpeechHelper.getEnglishVoices(voices, maleKey), tts);
        voiceList.setAdapter(maleAdapter);

        cancelButton = dialog.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        saveButton = dialog.findViewById(R.id.button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only Save writes AppData: it stores and persists the tag before updating the
                // label and closing, while Cancel just closes.
                AppData.instance.setLanguageTag(selectedVoice);
                AppData.save(context);
                setVoiceName(selectedVoiceLabel);
                dialog.cancel();
            }
        });

    }

    private void initDialog() {

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_select_voice);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialog.setCancelable(true);

        setupViews(dialog);

    }

    private void setVoiceName(String label) {
        this.voiceNameView.setText(label);
    }

    @Override
    public void show() {
        dialog.show();
    }


}

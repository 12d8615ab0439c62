/*
 * Lists the text-to-speech voices it is given, one card per voice, labeled with the voice locale's
 * country code. Tapping a label speaks a fixed sample sentence through the shared TextToSpeech
 * instance with that voice. It also records the voice name and label in static fields of
 * SelectVoiceDialog, where that dialog can read the selection.
 */
package com.veltario.phrasalverbs.adapters;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.dialogs.SelectVoiceDialog;
import com.veltario.phrasalverbs.examples.SpeechHelper;

import java.util.ArrayList;

public class VoiceAdapter extends RecyclerView.Adapter {

    /**
     * Replaced by the constructor argument, so the empty list here only applies until construction
     * finishes.
     */
    private ArrayList<Voice> voices = new ArrayList<>();
    private Context context;
    /**
     * Shared engine passed in by the caller; every sample tap speaks through it.
     */
    private TextToSpeech tts;

    public static class VoiceViewHolder extends RecyclerView.ViewHolder {

        CardView card;
        TextView voiceName;
        LinearLayout buttonLayout;

        VoiceViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.cv);
            voiceName = itemView.findViewById(R.id.voice_name);
            buttonLayout = itemView.findViewById(R.id.button);
        }
    }

    public VoiceAdapter(Context context, ArrayList<Voice> voices, TextToSpeech tts) {
        this.context = context;
        this.voices = voices;
        this.tts = tts;
    }

    @Override
    public int getItemCount() {
        return voices.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final VoiceAdapter.VoiceViewHolder fHolder = (VoiceAdapter.VoiceViewHolder) holder;

        // The label is only the locale's country code, so two voices for the same country show
        // identical text, and a locale without a country shows an empty label.
        fHolder.voiceName.setText(voices.get(position).getLocale().getCountry());
        fHolder.voiceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click handler uses the position captured at bind time rather than the
                // holder's adapter position.
                SpeechHelper.speak(context, tts, "This sample speech demonstrates how words and sentences will be pronounced during the learning process.", voices.get(position).getName());
                // Selecting a voice only writes these two static fields; nothing is stored by this
                // adapter.
                SelectVoiceDialog.selectedVoice = voices.get(position).getName();
                SelectVoiceDialog.selectedVoiceLabel = voices.get(position).getLocale().getCountry();

            }
        });


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_select_voice, parent, false);
        return new VoiceAdapter.VoiceViewHolder(itemView);
    }
}

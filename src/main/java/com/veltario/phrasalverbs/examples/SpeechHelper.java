/*
 * Text-to-speech helpers around Android's TextToSpeech. createSpeechEngine builds an engine that
 * shows a toast if initialisation fails. getEnglishVoices keeps only voices whose language is
 * "en". speak sets US English and, on Lollipop and later, builds a Voice from a voice name or the
 * stored language tag. It then speaks the text at rate 0.8, lowercasing all-caps words.
 */
package com.veltario.phrasalverbs.examples;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.Toast;

import com.veltario.phrasalverbs.model.AppData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class SpeechHelper {

    /**
     * "GB" maps to Locale.ENGLISH, which has no country. Every code not listed, including "NG",
     * "AU" and "-", falls to Locale.CANADA.
     */
    private static Locale localeForCode(String code){
        switch (code) {
            case ("GB"):
                return Locale.ENGLISH;
            case ("US"):
                return Locale.US;
            case ("IN"):
                return new Locale("en", "IN");
            default:
                return Locale.CANADA;
        }
    }

    public static TextToSpeech createSpeechEngine(final Context context){
        return new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.SUCCESS) {
                    Toast.makeText(context, "This feature does not supported on your device", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Keeps voices by language alone, so every English country variant passes.
     */
    private static ArrayList<Voice> filterEnglishVoices(ArrayList<Voice> voicesList, String code){
        ArrayList<Voice> result=new ArrayList<>();
        for(Voice voice: voicesList){
            if(voice.getLocale().getLanguage().equals("en")){
                result.add(voice);
            }
        }
        return result;
    }

    public static ArrayList<Voice> getEnglishVoices(Set<Voice> allVoices, String code){
        ArrayList<Voice> result=new ArrayList<>();
        // A null or empty set gives an empty list, never null.
        if(allVoices!=null && allVoices.size()>0){
            result=filterEnglishVoices(new ArrayList<>(allVoices), code);
        }
        return result;
    }

    /**
     * Matches lowercase substrings such as "en-gb-" anywhere in the name and returns "-" when none
     * match; voiceName must not be null.
     */
    public static String countryCodeFromVoice(String voiceName){
        if(voiceName.contains("en-gb-")){
            return "GB";
        }else if(voiceName.contains("en-us-")){
            return "US";
        }else if(voiceName.contains("en-in-")){
            return "IN";
        }else if(voiceName.contains("en-ng-")){
            return "NG";
        }else if(voiceName.contains("en-au-")){
            return "AU";
        }else{
            return "-";
        }
    }

    public static void speak(Context context, TextToSpeech textToSpeech, String text, String voiceName){
        int result = textToSpeech.setLanguage(Locale.US);
        // On failure the voice setup is skipped, but the rate and speak steps below still run.
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            Toast.makeText(context, "This feature does not supported on your device", Toast.LENGTH_SHORT).show();
        } else {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                // A null name falls back to the stored language tag; if that is also null, no
                // voice is set and the engine's current voice is used.
                if(voiceName==null){
                    AppData.load(context);
                    voiceName=AppData.instance.getLanguageTag();
                }
                String code;
                if(voiceName!=null){
                    code=countryCodeFromVoice(voiceName);

                    Set<String> features = new HashSet<>();
                    // "female" is checked first because "female" also contains "male".
                    if(voiceName.contains("female")){
                        features.add ("female");
                    }else{
                        features.add ("male");
                    }
                    // true marks the voice as needing a network connection.
                    Voice voice = new Voice(voiceName, localeForCode(code), Voice.QUALITY_VERY_HIGH, Voice.LATENCY_LOW, true, features);
                    textToSpeech.setVoice(voice);
                }
                textToSpeech.playSilentUtterance(1000, TextToSpeech.QUEUE_ADD, null);
            }
        }
        textToSpeech.setSpeechRate((float)0.8);
        // Null, empty or single-space text speaks nothing.
        if(text!=null && !text.equals("") && !text.equals(" ")){
            ArrayList<String> words=new ArrayList<String>(Arrays.asList(text.split(" ")));
            StringBuilder builder=new StringBuilder();
            for(int i=0; i<words.size(); i++){
                // Words for which QuoteViews.isAllCapsWord returns true are lowercased, e.g. "GET
                // up" becomes "get up ".
                if(QuoteViews.isAllCapsWord(words.get(i))){
                    builder.append(words.get(i).toLowerCase());
                    builder.append(" ");
                }else{
                    builder.append(words.get(i));
                    builder.append(" ");
                }
            }

            // QUEUE_FLUSH discards whatever the engine still has queued before speaking this text.
            textToSpeech.speak(builder.toString(), TextToSpeech.QUEUE_FLUSH, null);
        }
    }

}

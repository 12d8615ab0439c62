/*
 * Binds one example sentence to a card layout that is already inflated. It shows the sentence in
 * quotes, can hide the divider, wires a button that speaks the sentence through the shared
 * TextToSpeech, attaches a pronunciation-check button, and offers a translation link that opens
 * Google Translate in a WebView dialog. All setup happens in the constructor: views are looked up
 * first and then filled, so the container must already hold the expected view ids.
 */
package com.veltario.phrasalverbs.examples;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model2.Word;

public class ExampleCard {

    private LinearLayout container;
    private LinearLayout translationLayout;
    private String sentence;
    private TextView exampleText;
    private ImageView playSoundButton;
    private ImageView pronunciationButton;
    private ImageView divider;
    private boolean hideDivider;
    private Activity activity;
    private Word phrasalVerb;
    private TextToSpeech tts;

    public ExampleCard(Activity activity,
                       LinearLayout container,
                       String sentence,
                       boolean hideDivider,
                       Word phrasalVerb, TextToSpeech tts) {
        this.activity = activity;
        this.container = container;
        this.sentence = sentence;
        this.hideDivider = hideDivider;
        this.phrasalVerb = phrasalVerb;
        this.tts = tts;

        // findViews must run before populate, which dereferences every looked-up view. An id
        // missing from the container leaves that field null.
        findViews();
        populate();
    }

    private void populate() {
        exampleText.setText("\"" + sentence + "\"");
        if (hideDivider) {
            divider.setVisibility(View.GONE);
        }

        playSoundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click passes the same TextToSpeech and the unquoted sentence to
                // SpeechHelper.
                SpeechHelper.speak(activity, tts, sentence, null);
            }
        });

        // The PronunciationButton is not stored. It stays reachable only through the click
        // listener that init attaches to the image view.
        new PronunciationButton(activity, tts, pronunciationButton, phrasalVerb, sentence).init();

        setupTranslation();

    }

    private void findViews() {
        playSoundButton = container.findViewById(R.id.play_sound_button);
        translationLayout = container.findViewById(R.id.translation_layout);
        exampleText = container.findViewById(R.id.example);
        pronunciationButton = container.findViewById(R.id.pronunciation_button);
        divider = container.findViewById(R.id.devider);

    }

    /**
     * Visibility is decided once, when the card is built. A network that comes up later does not
     * reveal the link until the card is rebuilt.
     */
    private void setupTranslation() {

        // Both an active or connecting network and a selected course are required. The course's
        // code supplies the target language of the URL.
        if (isNetworkAvailable() && AppData.instance.getCourse() != null) {
            translationLayout.setVisibility(View.VISIBLE);
        } else {
            translationLayout.setVisibility(View.GONE);
        }

        translationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                // The URL combines the course code, the Uri-encoded sentence and an encoded
                // newline. For example, course code de and sentence give up give
                // tl=de&text=give%20up%0A&op=translate.
                String url0 = "https://translate.google.com/?ui=tob&sl=en&tl=";
                // The course is read again at click time rather than being captured at setup.
                String url1 = AppData.instance.getCourse().getCode();
                String url2 = Uri.encode(sentence);
                String url3 = "&op=translate";
                WebView wv = new WebView(activity);
                wv.loadUrl(url0 + url1 + "&text=" + url2 + "%0A" + url3);
                wv.getSettings().setJavaScriptEnabled(true);

                // Returning true after loading the link in the same WebView keeps navigation
                // inside the dialog instead of handing it to another app.
                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        wv.loadUrl(url);
                        return true;
                    }
                });
                dialogBuilder.setView(wv);
                dialogBuilder.setNegativeButton(
                        activity.getResources().getString(R.string.ok_text),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialogBuilder.show();
            }
        });
    }

    public TextView getExampleText() {
        return exampleText;
    }

    /**
     * A network that is still connecting counts as available. If there is no active network, the
     * result is false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

}

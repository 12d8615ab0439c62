/*
 * Builds a meaning card by inflating meaning_layout into a container. It picks a random speaker
 * image, hides the cloud, wires the edit button and the translation link, and can play a timed
 * loading animation that reveals the cloud. setContainer must be called before populate, and
 * setPhrase before setupTranslationClick. The speaker icon, loading indicator and cloud are looked
 * up in parentView, while text and translation views are looked up in the container. Sounds play
 * only after setSoundPool, setSoundEnabled(true) and non-zero sound ids, and AppData.instance
 * supplies the course, the language tag and the sound-effects setting.
 */
package com.veltario.phrasalverbs.examples;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.dialogs.EditWordDialog;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model2.Word;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

public class MeaningCard {

    protected Context context;
    /**
     * A negative value means populate skips wiring the edit button. The value is also handed to
     * EditWordDialog.
     */
    private int position = -1;
    private String phrase;
    private LinearLayout container;
    private TextView meaningTitle;
    private TextView meaningText;
    private ImageView editButton;
    private ImageView speakerIcon;
    private TextView googleTranslateText;
    private ImageView googleTranslateImage;
    private ImageView showTranslationButton;
    private LinearLayout translationLayout;
    private TextView editTarget;
    private Word phrasalVerb;
    private LinearLayout parentView;
    private View translationView;
    private AVLoadingIndicatorView loadingIndicator;
    private LinearLayout cloud;
    private SoundPool sp;
    private boolean soundEnabled = false;
    /**
     * A value of 0 means no sound id has been set, and playSound ignores it.
     */
    private int cloudSoundId = 0;
    private int loadingSoundId = 0;

    public MeaningCard(Context context, int position) {
        this.context = context;
    }

    public MeaningCard(Context context, LinearLayout parentView, Word phrasalVerb, TextView editTarget,
                       int position, int color) {
        this.context = context;
        this.parentView = parentView;
        this.phrasalVerb = phrasalVerb;
        this.editTarget = editTarget;
        this.position = position;
    }

    /**
     * Points translationView at the Google Translate text view so EditWordDialog receives it. This
     * must run after findViews, which is why refresh repeats both steps.
     */
    private void bindTranslationView() {
        translationView = googleTranslateText;
    }

    private void findLoadingIndicator() {
        loadingIndicator = parentView.findViewById(R.id.avi_1);
    }

    /**
     * INVISIBLE keeps the layout's space while it is hidden, so nothing shifts when it reappears.
     * cloud and loadingIndicator must already have been found, which populate does.
     */
    private void showLoadingThenReveal(final LinearLayout layout, final AVLoadingIndicatorView indicator, boolean shouldPlaySoundWhileLoading) {
        layout.setVisibility(View.INVISIBLE);
        indicator.setVisibility(View.VISIBLE);

        if (shouldPlaySoundWhileLoading) {
            playSound(loadingSoundId);
        }

        indicator.show();
        // The no-argument Handler uses the calling thread's Looper, so this must be called on a
        // thread that has one, such as the main thread. The reveal follows 1500 ms later.
        new Handler().postDelayed(() -> hideLoadingAndReveal(layout, indicator), 1500);
    }

    /**
     * The cloud sound plays only if the AppData sound-effects setting is on and playSound's own
     * conditions are also met.
     */
    private void hideLoadingAndReveal(final LinearLayout layout, final AVLoadingIndicatorView indicator) {
        indicator.hide();
        layout.setVisibility(View.VISIBLE);
        animateReveal(layout);
    }

    /**
     * Inflating with a null parent means the XML root's layout params are not applied, and addView
     * uses default params. findViewById returns the first match, so if populate runs twice on one
     * container, the earlier layout's views are the ones bound.
     */
    private void addMeaningLayout() {
        LayoutInflater li = LayoutInflater.from(context);
        LinearLayout meaningLayout = (LinearLayout) li.inflate(R.layout.meaning_layout, null, false);
        container.addView(meaningLayout);
    }

    /**
     * Uses the same rule as the example cards: the link is shown only with a network and a
     * selected course.
     */
    private void updateTranslationVisibility() {
        if (isNetworkAvailable() && AppData.instance.getCourse() != null) {
            translationLayout.setVisibility(View.VISIBLE);
        } else {
            translationLayout.setVisibility(View.GONE);
        }
    }

    private void animateReveal(final LinearLayout layout) {
        final Animation animationController = AnimationUtils.loadAnimation(context, R.anim.to_example_cloud);
        layout.startAnimation(animationController);
        if (AppData.instance.isSoundEffects(context)) {
            playSound(cloudSoundId);
        }
    }

    private void hideCloud() {
        cloud = parentView.findViewById(R.id.cloud);
        cloud.setVisibility(View.GONE);
    }

    //play sound
    private void playSound(int id) {
        // Both channels play at full volume, with priority 0, no loop (0) and normal rate (1).
        // Nothing plays without a pool, with sound disabled, or with an id of 0.
        if (soundEnabled && sp != null && id != 0) {
            sp.play(id, 1, 1, 0, 0, 1);
        }
    }

    private void setupEditButton() {
        if (editButton != null) {
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new EditWordDialog(context, phrasalVerb, position, meaningText, editTarget, translationView);
                }
            });
        }
    }

    /**
     * Icons are picked by language tag: a tag containing #male draws from five images, #female
     * from four, and any other tag or a null tag from all nine. Any exception is caught and
     * reported in a toast that says whether the view lookup failed.
     */
    private void setSpeakerIcon() {
        try {
            speakerIcon = parentView.findViewById(R.id.speaker_icon);

            ArrayList<Integer> speakerIcons = new ArrayList<>();
            if (AppData.instance.getLanguageTag() != null) {
                if (AppData.instance.getLanguageTag().contains("#male")) {
                    speakerIcons.add(R.drawable.ic_invite_1);
                    speakerIcons.add(R.drawable.ic_invite_2);
                    speakerIcons.add(R.drawable.ic_invite_4);
                    speakerIcons.add(R.drawable.ic_invite_6);
                    speakerIcons.add(R.drawable.ic_invite_8);
                } else if (AppData.instance.getLanguageTag().contains("#female")) {
                    speakerIcons.add(R.drawable.ic_invite_3);
                    speakerIcons.add(R.drawable.ic_invite_5);
                    speakerIcons.add(R.drawable.ic_invite_7);
                    speakerIcons.add(R.drawable.ic_invite_9);
                } else {
                    speakerIcons.add(R.drawable.ic_invite_1);
                    speakerIcons.add(R.drawable.ic_invite_2);
                    speakerIcons.add(R.drawable.ic_invite_3);
                    speakerIcons.add(R.drawable.ic_invite_4);
                    speakerIcons.add(R.drawable.ic_invite_5);
                    speakerIcons.add(R.drawable.ic_invite_6);
                    speakerIcons.add(R.drawable.ic_invite_7);
                    speakerIcons.add(R.drawable.ic_invite_8);
                    speakerIcons.add(R.drawable.ic_invite_9);
                }
            } else {
                speakerIcons.add(R.drawable.ic_invite_1);
                speakerIcons.add(R.drawable.ic_invite_2);
                speakerIcons.add(R.drawable.ic_invite_3);
                speakerIcons.add(R.drawable.ic_invite_4);
                speakerIcons.add(R.drawable.ic_invite_5);
                speakerIcons.add(R.drawable.ic_invite_6);
                speakerIcons.add(R.drawable.ic_invite_7);
                speakerIcons.add(R.drawable.ic_invite_8);
                speakerIcons.add(R.drawable.ic_invite_9);
            }

            // Math.random() is below 1, so the index ranges from 0 to size-1. For example, with
            // four icons a value of 0.99 gives 3.96, which truncates to 3.
            speakerIcon.setImageResource(speakerIcons.get((int) (Math.random() * speakerIcons.size())));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "speakerIcon = null: " + (speakerIcon == null), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This and the next two hooks do nothing here, so a subclass can override them.
     */
    public void onWordChanged(String text) {

    }

    public void onMeaningChanged(String text) {

    }

    public void onLoadingChanged(boolean loading) {

    }

    public void setLoadingSoundId(int id) {
        this.loadingSoundId = id;
    }

    /**
     * Sets the meaning text from the phrase given to setPhrase. Without that call the text is
     * null.
     */
    public void setupTranslationClick() {
        meaningText.setText(phrase);
        translationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                String url0 = "https://translate.google.com/?ui=tob&sl=en&tl=";
                // The course is read at click time, so the tl value in the URL is the course
                // selected then.
                String url1 = AppData.instance.getCourse().getCode();
                String url2 = Uri.encode(phrase);
                String url3 = "&op=translate";
                WebView wv = new WebView(context);
                wv.loadUrl(url0 + url1 + "&text=" + url2 + "%0A" + url3);
                wv.getSettings().setJavaScriptEnabled(true);

                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        wv.loadUrl(url);
                        return true;
                    }
                });
                dialogBuilder.setView(wv);
                dialogBuilder.setNegativeButton(
                        context.getResources().getString(R.string.ok_text),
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

    public ImageView getEditButton() {
        return editButton;
    }

    public TextView getMeaningText() {
        return meaningText;
    }

    /**
     * AppData.load runs first so that later reads of AppData.instance see loaded data. The layout
     * must be added before findViews can find its views, and bindTranslationView must come after
     * findViews.
     */
    public void populate() {
        AppData.load(context);
        addMeaningLayout();
        setSpeakerIcon();
        findLoadingIndicator();
        hideCloud();

        findViews();
        if (position >= 0) {
            setupEditButton();
        }
        bindTranslationView();
        updateTranslationVisibility();
    }

    /**
     * Only valid after populate, which sets cloud and loadingIndicator. The loading sound is
     * always requested here.
     */
    public void showLoading() {
        showLoadingThenReveal(cloud, loadingIndicator, true);
    }

    /**
     * SRC_IN tints the Google Translate icon's opaque pixels with the same translation color used
     * for its text.
     */
    protected void findViews() {
        meaningTitle = container.findViewById(R.id.meaning);
        meaningText = container.findViewById(R.id.meaning_text);
        editButton = container.findViewById(R.id.edit_button);
        translationLayout = container.findViewById(R.id.translation_layout);
        googleTranslateText = container.findViewById(R.id.google_translate_text);
        googleTranslateText.setTextColor(context.getResources().getColor(R.color.color_translation_meaning));
        googleTranslateImage = container.findViewById(R.id.google_translate_image);
        googleTranslateImage.setColorFilter(ContextCompat.getColor(context, R.color.color_translation_meaning), PorterDuff.Mode.SRC_IN);
        showTranslationButton = container.findViewById(R.id.show_translation_button);
    }

    /**
     * Re-looks up views in the current container and rebinds translationView. It does not inflate
     * a layout or reattach listeners.
     */
    public void refresh() {
        findViews();
        bindTranslationView();
    }

    //check if a network is available
    public boolean isNetworkAvailable() {
        // A network that is still connecting counts as available, and a null active network gives
        // false.
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    public void setPhrase(String phrase) {
        this.phrase = phrase;
    }

    /**
     * Must be set before populate, findViews or refresh, since all of them search this layout.
     */
    public void setContainer(LinearLayout container) {
        this.container = container;
    }

    public void setCloudSoundId(int cloudSoundId) {
        this.cloudSoundId = cloudSoundId;
    }

    public void setSoundPool(SoundPool sp) {
        this.sp = sp;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

}

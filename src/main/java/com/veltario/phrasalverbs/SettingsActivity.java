/*
 * Shows and edits the preferences held in AppData: the guide, sound, vibration and notification
 * switches, a text-to-speech voice, a translation language picked from a row of flags, and a
 * reminder schedule. It also offers entry points to the intro and to a progress reset. onCreate
 * loads AppData, then initViews fills every control from it and attaches listeners that write each
 * change straight back to AppData.instance. initViews runs again after every notification toggle,
 * so it rebuilds the speech engine and the flag row rather than adding to them. onPause saves
 * AppData and onResume reloads it.
 */
package com.veltario.phrasalverbs;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.course.Language;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.GuideData;
import com.veltario.phrasalverbs.dialogs.ResetProgressDialog;
import com.veltario.phrasalverbs.dialogs.SelectVoiceDialog;
import com.veltario.phrasalverbs.examples.AssetDatabaseHelper;
import com.veltario.phrasalverbs.examples.FlagController;
import com.veltario.phrasalverbs.examples.SpeechHelper;
import com.veltario.phrasalverbs.examples.VibrationHelper;
import com.veltario.phrasalverbs.notifications.NotificationScheduler;

import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;

public class SettingsActivity extends AppCompatActivity {
    private Switch guideSwitch;
    private Switch soundSwitch;
    private Switch vibrateSwitch;

    private Switch notificationsSwitch;
    private LinearLayout scheduleArea;
    private LinearLayout messageArea;

    private LinearLayout showIntroLayout;
    private LinearLayout resetProgressLayout;
    private LinearLayout voiceLayout;

    private TextView voiceText;
    /**
     * Only one engine is kept at a time. initTextToSpeech shuts down the old one on a rebuild,
     * onDestroy shuts down the current one, and the voice dialog is handed this instance.
     */
    private TextToSpeech textToSpeech;

    /**
     * Holds the language last tapped in the flag row, or the stored course when the screen is
     * built. It is kept while the translation box is unchecked, so checking the box again in the
     * same pass restores that choice.
     */
    private Language selectedLanguage;

    /**
     * Finds every control, fills it from AppData.instance and attaches its listeners. A second
     * call replaces the single listener on each switch and layout rather than adding another,
     * because the Android set...Listener methods keep only the last one.
     */
    private void initViews () {
        showIntroLayout = findViewById(R.id.show_intro_layout);
        guideSwitch = findViewById(R.id.switch_show_guide);
        voiceLayout = findViewById(R.id.voice_layout);

        voiceText = findViewById(R.id.voice);

        soundSwitch = findViewById(R.id.switch_sound_effects);
        notificationsSwitch = findViewById(R.id.switch_send_notifications);
        vibrateSwitch = findViewById(R.id.switch_vibrate);
        resetProgressLayout = findViewById(R.id.reset_progress_layout);
        scheduleArea = findViewById(R.id.schedule_area);
        messageArea = findViewById(R.id.message_area);

        initTextToSpeech();
        // The guide switch is bound to the show-guides setting, both here and in its listener.
        // These setChecked calls run before this pass's listeners are attached, and setting an
        // unchanged value fires no callback.
        guideSwitch.setChecked(AppData.instance.isShowGuide(SettingsActivity.this));
        soundSwitch.setChecked(AppData.instance.isSoundEffects(SettingsActivity.this));
        vibrateSwitch.setChecked(AppData.instance.isVibrate(SettingsActivity.this));
        notificationsSwitch.setChecked(AppData.instance.isSendNotifications(SettingsActivity.this));
        // The reminder schedule area is shown only while the stored notifications setting is on.
        setScheduleVisible(AppData.instance.isSendNotifications(SettingsActivity.this));

        showIntroLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this,
                        IntroActivity.class);
                startActivity(intent);
            }
        });

        guideSwitch.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                // The value is read back from the switch, which equals isChecked at this point.
                AppData.instance.setShowGuide(SettingsActivity.this, guideSwitch.isChecked());
                VibrationHelper.vibrate(SettingsActivity.this, 50L);
                // Turning guides on resets them only when GuideData is already loaded. GuideData
                // is then reloaded from storage so the flags below change the latest copy, and it
                // is saved at the end. Turning guides off resets none of them.
                if (isChecked && GuideData.guides != null) {
                    // reset all guides
                    GuideData.load(SettingsActivity.this);
                    // Each listed guide is marked not done so it shows again. A guide key is reset
                    // only if it is listed here.
                    GuideData.guides.get("Learn_fragment_goal").setDone(false);
                    GuideData.guides.get("Learn_fragment_flashcard").setDone(false);

                    GuideData.guides.get("Vocs_enable_word").setDone(false);
                    GuideData.guides.get("Vocs_enable_level").setDone(false);
                    GuideData.guides.get("Vocs_open_voc").setDone(false);

                    GuideData.guides.get("Test_fragment_open_test").setDone(false);
                    GuideData.guides.get("Test_question").setDone(false);
                    GuideData.guides.get("Test_answer").setDone(false);
                    GuideData.guides.get("Test_check").setDone(false);
                    GuideData.guides.get("Test_score").setDone(false);

                    GuideData.guides.get("Lesson0_word").setDone(false);
                    GuideData.guides.get("Lesson0_meaning").setDone(false);
                    GuideData.guides.get("Lesson0_example").setDone(false);
                    GuideData.guides.get("Lesson0_long_press").setDone(false);
                    GuideData.guides.get("Lesson0_skip").setDone(false);
                    GuideData.guides.get("Lesson0_continue").setDone(false);

                    GuideData.guides.get("Lesson1_question").setDone(false);
                    GuideData.guides.get("Lesson1_answer").setDone(false);
                    GuideData.guides.get("Lesson1_check").setDone(false);

                    GuideData.guides.get("Lesson2_read_question").setDone(false);
                    GuideData.guides.get("Lesson2_answer").setDone(false);
                    GuideData.guides.get("Lesson2_description").setDone(false);
                    GuideData.guides.get("Lesson2_tip").setDone(false);
                    GuideData.guides.get("Lesson2_undo").setDone(false);
                    GuideData.save(SettingsActivity.this);
                }
            }
        });

        // Choosing a voice needs Android 5.0 or later. Below that the row is hidden, has no
        // listener, and its label is never filled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            updateVoiceText();
            voiceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectVoiceDialog dialog = new SelectVoiceDialog(SettingsActivity.this,
                            textToSpeech, findViewById(R.id.voice));
                    dialog.show();
                }
            });
        } else {
            voiceLayout.setVisibility(View.GONE);
        }

        soundSwitch.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                AppData.instance.setSoundEffects(SettingsActivity.this, soundSwitch.isChecked());
                // Each switch stores its new value first and then gives a short vibration as
                // feedback.
                VibrationHelper.vibrate(SettingsActivity.this, 50L);
            }
        });

        vibrateSwitch.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                AppData.instance.setVibrateEnabled(SettingsActivity.this, vibrateSwitch.isChecked());
                VibrationHelper.vibrate(SettingsActivity.this, 50L);
            }
        });

        resetProgressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reset reloads AppData from disk, so a language picked here is saved first.
                AppData.save(SettingsActivity.this);
                ResetProgressDialog resetProgressDialog =
                        new ResetProgressDialog(SettingsActivity.this);
                resetProgressDialog.show();
            }
        });

        notificationsSwitch.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                // Turning notifications on stores the choice, shows the schedule area and a
                // message card, and schedules two reminders. Turning them off hides the card, and
                // nothing in this listener cancels reminders.
                AppData.instance.setSendNotifications(SettingsActivity.this, notificationsSwitch.isChecked());
                setScheduleVisible(notificationsSwitch.isChecked());
                if (notificationsSwitch.isChecked()) {
                    showMessageCard();
                    // Sets the reminders the main screen would set at its next start.
                    new NotificationScheduler(SettingsActivity.this, 100).schedule();
                    new NotificationScheduler(SettingsActivity.this, 400).schedule();
                } else {
                    messageArea.setVisibility(View.GONE);
                }
                // The rerun re-reads every control from AppData, recreates the speech engine,
                // rebuilds the flag row and resets selectedLanguage to the stored course.
                initViews();
                VibrationHelper.vibrate(SettingsActivity.this, 50L);
            }
        });

        // Read from the stored course before the flag row is built, because the row uses it for
        // its initial selection.
        selectedLanguage = AppData.instance.getCourse();
        setupTranslationToggle();
    }

    /**
     * Rebuilds the flag row from scratch. The old views are removed first, so reruns of initViews
     * do not add duplicate flags.
     */
    private void populateFlags() {
        Language languageSelected = selectedLanguage;
        FlowLayout flowLayout = findViewById(R.id.flag_flow_layout);
        flowLayout.removeAllViews();
        ArrayList<FlagController> flagControllers = new ArrayList<>();
        for (final Language language : AssetDatabaseHelper.getLanguages()) {
            LayoutInflater inflater = LayoutInflater.from(SettingsActivity.this);
            final LinearLayout flagLayout = (LinearLayout) inflater.inflate(
                    R.layout.layout_flag, null, false);
            final FlagController controller = new FlagController(SettingsActivity.this,
                    flagLayout, language);
            controller.bind();
            // A flag starts selected when its language is the same object as selectedLanguage.
            // When selectedLanguage is null, no flag starts selected.
            if (languageSelected != null && language == languageSelected) {
                controller.setSelected(true);
            } else {
                controller.setSelected(false);
            }
            flagLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // By the time a flag is tapped, flagControllers holds every flag of this
                    // build. All of them are cleared before the tapped one is selected and stored
                    // as the course.
                    for (FlagController c : flagControllers) {
                        c.setSelected(false);
                    }
                    controller.setSelected(true);
                    selectedLanguage = language;
                    AppData.instance.setCourse(language);
                }
            });
            flagControllers.add(controller);
            flowLayout.addView(flagLayout);
        }
    }

    private void applyLightStatusBarTheme() {
        // for Android 6.0 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // change the status bar icons tint to black
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
            // change the bar to background color
            getWindow().setStatusBarColor(getResources().getColor(R.color.appBackgroundColor, null));
        }
    }

    private void applyDarkStatusBarTheme() {
        // for Android 6.0 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // change the status bar icons tint to white
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
            // change the bar to background color
            getWindow().setStatusBarColor(getResources().getColor(R.color.appBackgroundColor, null));
            // Set toolbar text color to white
            Toolbar toolbar = findViewById(R.id.my_toolbar);
            toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
            Drawable drawable = toolbar.getNavigationIcon();
            if (drawable != null)
                drawable.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        }
    }
    /**
     * The translation checkbox starts checked exactly when a course is stored, and the flag row is
     * visible only while the box is checked.
     */
    private void setupTranslationToggle() {
        populateFlags();
        final LinearLayout flagLayout = findViewById(R.id.flag_layout);
        final CheckBox checkBox = findViewById(R.id.checkbox_show_translation);
        checkBox.setChecked(AppData.instance.getCourse() != null);
        if (checkBox.isChecked()) {
            flagLayout.setVisibility(View.VISIBLE);
        } else {
            flagLayout.setVisibility(View.GONE);
        }
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking the box stores selectedLanguage as the course. If the screen was built
                // with no course, that value is null until a flag is tapped. Unchecking clears the
                // stored course but keeps selectedLanguage.
                if (checkBox.isChecked()) {
                    AppData.instance.setCourse(selectedLanguage);
                    flagLayout.setVisibility(View.VISIBLE);
                } else {
                    AppData.instance.setCourse(null);
                    flagLayout.setVisibility(View.GONE);
                }
                VibrationHelper.vibrate(SettingsActivity.this, 50L);
            }
        });
    }

    /**
     * Runs once from onCreate and not from initViews, so toggling notifications does not rebuild
     * the schedule table. The table is given the save button before it is shown.
     */
    private void setupSaveButton() {
        Button saveButton = findViewById(R.id.save_button);
        LinearLayout tableContainer = findViewById(R.id.schedule_table_layout);
        ScheduleTable scheduleTable = new ScheduleTable(this, tableContainer);
        scheduleTable.setSaveButton(saveButton);
        scheduleTable.show();
    }

    private void setScheduleVisible(boolean visible) {
        if (visible) {
            scheduleArea.setVisibility(View.VISIBLE);
        } else {
            scheduleArea.setVisibility(View.GONE);
        }
    }

    private void initTextToSpeech() {
        // A rebuild replaces the engine, so the previous one is shut down first.
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // A failed start only shows a toast. The engine is still kept and handed to the
                // voice dialog.
                if (status != TextToSpeech.SUCCESS) {
                    Toast.makeText(SettingsActivity.this, "This feature does not supported on your device",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The voice label shows the country code that SpeechHelper derives from the stored language
     * tag, or nothing when no tag is stored.
     */
    private void updateVoiceText() {
        if (AppData.instance.getLanguageTag() != null) {
            voiceText.setText(SpeechHelper.countryCodeFromVoice(AppData.instance.getLanguageTag()));
        } else {
            voiceText.setText("");
        }
    }

    /**
     * The area is cleared first, so turning notifications on repeatedly still leaves a single
     * card. The close button only hides the area, and the card itself is removed on the next call.
     */
    private void showMessageCard() {
        messageArea.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(SettingsActivity.this);
        RelativeLayout messageLayout = (RelativeLayout) inflater.inflate(R.layout.message_layout,
                null, false);
        ImageButton closeButton = messageLayout.findViewById(R.id.button_close_message);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageArea.setVisibility(View.GONE);
            }
        });

        messageArea.addView(messageLayout);
        messageArea.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getResources().getString(R.string.settings));
        }

        // AppData must be loaded before initViews, which reads every control's state from
        // AppData.instance.
        AppData.load(this);
        initViews();
        setupSaveButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Shuts down whichever engine initViews created last.
        textToSpeech.shutdown();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            applyDarkStatusBarTheme();
        } else {
            applyLightStatusBarTheme();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the stored data each time the screen returns, which on first start repeats the
        // load in onCreate. The controls are not refilled from the reloaded data here.
        AppData.load(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing saves the in-memory AppData, including a course chosen in the flag row.
        AppData.save(this);
    }
}

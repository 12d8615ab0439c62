/*
 * Each test builds SettingsActivity against the shared AppData.instance and checks what is stored
 * by rebuilding the screen or reloading AppData. The tests also cover the guide switch resetting
 * finished guides and the intro replay. Alarm scheduling follows the notification switch and the
 * schedule grid, and the speech engine is shut down when the screen is rebuilt or destroyed.
 * @After puts back the default time zone and every shared setting a test changes.
 */
package com.veltario.phrasalverbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.course.Language;
import com.veltario.phrasalverbs.examples.AssetDatabaseHelper;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.GuideData;
import com.veltario.phrasalverbs.model2.Word;
import com.veltario.phrasalverbs.notifications.NotificationsTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The settings screen: its switches, translation and voice kept across a restart, the schedule
 * grid, and the progress reset.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Registered with the shadow speech engine, picked in the voice dialog, and expected back as
     * the stored language tag.
     */
    private static final String VOICE = "en-gb-x-gbb#male_1-local";
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreTheSharedInstance() {
        Context context = RuntimeEnvironment.getApplication();
        TimeZone.setDefault(zone);
        // Sound, vibration, notifications and guides go back on; the first test expects one click
        // to turn each of the first three off.
        AppData.instance.setSoundEffects(context, true);
        AppData.instance.setVibrateEnabled(context, true);
        AppData.instance.setSendNotifications(context, true);
        AppData.instance.setShowGuide(context, true);
        AppData.instance.setCourse(null);
        AppData.instance.setLanguageTag(null);
        AppData.instance.setBookmarks(new HashSet<Word>());
        // Clears Monday's midnight cell, the one the schedule test turns on.
        AppData.instance.getSchedule().get(1).set(0, false);
    }

    private static int flagIndex(Language language) {
        // Flags are laid out in the order of getLanguages, so a language's index there is its
        // child index. A missing language gives -1, so getChildAt returns null and the click
        // throws.
        return AssetDatabaseHelper.getLanguages().indexOf(language);
    }

    @Test
    public void switchesTranslationAndVoiceAreKeptAcrossARestart() {
        // Added before the screen is built, so the voice dialog can list it.
        ShadowTextToSpeech.addVoice(new Voice(VOICE, Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, new HashSet<String>()));
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();

        settings.findViewById(R.id.switch_sound_effects).performClick();
        settings.findViewById(R.id.switch_vibrate).performClick();
        settings.findViewById(R.id.switch_send_notifications).performClick();
        // With notifications off, the schedule grid is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.schedule_area).getVisibility());

        settings.findViewById(R.id.checkbox_show_translation).performClick();
        // Turning translation on reveals the flag list.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.flag_layout).getVisibility());
        ViewGroup flags = settings.findViewById(R.id.flag_flow_layout);
        flags.getChildAt(flagIndex(Language.SPANISH)).performClick();

        settings.findViewById(R.id.voice_layout).performClick();
        Dialog voiceDialog = ShadowDialog.getLatestDialog();
        RecyclerView voices = voiceDialog.findViewById(R.id.rv_male);
        // Robolectric lays out nothing in the dialog by itself; without this measure and layout,
        // getChildAt(0) returns null.
        voices.measure(0, 0);
        voices.layout(0, 0, 1000, 1000);
        voices.getChildAt(0).findViewById(R.id.voice_name).performClick();
        voiceDialog.findViewById(R.id.button_save).performClick();
        assertEquals("GB", ((TextView) settings.findViewById(R.id.voice)).getText().toString());

        controller.pause().stop().destroy();
        // Clears the course in memory, so the rebuilt screen can only show Spanish by reading the
        // stored value.
        AppData.instance.setCourse(null);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        assertFalse(((Switch) settings.findViewById(R.id.switch_sound_effects)).isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.switch_vibrate)).isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.switch_send_notifications)).isChecked());
        assertTrue(((Switch) settings.findViewById(R.id.switch_show_guide)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.checkbox_show_translation)).isChecked());
        flags = settings.findViewById(R.id.flag_flow_layout);
        assertTrue(flags.getChildAt(flagIndex(Language.SPANISH)).isSelected());
        assertFalse(flags.getChildAt(flagIndex(Language.FRENCH)).isSelected());
        assertEquals("fran\u00e7ais", ((TextView) flags.getChildAt(flagIndex(Language.FRENCH)).findViewById(R.id.flag_name)).getText().toString());
        assertEquals(Language.SPANISH, AppData.instance.getCourse());
        assertEquals(VOICE, AppData.instance.getLanguageTag());
        assertEquals("GB", ((TextView) settings.findViewById(R.id.voice)).getText().toString());
    }

    @Test
    public void introReplaysAndGuidesTurnedBackOnShowAgain() {
        Context context = RuntimeEnvironment.getApplication();
        GuideData.load(context);
        // Marks one guide done and saves it, so turning guides back on has a finished guide to
        // reset.
        GuideData.guides.get("Lesson0_word").setDone(true);
        GuideData.save(context);
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);

        settings.findViewById(R.id.show_intro_layout).performClick();
        assertEquals(IntroActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Off and then on: turning guides on must clear every done flag, checked through a fresh
        // load.
        settings.findViewById(R.id.switch_show_guide).performClick();
        assertFalse(AppData.instance.isShowGuide(context));
        settings.findViewById(R.id.switch_show_guide).performClick();

        assertTrue(AppData.instance.isShowGuide(context));
        assertFalse(GuideData.load(context).get("Lesson0_word").isDone());
    }

    @Test
    public void turningNotificationsOnOrSavingTheScheduleSetsTheAlarms() {
        // before today's last lesson, so the test alarm is set too
        NotificationsTest.localHour(10);
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE));
        settings.findViewById(R.id.switch_send_notifications).performClick();
        // Turning notifications off cancels every alarm; turning them back on schedules 8.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        settings.findViewById(R.id.switch_send_notifications).performClick();
        assertEquals(8, alarms.getScheduledAlarms().size());

        LinearLayout grid = settings.findViewById(R.id.schedule_layout);
        View save = settings.findViewById(R.id.save_button);
        // Save stays disabled until the grid changes, and is disabled again after saving.
        assertFalse(save.isEnabled());

        // Monday's row (index 1), hour 0: the first cell after the day name.
        ((ViewGroup) grid.getChildAt(1)).getChildAt(1).performClick();
        assertTrue(save.isEnabled());
        save.performClick();

        assertFalse(save.isEnabled());
        // Reloaded from storage: Monday at hour 0 must now be stored as on.
        assertTrue(AppData.load(settings).getSchedule().get(1).get(0));
        boolean mondayAtMidnight = false;
        // Trigger times are read in the default time zone, the one localHour set.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(alarm.triggerAtTime);
            mondayAtMidnight |= time.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY && time.get(Calendar.HOUR_OF_DAY) == 0;
        }
        assertTrue(mondayAtMidnight);

        settings.findViewById(R.id.hour_12).performClick();
        // The last row of the grid holds the hour labels; child 8 reads 2 pm in 12-hour mode and
        // 14 in 24-hour mode.
        ViewGroup labels = (ViewGroup) grid.getChildAt(grid.getChildCount() - 1);
        assertEquals("2\npm", ((TextView) labels.getChildAt(8)).getText().toString());
        settings.findViewById(R.id.hour_24).performClick();
        assertEquals("14", ((TextView) labels.getChildAt(8)).getText().toString());
    }

    @Test
    public void aRebuildOrLeavingTheScreenShutsDownTheSpeechEngine() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Toggling notifications creates a new speech engine, and the first one must be shut down.
        controller.get().findViewById(R.id.switch_send_notifications).performClick();
        assertTrue(shadowOf(first).isShutdown());

        TextToSpeech second = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Destroying the screen shuts down the engine it held last.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(second).isShutdown());
    }

    @Test
    public void resetPutsEveryWordBackToNewAndKeepsTheOtherSettings() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new AssetDatabaseHelper(context, "phrasal_verbs_words_progress.db", 1).getWritableDatabase();
        // Sets non-new values on the rows with _id below 3, so the reset has rows to change.
        db.execSQL("UPDATE table_words_progress SET is_learning = ?, repeat_calc = ?, next_repeat_date = ? WHERE _id < ?",
                new Object[]{0, 7, 1700000000000L, 3});
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // A bookmark in the shared set, which the reset must clear.
        AppData.instance.getBookmarks().add(new Word(0, "take on", "basic", new ArrayList<String>(),
                new ArrayList<ArrayList<String>>(), null, true, 4, null, null, null));
        ((ViewGroup) settings.findViewById(R.id.flag_flow_layout)).getChildAt(flagIndex(Language.FRENCH)).performClick();

        settings.findViewById(R.id.reset_progress_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_reset).performClick();
        // The reset finishes on the main looper within 300 ms of the confirm click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // Counts rows that differ from the new-word state in any column; after the reset none may
        // be left.
        Cursor rows = db.rawQuery("SELECT COUNT(*) FROM table_words_progress WHERE is_learning != 1 OR repeat_calc != 0"
                + " OR first_repeat_date != 0 OR mastered_date != 0 OR next_repeat_date != 0", null);
        rows.moveToFirst();
        assertEquals(0, rows.getInt(0));
        rows.close();
        assertTrue(AppData.load(context).getBookmarks().isEmpty());
        // The course chosen before the reset is still set, and the confirm dialog has closed.
        assertEquals(Language.FRENCH, AppData.instance.getCourse());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}

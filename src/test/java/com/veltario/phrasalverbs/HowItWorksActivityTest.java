/*
 * Checks the how-it-works screen under Robolectric. The first test computes each expected label
 * from the current clock and the default locale, using the same calls the screen would need. The
 * second test forces night mode and prepares the options menu twice, checking each time that the
 * light status bar flag stays cleared. Night mode is written straight into AppCompatDelegate's
 * static field and put back in a finally block, so later tests in the same process see the mode
 * they started with.
 */
package com.veltario.phrasalverbs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.veltario.phrasalverb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HowItWorksActivityTest {

    /**
     * Casts to TextView, so the id must name a TextView in the activity's layout or the cast
     * throws.
     */
    private static String text(HowItWorksActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheNextDaysTheCountsTheCopyrightYearAndTheVersion() {
        HowItWorksActivity activity = Robolectric.setupActivity(HowItWorksActivity.class);

        Calendar day = Calendar.getInstance();
        // Medium style in the default locale; the screen's dates must be formatted this way for
        // the string comparisons to match.
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        assertEquals(format.format(day.getTime()), text(activity, R.id.day_1));
        day.add(Calendar.DATE, 3);
        assertEquals(format.format(day.getTime()), text(activity, R.id.day_4));
        assertEquals("80-90\nwords", text(activity, R.id.words_20_30));
        assertEquals("Copyright © 2019-" + day.get(Calendar.YEAR), text(activity, R.id.all_right_reserved));
        assertEquals("Version 1.0 (1)", text(activity, R.id.version));
    }

    @Test
    public void nightModeKeepsLightIconsOnTheDarkBarEachTimeTheMenuIsPrepared() throws Exception {
        // Saved so the finally block can restore the process-wide default.
        int mode = AppCompatDelegate.getDefaultNightMode();
        defaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        try {
            HowItWorksActivity activity = Robolectric.setupActivity(HowItWorksActivity.class);
            // Two passes show that the flag stays cleared on every menu preparation, not only the
            // first.
            for (int prepared = 0; prepared < 2; prepared++) {
                activity.invalidateOptionsMenu();
                // invalidateOptionsMenu only posts work to the main looper; idling runs it before
                // the flags are read.
                shadowOf(Looper.getMainLooper()).idle();
                // The mask keeps one bit. A result of 0 means the light-status-bar flag is off, so
                // the icons stay light on the dark bar.
                assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } finally {
            defaultNightMode(mode);
        }
    }

    /**
     * The mode SplashActivity sets, stored without setDefaultNightMode's recreation of the screens
     * that earlier tests left open.
     */
    private static void defaultNightMode(int mode) throws Exception {
        // The field is private and static, hence setAccessible and setInt with a null target. If
        // the library renames it, getDeclaredField throws NoSuchFieldException and the test fails.
        Field field = AppCompatDelegate.class.getDeclaredField("sDefaultNightMode");
        field.setAccessible(true);
        field.setInt(null, mode);
    }
}

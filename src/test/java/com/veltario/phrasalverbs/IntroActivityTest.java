/*
 * Walks the intro slider with its own buttons, found by their label text through
 * MainActivityTest.withText. Five clicks on next each advance the pager one page while done stays
 * hidden. On the last page next is gone, and done starts MainActivity and records in AppData that
 * the intro was shown.
 */
package com.veltario.phrasalverbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.model.AppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void nextWalksTheSixSlidesAndDoneOnTheLastOpensTheMainScreen() {
        IntroActivity intro = Robolectric.setupActivity(IntroActivity.class);
        ViewPager pager = intro.findViewById(R.id.appintro_pager);
        assertEquals(6, pager.getAdapter().getCount());
        // withText returns the first view, depth first, whose text equals the label, or null, in
        // which case the clicks below throw.
        Button next = (Button) MainActivityTest.withText(intro.getWindow().getDecorView(), intro.getString(R.string.appintro_next));
        Button done = (Button) MainActivityTest.withText(intro.getWindow().getDecorView(), intro.getString(R.string.appintro_done));

        // Pages run 0 to 5. Five clicks move from 0 to 5, and slide holds the page expected after
        // each click.
        for (int slide = 1; slide < 6; slide++) {
            assertEquals(View.GONE, done.getVisibility());
            next.performClick();
            // Lets the posted page change run before getCurrentItem is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(slide, pager.getCurrentItem());
        }
        assertEquals(View.GONE, next.getVisibility());
        // The commitment slide's title must be among the pager's views once the last page is
        // reached.
        assertNotNull(MainActivityTest.withText(pager, intro.getString(R.string.intro_value_commitment_title)));

        done.performClick();
        Intent started = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(AppData.instance.isIntroShown(intro));
    }
}

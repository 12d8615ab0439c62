/*
 * Builds a ViewPager in a bare FragmentActivity and gives it a FragmentTabsAdapter holding two
 * fragments with titles. It then selects the second page and checks the count, the title, which
 * fragment is returned, and which page has its menu visible.
 */
package com.veltario.phrasalverbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until MyApplication builds
public class FragmentTabsAdapterTest {

    @Test
    public void pagerShowsEachTabsOwnFragmentUnderItsTitle() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        ViewPager pager = new ViewPager(activity);
        // The pager needs an id, because the fragment manager adds the page fragments into a
        // container by its id.
        pager.setId(View.generateViewId());
        activity.setContentView(pager);
        FragmentTabsAdapter adapter = new FragmentTabsAdapter(activity.getSupportFragmentManager());
        Fragment learn = new Fragment();
        Fragment tests = new Fragment();
        adapter.addFragment(learn, "Learn");
        adapter.addFragment(tests, "Tests");
        pager.setAdapter(adapter);
        // false jumps to the page without smooth scrolling, so it is current at once.
        pager.setCurrentItem(1, false);
        // Idling runs the pending fragment transaction that adds the pages.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, adapter.getCount());
        assertEquals("Tests", adapter.getPageTitle(pager.getCurrentItem()));
        assertSame(tests, adapter.getItem(1));
        // The current page is added with its menu shown, and the other page's menu is hidden.
        assertTrue(tests.isAdded() && tests.isMenuVisible());
        assertFalse(learn.isMenuVisible());
    }
}

/*
 * Drives MoreAppsActivity's RecyclerView of other apps: a click on the first card's Install button
 * starts an ACTION_VIEW intent for that app's store page and saves a user flag in AdsSettings.
 * When no store app can take the market link, the click falls back to the web store address. A
 * view holder's ad placeholder is also checked when the holder is bound to one position and then
 * another. Because the install flag lives on the shared AdsSettings.instance, it is cleared after
 * every test.
 */
package com.veltario.phrasalverbs.moreapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.MoreAppsActivity;
import com.veltario.phrasalverbs.model.AdsSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * More apps: Install opens the store for that app and records it; the cards' ads stay where the
 * adapter puts them.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreAppsTest {

    /**
     * Store query for the first card, with its referrer parameters; it follows either the market
     * scheme or the web store address.
     */
    private static final String IRR_QUERY = "details?id=com.exampledeveloper.irregularverbs"
            + "&referrer=utm_source%3Dmore_apps_sharing%26utm_medium%3Dphrasalverbs";

    @After
    public void restoreTheSharedInstance() {
        // A click on Install sets this flag on the shared settings, so it is cleared for the next
        // test.
        AdsSettings.instance.putUserFlag("irregularverbs", false);
    }

    private static RecyclerView openList() {
        MoreAppsActivity activity = Robolectric.setupActivity(MoreAppsActivity.class);
        RecyclerView list = activity.findViewById(R.id.rv);
        // Robolectric draws no frames, so the list is measured and laid out by hand with a tall
        // bounds; without this, findViewHolderForAdapterPosition has no holder to return.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    @Test
    public void installOpensTheMarketLinkAndRecordsTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        RecyclerView list = openList();
        // AdsSettings.load reads what is stored, so the flag starts unset.
        assertFalse(AdsSettings.load(app).hasUserFlag("irregularverbs"));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button).performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://" + IRR_QUERY, started.getDataString());
        // Reading back through load shows the click persisted the flag rather than only setting it
        // in memory.
        assertTrue(AdsSettings.load(app).hasUserFlag("irregularverbs"));
    }

    @Test
    public void installFallsBackToTheWebStoreWithoutAMarketApp() {
        Application app = RuntimeEnvironment.getApplication();
        // With checks on, starting an intent that no activity resolves fails. Only the web intent
        // is registered, so the market link fails and the click has to fall back to the web
        // address.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + IRR_QUERY));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());

        openList().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button).performClick();

        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void aRecycledCardDropsTheAdOfItsEarlierPosition() {
        RecyclerView list = openList();
        // A second adapter built by hand, so its binding can be driven directly on one holder.
        MoreAppsAdapter adapter = new MoreAppsAdapter(Robolectric.setupActivity(MoreAppsActivity.class), true,
                FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()));
        MoreAppsAdapter.AppViewHolder holder = adapter.onCreateViewHolder(list, 0);
        FrameLayout adSlot = holder.adPlaceholder;

        adapter.onBindViewHolder(holder, 0);
        // Running the main looper's pending work lets the ad view be added to the slot.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, adSlot.getChildCount());

        adapter.onBindViewHolder(holder, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Rebinding the same holder to position 1 empties the slot, so an ad placed for position 0
        // never shows on another card.
        assertEquals(0, adSlot.getChildCount());
    }
}

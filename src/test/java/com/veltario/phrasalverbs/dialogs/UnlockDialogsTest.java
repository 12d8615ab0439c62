/*
 * Drives each rewarded unlock dialog and checks where the unlock is recorded. A test shows a
 * dialog, and watchRewarded idles the main looper so the ad loads, taps the watch button, and
 * idles again so the reward runs. Test unlocks land in the is_open column of the bundled tests
 * database. Level and feature unlocks land in RewardedBonuses timestamps. Tips unlocks stay on the
 * one TipsPanel instance. Expiry is checked by writing past timestamps rather than by waiting.
 */
package com.veltario.phrasalverbs.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.PremiumActivity;
import com.veltario.phrasalverbs.examples.AssetDatabaseHelper;
import com.veltario.phrasalverbs.examples.TipsPanel;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.RewardedBonuses;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * Each rewarded unlock, from its dialog through the ads stand-in's reward to the check that reads
 * it, and its end a day or an hour later.
 */
@RunWith(RobolectricTestRunner.class)
public class UnlockDialogsTest {

    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000, which fits in an int before it is
     * widened to long.
     */
    private static final long HOUR = 60 * 60 * 1000;

    private AppCompatActivity activity;

    @Before
    public void setUp() {
        // A fresh activity per test gives the dialogs a window, and a context for their
        // preferences and databases.
        activity = Robolectric.setupActivity(AppCompatActivity.class);
    }

    /** Lets the stand-in ad load, taps the shown dialog's watch button and lets the video play. */
    private static void watchRewarded() {
        // The VISIBLE check below confirms an ad was served during this idle before the tap; the
        // second idle delivers the reward that the click starts.
        shadowOf(Looper.getMainLooper()).idle();
        View watch = ShadowDialog.getLatestDialog().findViewById(R.id.button_watch_rewarded);
        assertEquals(View.VISIBLE, watch.getVisibility());
        watch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rewardedAdOpensOneTestForGood() {
        int testId = 1;
        FrameLayout adSlot = new FrameLayout(activity);
        // The slot gets a child so the later count of 0 shows that the unlock emptied it.
        adSlot.addView(new View(activity));
        RecyclerView grid = new RecyclerView(activity);
        // isOpen reads the row straight from the database, so 0 here shows the test starts closed.
        assertEquals(0, isOpen(testId));

        // The final true is the argument the no-network test passes as false, where the watch
        // button is hidden; here it lets the rewarded path run.
        new UnlockTestDialog(activity, "", adSlot, grid, new ImageView(activity), testId, true).show();
        watchRewarded();

        assertEquals(1, isOpen(testId));
        assertEquals(activity.getString(R.string.test_has_been_unlocked), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(0, adSlot.getChildCount());
        // Only the paid-for test opens; its neighbour with id 2 stays closed.
        assertEquals(0, isOpen(testId + 1));
    }

    @Test
    public void withoutNetworkTheTestDialogOffersOnlyPremium() {
        new UnlockTestDialog(activity, "", new FrameLayout(activity), new RecyclerView(activity),
                new ImageView(activity), 1, false).show();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.button_watch_rewarded).getVisibility());
        // With false, the dialog shows the no_ad_served notice instead of a watch button.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.no_ad_served).getVisibility());

        // The premium button starts PremiumActivity, read from the shadow's record of the next
        // started activity.
        dialog.findViewById(R.id.button_go_premium).performClick();
        assertEquals(PremiumActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rewardedAdChoosesALevelForTheDay() {
        RecyclerView levels = new RecyclerView(activity);
        // The view gets the rv_select_voc id and is made the content view; the non-null adapter
        // checked later shows the dialog reached this view through that id.
        levels.setId(R.id.rv_select_voc);
        activity.setContentView(levels);
        assertFalse(RewardedBonuses.isUnlockedToday(activity, "advanced"));

        new UnlockVocabularyDialog(activity, new ArrayList<ArrayList<Integer>>(), "advanced", true, true, false).show();
        watchRewarded();

        assertTrue(RewardedBonuses.isUnlockedToday(activity, "advanced"));
        assertTrue(AppData.instance.isLanguageLevelChosen(activity, "advanced"));
        assertTrue(levels.getAdapter() != null);
        // The unlock is per level, so intermediate stays locked.
        assertFalse(RewardedBonuses.isUnlockedToday(activity, "intermediate"));

        // an unlock of yesterday no longer counts
        RewardedBonuses.setUnlockTime(activity, "advanced", System.currentTimeMillis() - 24 * HOUR);
        // Moving the stored time back 24 hours ends the day's unlock without waiting.
        assertFalse(RewardedBonuses.isUnlockedToday(activity, "advanced"));
    }

    @Test
    public void rewardedAdOpensEachFeatureForAnHour() {
        assertFalse(RewardedBonuses.isPracticeContextUnlocked(activity));
        assertFalse(RewardedBonuses.isPracticeWritingUnlocked(activity));

        // watchRewarded acts on the latest dialog, so each feature's dialog must be shown right
        // before its own watch.
        for (String feature : new String[]{"practice_context", "practice_writing", "pronunciation"}) {
            new UnlockFeatureDialog(activity, true, true, feature).show();
            watchRewarded();
        }

        assertTrue(RewardedBonuses.isPracticeContextUnlocked(activity));
        assertTrue(RewardedBonuses.isPracticeWritingUnlocked(activity));
        // Pronunciation is checked through its raw unlock time, which must lie within the last
        // hour.
        assertTrue(System.currentTimeMillis() - RewardedBonuses.getPronunciationUnlock(activity) < HOUR);

        // One second past the hour puts the time clearly outside the window, even with the time
        // the test itself takes.
        long overAnHourAgo = System.currentTimeMillis() - HOUR - 1000;
        RewardedBonuses.setPracticeContextUnlock(activity, overAnHourAgo);
        RewardedBonuses.setPracticeWritingUnlock(activity, overAnHourAgo);
        assertFalse(RewardedBonuses.isPracticeContextUnlocked(activity));
        assertFalse(RewardedBonuses.isPracticeWritingUnlocked(activity));
    }

    @Test
    public void rewardedAdUnlocksThePaidTipsOfOnePanel() {
        activity.setContentView(R.layout.activity_practice);
        LinearLayout tipsArea = activity.findViewById(R.id.tips_area);
        // After the idle, the panel in the practice layout's tips_area shows 3 free tips while its
        // paid tips stay locked.
        TipsPanel panel = new TipsPanel(activity, tipsArea, false, false, false, 9);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(panel.isUnlocked());
        assertEquals(3, panel.getFreeTipsArea().getChildCount());

        // The tip_lock view opens the rewarded dialog that watchRewarded then completes.
        activity.findViewById(R.id.tip_lock).performClick();
        watchRewarded();

        assertTrue(panel.isUnlocked());
        assertEquals(View.GONE, activity.findViewById(R.id.tip_lock).getVisibility());
        assertEquals(6, panel.getPaidTipsArea().getChildCount());
        // the unlock is the panel's own: the next one starts locked
        assertFalse(new TipsPanel(activity, tipsArea, false, false, false, 9).isUnlocked());
    }

    @Test
    public void everyFifthLoadedTipsAdOffersTheForcedTipsDialog() {
        activity.setContentView(R.layout.activity_practice);
        // The hint_skipped counter is seeded through setUnlockTime. From 3, the first panel's load
        // raises it to 4 and shows no dialog. The next panel's load is then the fifth, which opens
        // the forced dialog.
        RewardedBonuses.setUnlockTime(activity, "hint_skipped", 3);
        LinearLayout tipsArea = activity.findViewById(R.id.tips_area);
        new TipsPanel(activity, tipsArea, false, false, false, 9);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, RewardedBonuses.getHintSkipped(activity));
        assertNull(ShadowDialog.getLatestDialog());

        TipsPanel panel = new TipsPanel(activity, tipsArea, false, false, false, 9);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog forced = ShadowDialog.getLatestDialog();
        // The forced dialog has no go-premium button, only the rewarded path.
        assertNull(forced.findViewById(R.id.button_go_premium));

        watchRewarded();
        assertTrue(panel.isUnlocked());
    }

    private int isOpen(int testId) {
        // Opens the bundled tests database at version 1 on every call and closes it before
        // returning, so each read sees what the dialog wrote.
        AssetDatabaseHelper helper = new AssetDatabaseHelper(activity, "phrasal_verbs_tests.db", 1);
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT is_open FROM tests WHERE _id = ?", new String[]{Integer.toString(testId)});
        cursor.moveToFirst();
        int open = cursor.getInt(0);
        cursor.close();
        helper.close();
        return open;
    }
}

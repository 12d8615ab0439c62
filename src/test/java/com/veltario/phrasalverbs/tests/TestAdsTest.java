/*
 * Drives the quiz activity under Robolectric with a one-word test and checks its two ad paths. The
 * first path is leaving through LaunchAfterAdRunnable: MainActivity starts only after the loaded
 * interstitial has been used, and meanwhile the wait layout goes into the main layout. The second
 * path is the Second chance button of FinishTestDialog: it appears once a rewarded ad has loaded,
 * and clicking it through AdSkipClickListener takes one mistake off, closes the dialog and brings
 * in a new rewarded ad. Each test drains the main looper with idle before asserting, so that
 * queued callbacks have run. tearDown switches ads off again afterwards.
 */
package com.veltario.phrasalverbs.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.firebase.FirebaseApp;
import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.MainActivity;
import com.veltario.phrasalverbs.dialogs.FinishTestDialog;
import com.veltario.phrasalverbs.examples.ProgressBarAnimation;
import com.veltario.phrasalverbs.model.AdsSettings;
import com.veltario.phrasalverbs.model2.Word;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The quiz's ads from the stand-in network: the interstitial shown on the way out, and the
 * rewarded ad behind Second chance.
 */
@RunWith(RobolectricTestRunner.class)
public class TestAdsTest {

    private TestActivity activity;

    @Before
    public void setUp() {
        // Firebase is set up on the Robolectric application before the activity is built, because
        // setup() below runs the activity's create, start and resume at once.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        ArrayList<ArrayList<String>> examples = new ArrayList<>();
        examples.add(new ArrayList<>(Arrays.asList("She will GIVE UP sugar.")));
        ArrayList<Word> words = new ArrayList<>();
        words.add(new Word(1, "give up", "A1", new ArrayList<>(Arrays.asList("stop")), examples, "", false, 0, null, null, null));
        // The TestData is handed to the activity through its launch intent under the key "test",
        // so it is in place before setup() creates the activity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestActivity.class)
                .putExtra("test", new TestData(1, "give", "give up", words));
        activity = Robolectric.buildActivity(TestActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        // AdsSettings.instance is static and outlives this test, so ads are switched off again
        // whatever a test enabled.
        AdsSettings.instance.setEnabled(false);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as the ad callbacks these tests wait for,
        // so their effects are visible to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leavingTheTestWaitsForTheInterstitialToClose() {
        AdsSettings.instance.setEnabled(true);
        AdsSettings.instance.setAdCount(100);
        activity.loadInterstitial();
        idle();
        // Precondition: the ad is loaded before leaving, so the assertFalse at the end shows that
        // leaving used it up.
        assertTrue(activity.interstitialAd.isLoaded());

        RelativeLayout mainLayout = activity.findViewById(R.id.main_layout);
        RelativeLayout waitLayout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.layout_wait, null, false);
        ProgressBar progressBar = waitLayout.findViewById(R.id.progress);
        Intent main = new Intent(activity, MainActivity.class);
        new LaunchAfterAdRunnable(activity, mainLayout, waitLayout, progressBar,
                new ProgressBarAnimation(progressBar, 0, 900), main).run();
        // Right after run, nothing has been started yet, because the launch of MainActivity waits
        // for the ad.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Draining the looper lets the ad close. Only then is the wait layout found inside the
        // main layout, MainActivity started and the interstitial no longer loaded.
        idle();
        assertSame(mainLayout, waitLayout.getParent());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.interstitialAd.isLoaded());
    }

    @Test
    public void theSecondChanceAdIsWatchedOnceThenAFreshOneIsLoaded() {
        FinishTestDialog dialog = new FinishTestDialog(activity, 1, 0, 0, 1, 0, 1);
        Button secondChance = dialog.getSecondChanceButton();
        // Hidden first, so the VISIBLE check below shows that loading the rewarded ad is what
        // revealed the button.
        secondChance.setVisibility(View.GONE);
        activity.loadRewardedAd(secondChance);
        idle();
        RewardedAd watched = activity.rewardedAd;
        assertNotNull(watched);
        assertEquals(View.VISIBLE, secondChance.getVisibility());

        // Starting from three mistakes, the expected 2 shows that the reward took off exactly one.
        activity.mistakes = 3;
        // The dialog is shown here so that the isShowing check proves the click closed it.
        dialog.show();
        new AdSkipClickListener(activity, dialog).onClick(secondChance);
        idle();

        assertEquals(2, activity.mistakes);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A different object means a fresh rewarded ad was loaded after the watched one was used.
        assertNotSame(watched, activity.rewardedAd);
    }
}

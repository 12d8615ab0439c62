/*
 * Shows each dialog the main screen uses on a bare AppCompatActivity, or on MainActivity where the
 * dialog needs its pager, and checks the effects through AdsSettings reloaded from storage and the
 * next activity started. TryMoreAppsDialog picks an app by its threshold string, counts each
 * showing and records a tapped app so it is not offered again. RateAppDialog stores the rating and
 * opens the store only for five stars, ExitDialog shows a preloaded ad and ends the app through
 * ExitActivity, and OopsDialog leads to the Vocabulary page. The After method resets the
 * AdsSettings fields the tests change, so later tests start from zero.
 */
package com.veltario.phrasalverbs.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.ExitActivity;
import com.veltario.phrasalverbs.MainActivity;
import com.veltario.phrasalverbs.examples.NativeAdHelper;
import com.veltario.phrasalverbs.model.AdsSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;

/**
 * The dialogs the main screen shows: try another app, rate this one, exit, and the way to the
 * vocabulary when there is nothing to learn.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDialogsTest {

    private Application app;
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.setupActivity(AppCompatActivity.class);
    }

    @After
    public void restoreTheSharedInstance() {
        AdsSettings.instance.setCount(0);
        AdsSettings.instance.setRatio(0);
        AdsSettings.instance.setTimestamp(0);
        AdsSettings.instance.putUserFlag("idioms", false);
    }

    private static Dialog shownDialog() {
        // Robolectric keeps the last dialog shown even after it closes, so a dialog that declined
        // to open leaves the previous, closed one as latest; the isShowing check turns that case
        // into null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void tryMoreAppsShowsTheAppItsThresholdsPickUntilCappedOrTaken() {
        // Every roll (0-99) is below 100 and reaches 0, so "100" picks the first app, "0" the second.
        new TryMoreAppsDialog(activity, "100").show();
        Dialog dialog = shownDialog();
        assertEquals(activity.getString(R.string.more_apps_irr_name),
                ((TextView) dialog.findViewById(R.id.try_more_apps_title)).getText().toString());
        // One showing has been counted and saved.
        assertEquals(1, AdsSettings.load(app).getCount());
        dialog.cancel();

        new TryMoreAppsDialog(activity, "0").show();
        dialog = shownDialog();
        assertEquals(activity.getString(R.string.more_apps_idioms_name),
                ((TextView) dialog.findViewById(R.id.try_more_apps_title)).getText().toString());
        dialog.findViewById(R.id.install_button).performClick();
        // The store link opens the idioms app's page, with further parameters after the '&'.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString()
                .startsWith("market://details?id=com.exampledeveloper.idioms&"));
        // The tapped app is flagged in AdsSettings, which is why it is skipped below.
        assertTrue(AdsSettings.load(app).hasUserFlag("idioms"));
        // the dialog closes a second after the tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Once taken, the app is not offered again.
        new TryMoreAppsDialog(activity, "0").show();
        assertNull(shownDialog());

        // A saved count of 16 is past the showing limit, so even a threshold that would pick the
        // first app shows nothing.
        AdsSettings.instance.setCount(16);
        AdsSettings.save(app);
        new TryMoreAppsDialog(activity, "100").show();
        assertNull(shownDialog());
    }

    @Test
    public void fiveStarsAreStoredAndOpenTheStore() {
        new RateAppDialog(activity, "test").show();
        Dialog dialog = shownDialog();
        ((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(5);
        // With five stars, this button stores the rating and a timestamp, closes the dialog and
        // opens the app's store page.
        dialog.findViewById(R.id.rate_5_star_button).performClick();

        assertEquals(5f, AdsSettings.load(app).getRatio(), 0f);
        assertTrue(AdsSettings.instance.getTimestamp() > 0);
        assertFalse(dialog.isShowing());
        assertEquals("https://play.google.com/store/apps/details?id=com.veltario.phrasalverb",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void fewerStarsLeadToFeedbackAndNoStore() {
        new RateAppDialog(activity, "test").show();
        Dialog dialog = shownDialog();
        ((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(3);
        TextView button = dialog.findViewById(R.id.rate_5_star_button);
        // Below five stars the same button reads Next, and its first tap reveals the feedback
        // field instead of closing the dialog.
        assertEquals(activity.getString(R.string.next_button), button.getText().toString());
        button.performClick();

        EditText feedback = dialog.findViewById(R.id.edit_text);
        assertEquals(View.VISIBLE, feedback.getVisibility());
        feedback.setText("more verbs");
        // The second tap sends the feedback, stores 3 and closes without opening the store.
        button.performClick();

        assertEquals(3f, AdsSettings.load(app).getRatio(), 0f);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The exit ad as the main screen preloads it; the stand-in network has filled it by Back. */
    private HashMap<String, Object> loadedExitAd() {
        // Inflates the ad layout, loads a native ad whose callback fills it through
        // NativeAdHelper, and idles so that callback has run; the map holds the view and the
        // loader under "adView" and "adLoader", the keys ExitDialog is given.
        final UnifiedNativeAdView adView = (UnifiedNativeAdView) activity.getLayoutInflater()
                .inflate(R.layout.ad_unified_401, null);
        AdLoader adLoader = new AdLoader.Builder(activity, "unit")
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        NativeAdHelper.populateAdView(activity, unifiedNativeAd, adView, R.layout.ad_unified_401, 0);
                    }
                }).build();
        adLoader.loadAd(new AdRequest.Builder().build());
        shadowOf(Looper.getMainLooper()).idle();
        HashMap<String, Object> exitAd = new HashMap<>();
        exitAd.put("adView", adView);
        exitAd.put("adLoader", adLoader);
        return exitAd;
    }

    @Test
    public void exitShowsTheLoadedAdThenEndsTheAppThroughExitActivity() {
        new ExitDialog(activity, loadedExitAd()).show();
        // The buttons are checked only after three seconds of looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Dialog dialog = shownDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.button_layout).getVisibility());
        // The loaded ad view sits in the placeholder as its only child.
        assertEquals(1, ((FrameLayout) dialog.findViewById(R.id.fl_adplaceholder)).getChildCount());

        dialog.findViewById(R.id.exit_button).performClick();

        assertFalse(dialog.isShowing());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), started.getComponent().getClassName());
        // The exit activity starts with its task cleared, so the back stack does not survive the
        // exit.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void cancelKeepsTheAppOpen() {
        // With no ad map the dialog still opens, and cancel closes it without starting anything or
        // finishing the activity.
        new ExitDialog(activity, null).show();
        Dialog dialog = shownDialog();
        dialog.findViewById(R.id.cancel_button).performClick();

        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void oopsLeadsToTheVocabularyTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Shown on a real MainActivity because its button moves that activity's pager.
        new OopsDialog(main, 3).show();
        Dialog dialog = shownDialog();
        assertEquals(main.getString(R.string.dialog_go_to_vocabulary),
                ((TextView) dialog.findViewById(R.id.oops_message)).getText().toString());
        dialog.findViewById(R.id.go_settings_button).performClick();

        assertFalse(dialog.isShowing());
        // Page 2 is Vocabulary, the same index MainActivity.selectTab uses for it.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
    }
}

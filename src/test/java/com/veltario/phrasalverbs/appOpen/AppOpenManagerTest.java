/*
 * Checks when AppOpenManager shows its app-open ad: each onStart call stands for the app coming to
 * the foreground, and an ad counts as shown when the manager logs "Will show ad." under its tag.
 * The first launch time stored in AppData and an ad-free purchase decide whether it may show, and
 * the After method puts the first launch time back to 0 for later tests.
 */
package com.veltario.phrasalverbs.appOpen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.veltario.phrasalverbs.model.AppData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

/**
 * The app-open ad on coming to the foreground: never on the install day, never after an ad-free
 * purchase, otherwise at random once an ad is loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class AppOpenManagerTest {

    /**
     * The cast holds only while Robolectric builds the manifest's MyApplication for the test.
     */
    private final MyApplication application = (MyApplication) RuntimeEnvironment.getApplication();

    @After
    public void restoreTheSharedInstance() {
        AppData.instance.setFirstLaunchTime(application, 0);
    }

    private static int adsShown(AppOpenManager manager, int foregrounds) {
        // Cleared first so that only this call's foregrounds are counted.
        ShadowLog.clear();
        for (int i = 0; i < foregrounds; i++) {
            manager.onStart();
            // the ad's load, show and dismissal are reported on the main thread
            ShadowLooper.idleMainLooper();
        }
        int shown = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppOpenManager")) {
            if (item.msg.equals("Will show ad.")) {
                shown++;
            }
        }
        return shown;
    }

    @Test
    public void theAdShowsAfterTheInstallDayUnlessAdsWereBought() {
        AppData.instance.setFirstLaunchTime(application, 0);
        AppOpenManager manager = new AppOpenManager(application);
        Robolectric.setupActivity(Activity.class);

        // the install day only loads an ad
        assertEquals(0, adsShown(manager, 20));
        Calendar installed = Calendar.getInstance();
        // Forty days back puts the install well before today.
        installed.add(Calendar.DAY_OF_YEAR, -40);
        AppData.instance.setFirstLaunchTime(application, installed.getTimeInMillis());
        // shown with a chance of 0.7 each time: 20 misses in a row would take 0.3^20
        assertTrue(adsShown(manager, 20) > 0);
        // Buying no_ads stops the ad even long after the install day.
        AppData.instance.setPurchase(application, "no_ads", "order-1");
        assertEquals(0, adsShown(manager, 20));
    }
}

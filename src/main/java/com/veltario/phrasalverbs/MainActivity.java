/*
 * Builds the main screen and routes the app's returning traffic through one instance. onCreate
 * reads purchase flags and the day count from AppData, loads progress, sends first-time users to
 * the intro, starts the statistics and progress loaders and schedules notifications, then wires
 * the drawer, the tabs and the exit ad before checking its own intent for a finished lesson. Later
 * intents reach the same completion check through onNewIntent, and onRestart rereads the flags.
 * exitAd is the state loadExitAd and onBackPressed share: null for buyers, otherwise an ad view
 * with its loader. showLoadingThenLesson lays a short wait overlay on the drawer layout before
 * starting the routed lesson.
 */
package com.veltario.phrasalverbs;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.dialogs.ExitDialog;
import com.veltario.phrasalverbs.dialogs.OopsDialog;
import com.veltario.phrasalverbs.dialogs.RateAppDialog;
import com.veltario.phrasalverbs.dialogs.TryMoreAppsDialog;
import com.veltario.phrasalverbs.examples.NativeAdHelper;
import com.veltario.phrasalverbs.examples.ProgressBarAnimation;
import com.veltario.phrasalverbs.lessons.LessonRouter;
import com.veltario.phrasalverbs.model.AdsSettings;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.ProgressData;
import com.veltario.phrasalverbs.notifications.NotificationScheduler;
import com.veltario.phrasalverbs.tasks.ProgressLoader;
import com.veltario.phrasalverbs.tasks.StatisticsLoader;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.HashMap;

/**
 * Main screen: the Learn, Tests and Vocabulary tabs in a pager, and a drawer that opens Search,
 * Settings, More apps and How it works. The tabs read the purchase flags and the network state
 * from here. Lessons, tests and notifications come back to the same instance (singleTask).
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Both stay false until loadPremiumState runs in onCreate; each is one query on the purchases
     * database, so the tabs read these fields instead of asking AppData again.
     */
    protected boolean isPremium = false;
    protected boolean isAdFree = false;
    /**
     * From AppData.getDayCount, so 0 until a first launch time is recorded; refreshed only in
     * onCreate and onRestart.
     */
    protected int dayCount;
    // Rewarded unlocks of a level are always tried during the first week; from day 7 on they may
    // fall back to "no ad served", as VocsActivity raises its ad count from day 7.
    protected int unlockBonusEndDay = 7;

    /**
     * Set in setupTabs; selectTab needs onCreate to have run first.
     */
    private ViewPager viewPager;
    /**
     * Set in setupDrawer; also the parent of the wait overlay in showLoadingThenLesson.
     */
    private DrawerLayout drawer;
    /**
     * Holds "adView" and "adLoader" for ExitDialog, or null when the user bought premium or
     * no-ads.
     */
    private HashMap<String, Object> exitAd;

    /**
     * Returns false when there is no connectivity service or no active network. A network that is
     * still connecting counts as available.
     */
    boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        }
        return networkInfo.isConnectedOrConnecting();
    }

    /**
     * animationRes is a plain animation; each row runs it in turn as the list is laid out.
     */
    void setRecyclerLayoutAnimation(RecyclerView recyclerView, int animationRes) {
        LayoutAnimationController controller = new LayoutAnimationController(AnimationUtils.loadAnimation(this, animationRes));
        recyclerView.setLayoutAnimation(controller);
        // Without this call the new animation would run only on a later layout, not on the next
        // one.
        recyclerView.scheduleLayoutAnimation();
    }

    /**
     * 0 Learn, 1 Tests, 2 Vocabulary.
     */
    public void selectTab(int index) {
        viewPager.setCurrentItem(index);
    }

    /**
     * Covers the screen with the wait overlay while the router picks the next lesson, then opens
     * it 200 ms later. With no lesson to start, the oops dialog leads to the vocabulary tab.
     */
    public void showLoadingThenLesson() {
        // Inflated with no parent, so the overlay has no layout params of its own until the next
        // statement sets them to fill the parent.
        final RelativeLayout waitLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.layout_wait, null, false);
        ProgressBar progressBar = waitLayout.findViewById(R.id.progress);
        waitLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        drawer.addView(waitLayout);
        // Runs over the same 200 ms as the delay below, so the bar finishes as the overlay is
        // removed.
        ProgressBarAnimation animProgress = new ProgressBarAnimation(progressBar, 0, 1000);
        animProgress.setDuration(200);
        progressBar.startAnimation(animProgress);

        // Reloaded so the router sees the queues other screens saved, not a copy from an earlier
        // load.
        AppData.load(this);
        // Picked before the delay; a null intent means there is no lesson to start.
        final Intent lessonIntent = new LessonRouter(this).nextLessonIntent();
        // The no-argument Handler posts to the calling thread's looper, here the main thread, so
        // the view removal below runs on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                drawer.removeView(waitLayout);
                if (lessonIntent != null) {
                    startActivity(lessonIntent);
                } else {
                    new OopsDialog(MainActivity.this, 3).show();
                }
            }
        }, 200);
    }

    /**
     * AppData.load runs first, so the purchase checks and the day count read the saved instance.
     */
    private void loadPremiumState() {
        AppData.load(this);
        isPremium = AppData.instance.hasPremiumPurchase(this);
        isAdFree = AppData.instance.hasNoAdsPurchase(this);
        dayCount = AppData.instance.getDayCount(this);
    }

    private void setupTabs() {
        // The order of adding sets the tab indices 0, 1 and 2 that selectTab uses.
        FragmentTabsAdapter adapter = new FragmentTabsAdapter(getSupportFragmentManager());
        adapter.addFragment(new LearnFragment(), getResources().getString(R.string.tab_learn));
        adapter.addFragment(new TestsFragment(), getResources().getString(R.string.tab_tests));
        adapter.addFragment(new VocabularyListFragment(), getResources().getString(R.string.tab_vocabulary));
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);
    }

    private void setupDrawer(Toolbar toolbar) {
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        // Makes the toolbar icon match the drawer's current state.
        toggle.syncState();

        openFromDrawer(R.id.drawer_search, SearchActivity.class);
        openFromDrawer(R.id.drawer_settings, SettingsActivity.class);
        openFromDrawer(R.id.drawer_more_apps, MoreAppsActivity.class);
        openFromDrawer(R.id.drawer_how_it_works, HowItWorksActivity.class);
    }

    private void openFromDrawer(int itemId, final Class<?> screen) {
        findViewById(itemId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closed before the screen opens, so the drawer is shut when the user comes back.
                drawer.closeDrawer(GravityCompat.START);
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }

    /**
     * The native ad of the exit dialog is requested here so that it is ready when Back is pressed.
     * Buyers of premium or no-ads get the dialog without an ad.
     */
    private void loadExitAd() {
        if (isPremium || isAdFree) {
            exitAd = null;
            return;
        }
        // The ad view is inflated now and only filled once the ad arrives, so the same object can
        // be filled after it has been handed out.
        final UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.ad_unified_401, null);
        AdLoader adLoader = new AdLoader.Builder(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        NativeAdHelper.populateAdView(MainActivity.this, unifiedNativeAd, adView, R.layout.ad_unified_401,
                                NativeAdHelper.pickButtonStyle(MainActivity.this, 0));
                    }
                }).build();
        // The load is asynchronous and the map below is built at once, so a Back pressed before
        // the ad arrives passes a view that has not been populated yet.
        adLoader.loadAd(new AdRequest.Builder().build());
        exitAd = new HashMap<>();
        exitAd.put("adView", adView);
        exitAd.put("adLoader", adLoader);
    }

    /**
     * After a finished lesson or test: the rating prompt until the user has rated (at most once a
     * day, "not now" stores the time), then the other apps.
     */
    private void onLessonOrTestCompleted(Intent intent) {
        if (intent.getBooleanExtra("isLessonOrTestCompleted", false)) {
            // Removed so a later call with the same intent object does not show the prompt again.
            intent.removeExtra("isLessonOrTestCompleted");
            // Serial as in onCreate: the counts follow the words just learned, which leave the
            // new-words queue (it keeps only unseen words).
            Toast toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
            StatisticsLoader.getInstance(this, toast);
            ProgressLoader.getInstance(this, toast);
            AdsSettings.load(this);
            // Worked example: "not now" stored at 10:00 keeps the prompt away until after 10:00
            // the next day; until then the more-apps dialog is shown instead.
            if (AdsSettings.instance.getRatio() == 0
                    && System.currentTimeMillis() - AdsSettings.instance.getTimestamp() > 24 * 3600 * 1000L) {
                new RateAppDialog(this, "MainActivity").show();
            } else {
                // The four thresholds are joined with commas, so values 1, 2, 3 and 4 give
                // "1,2,3,4".
                new TryMoreAppsDialog(this, AdsSettings.instance.getThresholdOne() + "," + AdsSettings.instance.getThresholdTwo()
                        + "," + AdsSettings.instance.getThresholdThree() + "," + AdsSettings.instance.getThresholdFour()).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        // Must come before the intro check and the learned-verbs check, which read the AppData
        // instance loaded here.
        loadPremiumState();
        ProgressData.load(this);
        if (!AppData.instance.isIntroShown(this)) {
            Intent intro = new Intent(this, IntroActivity.class);
            intro.putExtra("isFirst", true);
            // onCreate goes on after this, so the main screen is built underneath the intro.
            startActivity(intro);
        }

        // Serial tasks: the statistics fill the word groups the new-words queue is drawn from.
        Toast toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        StatisticsLoader.getInstance(this, toast);
        // On a fresh launch progress is loaded only while no verb has been learned; after a
        // finished lesson it is always reloaded.
        if (AppData.instance.getLearnedVerbs().isEmpty()) {
            ProgressLoader.getInstance(this, toast);
        }
        new NotificationScheduler(this, 100).schedule();
        new NotificationScheduler(this, 400).schedule();

        setupDrawer(toolbar);
        setupTabs();
        loadExitAd();
        // A completion intent may be the one that created this activity, not only one that arrives
        // later.
        onLessonOrTestCompleted(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent returns the newest one.
        setIntent(intent);
        onLessonOrTestCompleted(intent);
    }

    @Override
    protected void onRestart() {
        // A purchase made meanwhile shows in the tabs, which read these flags in onStart.
        loadPremiumState();
        // Runs after the flags are reread, so a new buyer's exitAd becomes null.
        loadExitAd();
        super.onRestart();
    }

    @Override
    public void onBackPressed() {
        // With the drawer open, Back only closes it and shows no exit dialog.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            new ExitDialog(this, exitAd).show();
            // The dialog holds on to the ad view it was given; the next Back gets a fresh one.
            loadExitAd();
        }
    }
}

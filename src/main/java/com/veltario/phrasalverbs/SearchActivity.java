/*
 * Searches the bundled phrasal-verb list for words containing the typed text, ignoring case, and
 * shows the matches in a list. The screen also has a premium banner and, for users without premium
 * or no-ads purchases, a chance of an interstitial ad. onCreate loads AppData and the premium flag
 * first, because the banner and the ad code both read them. It then wires the Enter key and the
 * search button to performSearch, which reads two asset databases in step and hands the built Word
 * objects to showResults. The back key and the toolbar up arrow both go through onBackPressed.
 */
package com.veltario.phrasalverbs;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.adapters.WordSelectAdapter;
import com.veltario.phrasalverbs.model.AdsSettings;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.examples.AssetDatabaseHelper;
import com.veltario.phrasalverbs.model2.Word;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

public class SearchActivity extends AppCompatActivity {
    /**
     * Set once in onCreate from the stored purchase. It hides the banner, blocks ads and feeds the
     * adapter's ad flag.
     */
    protected boolean isPremium = false;

    private EditText searchEditText;
    private ImageButton searchButton;
    private RelativeLayout waitingScreen;

    private LinearLayout goPremiumLayout;
    /**
     * Read from the launching intent and passed on unchanged to PremiumActivity. It is null when
     * the extra is absent.
     */
    private String gpaWhiteList;

    /**
     * Created in onCreate before the banner setup, because that setup may load an ad into it.
     * onBackPressed checks it for a loaded ad.
     */
    private InterstitialAd interstitialAd;

    /**
     * Used in day mode. On Android 6.0 and later, setting the light-status-bar flag makes the
     * bar's icons dark over the app background, and older versions keep the system bar as it is.
     */
    private void applyLightStatusBarTheme() {
        // for Android 6.0 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // change the status bar icons tint to black
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
            // change the bar to background color
            getWindow().setStatusBarColor(getResources().getColor(R.color.appBackgroundColor, null));
        }
    }

    /**
     * Used in night mode. Clearing only this flag keeps the other system UI bits and turns the
     * icons light, and the toolbar title and up arrow are tinted white over the title color set in
     * onCreate.
     */
    private void applyDarkStatusBarTheme() {
        // for Android 6.0 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // change the status bar icons tint to white
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
            // change the bar to background color
            getWindow().setStatusBarColor(getResources().getColor(R.color.appBackgroundColor, null));
            // Set toolbar text color to white
            Toolbar toolbar = findViewById(R.id.my_toolbar);
            toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
            Drawable drawable = toolbar.getNavigationIcon();
            if (drawable != null)
                drawable.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The status bar follows the app-wide night mode each time the options menu is prepared.
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            applyDarkStatusBarTheme();
        } else {
            applyLightStatusBarTheme();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // AppData must be loaded before loadPremiumState and the banner setup, because both read
        // AppData.instance.
        AppData.load(this);
        loadPremiumState();

        interstitialAd = new InterstitialAd(this);
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.setTitleTextColor(getResources().getColor(R.color.logo_black));
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(getResources().getString(R.string.action_search));
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
        }

        gpaWhiteList = getIntent().getStringExtra("gpaWhiteList");

        waitingScreen = findViewById(R.id.waiting_screen);

        goPremiumLayout = findViewById(R.id.vocs_go_premium);
        // A random value from 0 to 99 picks one of three banner color schemes. Values 0 to 33 and
        // 34 to 67 each give 34 chances in 100, and 68 to 99 give the remaining 32.
        int type = (int) (Math.random() * 100);
        if (type < 34) {
            setupGoPremiumBanner(goPremiumLayout,
                    getResources().getColor(R.color.logo_green),
                    getResources().getColor(R.color.logo_black));
        } else if (type < 68) {
            setupGoPremiumBanner(goPremiumLayout,
                    getResources().getColor(R.color.logo_black),
                    getResources().getColor(R.color.logo_green));
        } else {
            setupGoPremiumBanner(goPremiumLayout,
                    getResources().getColor(R.color.logo_blue),
                    getResources().getColor(android.R.color.white));
        }

        searchEditText = findViewById(R.id.edit_text);
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter starts a search and is consumed. The matching key-up
                // and all other keys fall through to the field.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        searchButton = findViewById(R.id.button_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow goes through the overridden onBackPressed, so it gets the same
        // ad-or-MainActivity handling as the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    private void performSearch() {
        // The keyboard is hidden before the search so it does not cover the results list.
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null){
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
        waitingScreen.setVisibility(View.VISIBLE);
        // The query is the field text as typed. An empty query is contained in every word, so it
        // lists every row that is read.
        String searchFor = "" + searchEditText.getText().toString();
        ArrayList<Word> phrasalVerbs = new ArrayList<Word>();
        AssetDatabaseHelper wordsDB = new AssetDatabaseHelper(this, "phrasal_verbs_words.db", 1);
        SQLiteDatabase wordsSQLiteDatabase = wordsDB.getReadableDatabase();
        Cursor wordsCursor = wordsSQLiteDatabase.query("table_words", null, null,
                null, null, null, null);
        AssetDatabaseHelper progressDB = new AssetDatabaseHelper(this, "phrasal_verbs_words_progress.db", 1);
        SQLiteDatabase progressSQLiteDatabase = progressDB.getReadableDatabase();
        Cursor progressCursor = progressSQLiteDatabase.query("table_words_progress", null, null,
                null, null, null, null);

        // both tables are walked row by row in parallel
        if (wordsCursor.moveToFirst() && progressCursor.moveToFirst()) {
            // Row n of the words table is paired with row n of the progress table by position
            // only. The walk stops as soon as either cursor runs out, so the shorter table limits
            // the results.
            do {
                // Both sides are lowercased before the match. For the query "UP", the word "give
                // up" becomes "give up", contains "up" and is kept.
                if (wordsCursor.getString(wordsCursor.getColumnIndex("word")).toLowerCase().contains(searchFor.toLowerCase())) {
                    phrasalVerbs.add(Word.fromCursors(this, wordsCursor, progressCursor));
                }
            } while (wordsCursor.moveToNext() && progressCursor.moveToNext());
        }
        // A new pair of helpers and cursors is opened on every search, so each pair is closed here
        // before the results are shown.
        wordsCursor.close();
        wordsDB.close();
        progressCursor.close();
        progressDB.close();
        showResults(phrasalVerbs);
        waitingScreen.setVisibility(View.GONE);
    }

    /**
     * Each search installs a fresh layout manager and adapter on the same RecyclerView, replacing
     * the previous results. The adapter's last argument is true only when the user has neither the
     * premium nor the no-ads purchase.
     */
    protected void showResults(ArrayList<Word> words) {
        RecyclerView rv = findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(llm);

        WordSelectAdapter adapter = new WordSelectAdapter(this, words,
                !isPremium && !AppData.instance.hasNoAdsPurchase(this));
        rv.setAdapter(adapter);
    }

    /**
     * Reads the premium purchase from AppData, so AppData.load must have run first.
     */
    private void loadPremiumState() {
        isPremium = AppData.instance.hasPremiumPurchase(SearchActivity.this);
    }

    /**
     * For premium users the banner is hidden and nothing else happens. For other users it is
     * colored and opens PremiumActivity on tap, and this is the only place showInterstitialAd is
     * called from.
     */
    private void setupGoPremiumBanner(LinearLayout layout, int bgColor, int txtColor) {
        if (isPremium) {
            layout.setVisibility(View.GONE);
        } else {
            layout.setBackgroundColor(bgColor);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickGoPremium(v);
                }
            });
            showInterstitialAd();
            TextView textView = findViewById(R.id.get_premium_text_view);
            textView.setTextColor(txtColor);
        }
    }

    /**
     * An ad is requested only when the user lacks both purchases, ads are enabled in AdsSettings,
     * and a random value from 0 to 99 falls below the configured count. The count therefore acts
     * as a percentage: a count of 30 gives 30 chances in 100, and a count of 0 never loads an ad.
     */
    private void showInterstitialAd() {
        AdsSettings.load(this);
        int adsPercentCount = AdsSettings.instance.getAdCount();
        int percentGeneratedNumber = (int) (Math.random() * 100);
        if (!isPremium && !AppData.instance.hasNoAdsPurchase(this)
                && AdsSettings.instance.isEnabled() && percentGeneratedNumber < adsPercentCount) {
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
            // The ad is only loaded here, not shown. onBackPressed shows it if loading has
            // finished by then.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    SearchActivity.super.onBackPressed();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // When this check passes, the listener is replaced before show() is called. The listener
        // from showInterstitialAd is then no longer in place.
        if (interstitialAd.isLoaded()) {
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    SearchActivity.super.onBackPressed();
                }
            });
            interstitialAd.show();
        } else {
            // With no loaded ad, the waiting screen is shown and MainActivity is started 200 ms
            // later. This branch does not finish the activity itself.
            waitingScreen.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Intent intent = new Intent(SearchActivity.this, MainActivity.class);
                    startActivity(intent);
                }
            }, 200);
        }
    }

    /**
     * Opens PremiumActivity with both isRestore and isPromo set to false, forwarding the whitelist
     * value received at launch.
     */
    public void onClickGoPremium(View view) {
        Intent intent = new Intent(this, PremiumActivity.class);
        intent.putExtra("isRestore", false);
        intent.putExtra("isPromo", false);
        intent.putExtra("gpaWhiteList", gpaWhiteList);
        startActivity(intent);
    }
}

/*
 * Shows one vocabulary level's word groups in a list, with a statistics panel and a toolbar
 * colored by level, and lets the user filter the groups or mark all their words through the
 * options menu. onCreate loads the shared app and progress data and the premium flag, reads the
 * level name and counts from the launching Intent, themes the screen, picks that level's groups
 * and builds the list. Filter and bulk actions read or write a progress table in a local SQLite
 * database, using each stored word index as a cursor row position, and then rebuild the list. An
 * interstitial ad may be prepared while the premium button is set up, and it is shown on back if
 * it has loaded.
 */
package com.veltario.phrasalverbs;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.adapters.GroupsAdapter;
import com.veltario.phrasalverbs.model.AdsSettings;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.ProgressData;
import com.veltario.phrasalverbs.examples.AssetDatabaseHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

public class VocsActivity extends AppCompatActivity {
    protected boolean isPremium;
	/**
	 * Groups of word indices for the current level, set once by loadWordGroups; each inner list
	 * holds row positions into the progress table, and filtering builds new lists without changing
	 * this one.
	 */
	private ArrayList<ArrayList<Integer>> wordGroups;
	/**
	 * Selects the subset refreshWordList shows: 0 shows all, 1 shows repeat_calc of 12 or more, 2
	 * shows repeat_calc from 1 to 11, and 3 shows rows whose is_learning is 0.
	 */
	private int filterMode = 0;
	/**
	 * Taken from the launching Intent and passed on unchanged to PremiumActivity.
	 */
	private String gpaWhiteList;

	/**
	 * Created in onCreate, loaded in showInterstitialAd only when ads apply, and checked in
	 * onBackPressed.
	 */
	private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vocs);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Both loads must come first, because loadPremiumStatus reads AppData.instance and
		// loadWordGroups reads ProgressData.instance.
		AppData.load(this);
		ProgressData.load(this);
		loadPremiumStatus();

        // Must exist before applyLevelTheme, which can reach showInterstitialAd through
        // setupGoPremiumButton.
        interstitialAd = new InterstitialAd(this);

        Intent intent = getIntent();
        // The level name is later used as the receiver of equals() in applyLevelTheme and
        // loadWordGroups, so the launcher must supply it; the three counts default to 0.
        String vocsLevel = intent.getStringExtra("vocabularyName");
        int vocsSize = intent.getIntExtra("totalWords", 0);
        int vocsLearned = intent.getIntExtra("learnedWords", 0);
        int vocsMastered = intent.getIntExtra("masteredWords", 0);
        gpaWhiteList = intent.getStringExtra("gpaWhiteList");

        //set toolbar
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        applyLevelTheme(toolbar, vocsLevel, vocsSize, vocsLearned, vocsMastered);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(vocsLevel);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

		loadWordGroups(vocsLevel);

		refreshWordList ();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_vocab, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

			case R.id.action_show_all:
				filterMode = 0;
				refreshWordList ();
				return true;

			// The learned action maps to mode 2 and the mastered action to mode 1, matching the
			// repeat_calc ranges tested in getFilteredWordGroups.
			case R.id.action_show_learned:
				filterMode = 2;
				refreshWordList ();
				return true;

			case R.id.action_show_mastered:
				filterMode = 1;
				refreshWordList ();
				return true;

			case R.id.action_show_skipped:
				filterMode = 3;
				refreshWordList ();
				return true;

			// Bulk actions reset the filter to 0, so the rebuilt list shows every group of the
			// level after is_learning changes.
			case R.id.action_select_all:
				filterMode = 0;
				updateLearningStatus(true);
				refreshWordList ();
				return true;

			case R.id.action_cancel_all:
				filterMode = 0;
				updateLearningStatus(false);
				refreshWordList ();
				return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Any name that matches neither the intermediate nor the advanced string, the basic one
     * included, falls through to the basic groups.
     */
    private void loadWordGroups(String vocsLevel) {
		if (vocsLevel.equals(getResources().getString(R.string.intermediate))) {
			wordGroups = ProgressData.instance.getIntermediateWordGroups();
		} else {
			if (vocsLevel.equals(getResources().getString(R.string.advanced))) {
				wordGroups = ProgressData.instance.getAdvancedWordGroups();
			} else {
				wordGroups = ProgressData.instance.getBasicWordGroups();
			}
		}
	}

	/**
	 * Each call builds a new layout manager and adapter. The third adapter argument is true only
	 * when the user has neither premium nor the no-ads purchase.
	 */
	protected void refreshWordList () {
		// This local shadows the field, so a filtered result never replaces the full group list.
		ArrayList<ArrayList<Integer>> wordGroups;
		if (filterMode == 0) {
			wordGroups = this.wordGroups;
		} else {
			wordGroups = getFilteredWordGroups();
		}

		RecyclerView rv = findViewById(R.id.rv);
		rv.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(this);
		rv.setLayoutManager(llm);
		GroupsAdapter groupAdapter = new GroupsAdapter(this, wordGroups, !isPremium && !AppData.instance.hasNoAdsPurchase(this));
		rv.setAdapter(groupAdapter);
	}

	private ArrayList<ArrayList<Integer>> getFilteredWordGroups() {
		ArrayList<ArrayList<Integer>> filteredWordGroups = new ArrayList<>();
		// The database is opened on each call and closed before returning.
		AssetDatabaseHelper wordsHelper = new AssetDatabaseHelper(this, "phrasal_verbs_words_progress.db", 1);
		SQLiteDatabase db = wordsHelper.getReadableDatabase();
		Cursor cursor = db.query("table_words_progress",
				null, null, null, null, null, null);
		int isLearningColumnIndex = cursor.getColumnIndex("is_learning");
		int repeatCalcColumnIndex = cursor.getColumnIndex("repeat_calc");

		// An empty table makes moveToFirst false, and the result is then an empty list.
		if(cursor.moveToFirst()) {
			for (int groupId = 0; groupId < wordGroups.size(); groupId++) {
				ArrayList<Integer> filteredWords = new ArrayList<>();
				for (int wordInd = 0; wordInd < wordGroups.get(groupId).size(); wordInd++) {
					// The query has no ordering, and the word index is used directly as the row
					// position: index 5 reads the sixth row returned.
					cursor.moveToPosition(wordGroups.get(groupId).get(wordInd));
					// For example, repeat_calc 12 passes only mode 1, and repeat_calc 0 passes
					// neither mode 1 nor mode 2; mode 3 looks only at is_learning.
					if ((filterMode == 2 && cursor.getInt(repeatCalcColumnIndex) > 0 && cursor.getInt(repeatCalcColumnIndex) < 12)
							|| (filterMode == 1 && cursor.getInt(repeatCalcColumnIndex) >= 12)
							|| (filterMode == 3 && cursor.getInt(isLearningColumnIndex) == 0)
					) {
						filteredWords.add(wordGroups.get(groupId).get(wordInd));
					}
				}
				// Groups left empty are dropped, so a group's position in the filtered list can
				// differ from its position in wordGroups.
				if (filteredWords.size() > 0) filteredWordGroups.add(filteredWords);
			}
		}

		//закрываем соединение с базой данных
		cursor.close();
		wordsHelper.close();

		return filteredWordGroups;
	}

	/**
	 * Writes is_learning as 1 or 0 for every word of the current level, reusing one ContentValues
	 * for each update.
	 */
	private void updateLearningStatus(boolean isLearning) {
		AssetDatabaseHelper wordsHelper = new AssetDatabaseHelper(this, "phrasal_verbs_words_progress.db", 1);
		SQLiteDatabase db = wordsHelper.getWritableDatabase();
		Cursor cursor = db.query("table_words_progress",
				null, null, null, null, null, null);

		ContentValues cv = new ContentValues();
		cv.put("is_learning", (isLearning) ? 1 : 0);

		// отмечаем как isLearning
		if(cursor.moveToFirst()) {

			for (int groupId = 0; groupId < wordGroups.size(); groupId++) {
				for (int wordInd = 0; wordInd < wordGroups.get(groupId).size(); wordInd++) {
					// After moveToPosition the cursor position equals the word index, so index 5
					// updates the row whose _id is "5".
					cursor.moveToPosition(wordGroups.get(groupId).get(wordInd));
					db.update("table_words_progress", cv, "_id = ?",
							new String[] { Integer.toString(cursor.getPosition()) });
				}
			}
		}

		//закрываем соединение с базой данных
		cursor.close();
		wordsHelper.close();
	}

	/**
	 * A basic level gets a black toolbar with white title and a green premium button. Intermediate
	 * gets blue with black text and a green button, and any other name gets green with black text
	 * and a blue button. The statistics panel takes the toolbar color.
	 */
	private void applyLevelTheme(Toolbar toolbar, String vocsLevel, int vocsSize, int vocsLearned, int vocsMastered) {
		//set buy premium button
		LinearLayout goPremiumLayout = findViewById(R.id.vocs_go_premium);

		if (vocsLevel.equals(getResources().getString(R.string.basic))) {
			toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
			toolbar.getContext().setTheme(R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
			toolbar.setBackgroundColor(getResources().getColor(R.color.logo_black));
			updateStatisticsViews(vocsSize, vocsLearned, vocsMastered,
					(getResources().getColor(R.color.logo_black)),
					getResources().getColor(android.R.color.white)
			);
			setupGoPremiumButton(goPremiumLayout, getResources().getColor(R.color.logo_green));
		} else if (vocsLevel.equals(getResources().getString(R.string.intermediate))) {
			toolbar.setTitleTextColor(getResources().getColor(R.color.logo_black));
			toolbar.setBackgroundColor(getResources().getColor(R.color.logo_blue));
			updateStatisticsViews(vocsSize, vocsLearned, vocsMastered,
					(getResources().getColor(R.color.logo_blue)),
					getResources().getColor(R.color.logo_black)
			);
			setupGoPremiumButton(goPremiumLayout, getResources().getColor(R.color.logo_green));
		} else {
			toolbar.setTitleTextColor(getResources().getColor(R.color.logo_black));
			toolbar.setBackgroundColor(getResources().getColor(R.color.logo_green));
			updateStatisticsViews(vocsSize, vocsLearned, vocsMastered,
					(getResources().getColor(R.color.logo_green)),
					getResources().getColor(R.color.logo_black)
			);
			setupGoPremiumButton(goPremiumLayout, getResources().getColor(R.color.logo_blue));
		}
	}

	/**
	 * Called only from onCreate, so a purchase made later takes effect here only when the activity
	 * is created again.
	 */
	private void loadPremiumStatus() {
		this.isPremium = AppData.instance.hasPremiumPurchase(this);
	}

	/**
	 * Counts are shown as plain decimal text, and the labels and values share one text color.
	 */
	private void updateStatisticsViews(
			int vocsSize,
			int vocsLearned,
			int vocsMastered,
			int backColor,
			int textColor
	) {
		LinearLayout statistics = findViewById(R.id.statistics);
		statistics.setBackgroundColor(backColor);

		TextView wordsTotalLabel = findViewById(R.id.total_words);
		TextView wordsTotal = findViewById(R.id.words_total);
		wordsTotalLabel.setTextColor(textColor);
		wordsTotal.setTextColor(textColor);
		wordsTotal.setText(vocsSize + "");
		TextView wordsLearnedLabel = findViewById(R.id.learned_words);
		TextView wordsLearned = findViewById(R.id.words_learned);
		wordsLearnedLabel.setTextColor(textColor);
		wordsLearned.setTextColor(textColor);
		wordsLearned.setText(vocsLearned + "");
		TextView wordsMasteredLabel = findViewById(R.id.mastered_words);
		TextView wordsMastered = findViewById(R.id.words_mastered);
		wordsMasteredLabel.setTextColor(textColor);
		wordsMastered.setTextColor(textColor);
		wordsMastered.setText(vocsMastered + "");
	}

	/**
	 * Premium users get the layout hidden and no ad set up. Otherwise the ad may be loaded here,
	 * once for each call of applyLevelTheme.
	 */
	private void setupGoPremiumButton(LinearLayout goPremiumLayout, int backColor) {
		//hide premium buttons
		if (this.isPremium) {
			goPremiumLayout.setVisibility(View.GONE);
		} else {
			goPremiumLayout.setBackgroundColor(backColor);
			//set OnClickListener
			goPremiumLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickGoPremium(v);
				}
			});

			showInterstitialAd();

			//change text color
			if (backColor == getResources().getColor(R.color.logo_blue)) {
				TextView getPremiumTextView = findViewById(R.id.get_premium_text_view);
				getPremiumTextView.setTextColor(getResources().getColor(android.R.color.white));
			}
		}
	}

	private void showInterstitialAd() {
        AdsSettings.load(this);
        int adCount = AdsSettings.instance.getAdCount();
        // From day 7 on, adCount 100 makes every roll pass, so the ad loads whenever the other
        // conditions hold.
        if (AppData.instance.getDayCount(this) >= 7) {adCount = 100;}

        // roll falls in 0 to 99, so adCount works as a percentage. With adCount 30, rolls 0 to
        // 29 show the ad, about 30% of the time.
        int roll = (int) (Math.random() * 100);
        //если рекламу следует показать
        boolean isShowAds = roll < adCount;

        // An ad is loaded only if the user has neither purchase, ads are enabled in the settings
        // and the roll passed.
        if (!this.isPremium && !AppData.instance.hasNoAdsPurchase(this) && AdsSettings.instance.isEnabled()
                && isShowAds) {
            //загружаем рекламу
            interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
            // реклама на выход
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    VocsActivity.super.onBackPressed();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }
            });
        }
    }

	@Override
	public void onBackPressed() {
		// The listener is replaced before show() so that onAdClosed() still runs the default back action.
		// Otherwise back opens MainActivity instead of finishing.
		if (interstitialAd.isLoaded()) {
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					super.onAdClosed();
					VocsActivity.super.onBackPressed();
				}
			});
			interstitialAd.show();
		} else {
			// With no loaded ad, this branch starts MainActivity and does not call the default
			// back handling.
			startActivity(new Intent(this, MainActivity.class));
		}
	}

    /**
     * Called from the premium layout's click listener; it opens the purchase screen with isRestore
     * and isPromo both false.
     */
    public void onClickGoPremium(View v) {
        Intent intent = new Intent(this, PremiumActivity.class);
        intent.putExtra("isRestore", false);
        intent.putExtra("isPromo", false);
		intent.putExtra("gpaWhiteList", gpaWhiteList);
		startActivity(intent);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	// The status bar follows the global night mode each time the menu is prepared, and both
    	// branches use the same bar color.
    	if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
			setDarkStatusBar();
		} else {
			setLightStatusBar();
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private void setDarkStatusBar() {
		// Both the light-status-bar flag and getColor(int, Theme) need API 23, so older devices
		// keep the default bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			View v = getWindow().getDecorView();
			int flags = v.getSystemUiVisibility();
			// Clearing the flag gives light icons on the dark bar, however often this runs.
			flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			v.setSystemUiVisibility(flags);
			this.getWindow().setStatusBarColor(this.getResources().getColor(R.color.appBackgroundColor, null));
		}
	}

	private void setLightStatusBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			View v = getWindow().getDecorView();
			int flags = v.getSystemUiVisibility();
			// OR-ing sets only the light flag and keeps the other system UI flags, giving dark
			// icons on the light bar.
			flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			v.setSystemUiVisibility(flags);
			this.getWindow().setStatusBarColor(this.getResources().getColor(R.color.appBackgroundColor, null));
		}
	}
}

/*
 * Runs the six-slide onboarding pager and decides where the user goes next. On a first run,
 * flagged by the isFirst extra, onCreate seeds AppData with an intermediate level and launch
 * times. On every run it tries to switch the course to the device language. Done and Skip both
 * record which button ended the intro, log one intro event, open the next screen and mark the
 * intro as shown, while slide changes recolor the page indicator from a per-slide table.
 */
package com.veltario.phrasalverbs;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.examples.AssetDatabaseHelper;
import com.veltario.phrasalverbs.model.AppData;
import com.veltario.phrasalverbs.model.RewardedBonuses;
import com.veltario.phrasalverbs.fragment.LayoutFragment;
import com.veltario.phrasalverbs.lessons.Lesson0Activity;
import com.veltario.phrasalverbs.tasks.ProgressLoader;
import com.veltario.phrasalverbs.course.Language;
import com.github.paolorotolo.appintro.AppIntro;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

public class IntroActivity extends AppIntro {

    /**
     * Color resource IDs indexed by pager position; it needs an entry for each added slide, or
     * updateIndicatorColor reads past the end.
     */
    int[] indicatorColors;

    private FirebaseAnalytics analytics;
    /**
     * Collects the done or skipped flag, so finishIntro logs a single event carrying it.
     */
    Bundle analyticsParams;
    /**
     * True only when the launching Intent carries isFirst=true; it gates the first-run setup and
     * the Lesson0 route.
     */
    private boolean firstRun = false;

    /**
     * AppData is reloaded before the phrase count is read. Lesson0 opens only on a first run with
     * at least 4 phrases; otherwise MainActivity opens.
     */
    private void finishIntro() {
        analytics.logEvent("intro", analyticsParams);
        AppData.load(this);
        if (firstRun && AppData.instance.getLearnedVerbs().size() >= 4) {
            startActivity(new Intent(this, Lesson0Activity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    /**
     * Stores defaults for a fresh install. The intermediate unlock time is today at local
     * midnight: hour, minute and second are zeroed but milliseconds are not, so a call at
     * 14:35:12.345 stores 00:00:00.345 of that day. The first and last launch times both get the
     * current moment.
     */
    private void setupFirstRun() {
        AppData.instance.setLanguageLevelChoice(this, "intermediate", true);
        final Calendar executionTime = Calendar.getInstance();
        executionTime.set(Calendar.HOUR_OF_DAY, 0);
        executionTime.set(Calendar.MINUTE, 0);
        executionTime.set(Calendar.SECOND, 0);
        RewardedBonuses.setUnlockTime(this, "intermediate", executionTime.getTimeInMillis());
        AppData.instance.setFirstLaunchTime(this, Calendar.getInstance().getTimeInMillis());
        AppData.instance.setLastLaunchTime(this, Calendar.getInstance().getTimeInMillis());
    }

    private void setIntroCompleted(boolean completed) {
        AppData.instance.setIntroShown(this, completed);
    }

    /**
     * Selects the translation language that matches the device language
     */
    private void selectMatchingLanguage() {
        // Reads the system configuration's locale, so the device language decides, not any
        // app-level locale. A course is chosen only when the code is one of the seven listed and
        // AssetDatabaseHelper also offers a course with that code. The first such course is saved
        // and the loop stops, while any other language leaves the course unchanged.
        String language = Resources.getSystem().getConfiguration().locale.getLanguage();
        for (Language courseLanguage : AssetDatabaseHelper.getLanguages()) {
            if ((language.equalsIgnoreCase(Language.RUSSIAN.getCode()) ||
                    language.equalsIgnoreCase(Language.PORTUGUESE.getCode()) ||
                    language.equalsIgnoreCase(Language.SPANISH.getCode()) ||
                    language.equalsIgnoreCase(Language.FRENCH.getCode()) ||
                    language.equalsIgnoreCase(Language.FARSI.getCode()) ||
                    language.equalsIgnoreCase(Language.ARABIC.getCode()) ||
                    language.equalsIgnoreCase(Language.VIETNAMESE.getCode()))
                    && language.equalsIgnoreCase(courseLanguage.getCode())) {
                AppData.load(this);
                AppData.instance.setCourse(courseLanguage);
                AppData.save(this);
                break;
            }
        }
    }


    private void updateIndicatorColor() {
        // The current page takes its color from indicatorColors; the other dots use
        // textColorLIGHT.
        setIndicatorColor(getResources().getColor(indicatorColors[pager.getCurrentItem()]),
                getResources().getColor(R.color.textColorLIGHT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        analytics = FirebaseAnalytics.getInstance(this);
        analyticsParams = new Bundle();
        firstRun = getIntent().getBooleanExtra("isFirst", false);
        if (firstRun) {
            setupFirstRun();
        }

        Toast toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        ProgressLoader.getInstance(this, toast);

        addSlide(LayoutFragment.newInstance(R.layout.fragment_intro_welcome));
        addSlide(LayoutFragment.newInstance(R.layout.fragment_intro_value_time));
        addSlide(LayoutFragment.newInstance(R.layout.fragment_intro_brain));
        addSlide(LayoutFragment.newInstance(R.layout.fragment_intro_test));
        addSlide(LayoutFragment.newInstance(R.layout.fragment_intro_conversation));
        addSlide(LayoutFragment.newInstance(R.layout.fragment_intro_value_commitment));

        // Six entries, one for each addSlide call above, in the same order.
        indicatorColors = new int[6];
        indicatorColors[0] = R.color.logo_blue;
        indicatorColors[1] = R.color.logo_blue;
        indicatorColors[2] = R.color.logo_blue;
        indicatorColors[3] = R.color.logo_blue;
        indicatorColors[4] = R.color.logo_blue;
        indicatorColors[5] = R.color.logo_blue;

        setFadeAnimation();
        setBarColor(getResources().getColor(android.R.color.white));
        setSeparatorColor(getResources().getColor(R.color.logo_black));

        showSkipButton(true);
        setProgressButtonEnabled(true);

        setColorDoneText(getResources().getColor(R.color.textColorLIGHT));
        setColorSkipButton(getResources().getColor(R.color.textColorLIGHT));
        setNextArrowColor(getResources().getColor(R.color.textColorLIGHT));

        // Colors the first page's indicator, since onSlideChanged has not fired yet.
        updateIndicatorColor();
        // Runs on every creation, so whenever the device language has a matching course, the saved
        // course is replaced with it.
        selectMatchingLanguage();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        analyticsParams.putBoolean("done", true);
        finishIntro();
        // Done and Skip both mark the intro as shown; only the logged flag tells them apart.
        setIntroCompleted(true);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        analyticsParams.putBoolean("skipped", true);
        finishIntro();
        setIntroCompleted(true);
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
        updateIndicatorColor();
    }
}

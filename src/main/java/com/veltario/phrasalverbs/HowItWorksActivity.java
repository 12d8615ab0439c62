package com.veltario.phrasalverbs;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.veltario.phrasalverb.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public class HowItWorksActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Wall-clock millis when onCreate ran; onBackPressed measures the reading time from this
     * value.
     */
    long startTime;
    /**
     * Starts equal to startTime and is overwritten with the back-press time.
     */
    long endTime;
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_it_works);

        analytics = FirebaseAnalytics.getInstance(this);
        endTime = startTime = Calendar.getInstance().getTimeInMillis();

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.how_to_use));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        showDayDates();
        showWordCounts();
        showCopyrightYear();
        showVersion();
    }


    /**
     * Night-mode styling for API 23 and later: a dark bar with light icons, and a white toolbar
     * title and Up arrow so they stay visible. Earlier API levels are left unchanged.
     */
    private void setDarkStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            // Clearing the light-status-bar flag gives light icons on the dark bar.
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
            getWindow().setStatusBarColor(getResources().getColor(R.color.appBackgroundColor, null));
            Toolbar toolbar = findViewById(R.id.my_toolbar);
            toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
            Drawable drawable = toolbar.getNavigationIcon();
            if (drawable != null) {
                drawable.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }


    /**
     * Styles only the first prefixSize characters: bold, colored with the textColor resource, and
     * scaled by 1.1 times relativeSize, so relativeSize 1.1 gives 1.21x. prefixSize must not
     * exceed text.length(), or setSpan throws.
     */
    private void highlightPrefix(TextView textView, String text, int prefixSize, int textColor,
                                 float relativeSize) {
        Spannable spannableText = new SpannableString(text);
        spannableText.setSpan(new RelativeSizeSpan(1.1f * relativeSize), 0,
                prefixSize, 0);
        spannableText.setSpan(new ForegroundColorSpan(getResources().getColor(textColor)), 0,
                prefixSize, 0);
        spannableText.setSpan(new StyleSpan(Typeface.BOLD), 0,
                prefixSize, 0);
        textView.setText(spannableText);
    }


    private void showCopyrightYear() {
        TextView textView = findViewById(R.id.all_right_reserved);

        String textString = textView.getText().toString();

        Calendar calendar = Calendar.getInstance();
        if (calendar.get(Calendar.YEAR) > 2019) {
            textString += "-" + (calendar.get(Calendar.YEAR));
        }

        textView.setText(textString);
    }

    private void showVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            if (packageInfo != null) {
                // The text becomes the reserve_06 label, then the versionName, then the
                // versionCode in parentheses.
                String version = getResources().getString(R.string.reserve_06) + " " +
                        packageInfo.versionName + " (" + packageInfo.versionCode + ")";
                TextView textView = findViewById(R.id.version);
                textView.setText(version);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void showDayDates() {
        // Today and the next three days
        Calendar[] calendarDates = {Calendar.getInstance(), Calendar.getInstance(),
                Calendar.getInstance(), Calendar.getInstance()};
        // Calendar.add carries over month and year ends, so the 31st plus one day gives the 1st of
        // the next month.
        calendarDates[1].add(Calendar.DATE, 1);
        calendarDates[2].add(Calendar.DATE, 2);
        calendarDates[3].add(Calendar.DATE, 3);

        // The order must match calendarDates, so view i shows the date i days from today.
        TextView[] textViewDayDates = {
                findViewById(R.id.day_1),
                findViewById(R.id.day_2),
                findViewById(R.id.day_3),
                findViewById(R.id.day_4)
        };

        // Uses MEDIUM style in the default locale, so the field order and month names follow
        // device settings.
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        for (int i = 0; i < textViewDayDates.length; i++) {
            String date = df.format(calendarDates[i].getTime());
            textViewDayDates[i].setText(date + "");
        }
    }

    /**
     * Fills two labels, each a count line above the shared "words" string, with only the count
     * line highlighted: words_20_30 shows words_80_90 in redMAIN at 1.1x, and words_90_100 shows
     * words_400_450 in logo_blue at 1.21x.
     */
    private void showWordCounts() {
        TextView textView20_30 = findViewById(R.id.words_20_30);
        TextView textView90_100 = findViewById(R.id.words_90_100);

        String prefixString80_90 = getResources().getString(R.string.words_80_90);

        String textString80_90 = prefixString80_90 + "\n" +
                getResources().getString(R.string.words);
        String textString400_450 = getResources().getString(R.string.words_400_450) + "\n" +
                getResources().getString(R.string.words);

        // The prefix length stops before the newline, so the "words" line keeps default styling.
        highlightPrefix(textView20_30, textString80_90, prefixString80_90.length(),
                R.color.redMAIN, 1f);
        highlightPrefix(textView90_100, textString400_450,
                getResources().getString(R.string.words_400_450).length(),
                R.color.logo_blue, 1.1f);
    }

    /**
     * Day-mode styling for API 23 and later: the light-status-bar flag gives dark icons on the app
     * background color.
     */
    private void setLightStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
            getWindow().setStatusBarColor(getResources().getColor(R.color.appBackgroundColor, null));
        }
    }

    /**
     * Picks the status bar style each time the options menu is prepared. Only MODE_NIGHT_YES
     * counts as dark, so follow-system and other modes get the light style.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            setDarkStatusBar();
        } else {
            setLightStatusBar();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        endTime = Calendar.getInstance().getTimeInMillis();
        // The cast applies to the millisecond difference before dividing, and the division
        // truncates: 75,400 ms becomes 75 s and sets isRead true, while 59,999 ms becomes 59 s and
        // sets it false.
        int reportingTime = (int) (endTime - startTime) / 1000;
        Bundle bundle = new Bundle();
        bundle.putBoolean("isRead", reportingTime >= 60);
        bundle.putInt("time_sec", reportingTime);
        analytics.logEvent("how_it_works", bundle);
        super.onBackPressed();
    }

}

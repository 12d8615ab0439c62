/*
 * Lists other apps in a vertical RecyclerView under a toolbar with an Up button. onCreate loads
 * AppData, then builds MoreAppsAdapter with the analytics instance and a flag that is true only
 * when neither a premium nor a no-ads purchase is recorded. The status bar and toolbar colors
 * follow the global night mode each time the options menu is prepared.
 */
package com.veltario.phrasalverbs;

import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.moreapps.MoreAppsAdapter;
import com.veltario.phrasalverbs.model.AppData;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MoreAppsActivity extends androidx.appcompat.app.AppCompatActivity {

    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_apps);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        analytics = FirebaseAnalytics.getInstance(this);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        // Enable the Up button
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getResources().getString(R.string.more_apps));
        }

        // Must run before setupRecyclerView, which reads AppData.instance for the ads flag.
        AppData.load(this);
        setupRecyclerView();
    }


    /**
     * Day-mode styling for API 23 and later: dark status-bar icons over the app background color.
     * Earlier API levels keep the system default.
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
     * Night-mode styling for API 23 and later: light bar icons, and the toolbar title and Up arrow
     * turned white.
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only MODE_NIGHT_YES picks the dark style; follow-system and other modes fall through to
        // the light one.
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            setDarkStatusBar();
        } else {
            setLightStatusBar();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    protected void setupRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.rv);
        // A fixed size tells RecyclerView that adapter changes won't resize the list view itself,
        // so it can skip a relayout when items update.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The second argument is true only when neither purchase is held, so buying either premium
        // or no-ads turns it off.
        recyclerView.setAdapter(new MoreAppsAdapter(this,
                !AppData.instance.hasPremiumPurchase(this) && !AppData.instance.hasNoAdsPurchase(this), analytics));
    }
}

/*
 * Decides once, at construction, whether to promote another app, and builds the promo dialog for
 * it. parseThresholds turns the comma-separated string into a sorted list, rollForDisplay draws a
 * roll of 0 to 99, and passesThreshold counts how many thresholds the roll reaches to pick an
 * index into MoreApps.getApps(). canShowApp and loadAppInfo accept that app only under a show cap
 * and when it is neither flagged nor installed. Acceptance fills the image, icon and text fields
 * that populateViews then binds, so the roll must run first. show() displays the dialog only when
 * the app was accepted and counts the showing in AdsSettings.
 */
package com.veltario.phrasalverbs.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltario.phrasalverb.R;
import com.veltario.phrasalverbs.model.AdsSettings;
import com.veltario.phrasalverbs.moreapps.MoreApp;
import com.veltario.phrasalverbs.moreapps.MoreApps;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;

public class TryMoreAppsDialog extends Dialog {

    private Dialog dialog;
    private Context context;
    private FirebaseAnalytics analytics;

    private MoreApp moreApp;

    private static final ArrayList<MoreApp> appList = MoreApps.getApps();

    private boolean shouldShow = true;
    private int promptCount;

    private String thresholdsCsv;

    /**
     * Fallback content kept when no candidate is accepted; in that case shouldShow is false and
     * show() displays nothing.
     */
    private int imageRes = R.drawable.image_ielts;
    private int iconRes = R.drawable.ic_more_apps_ielts;
    private String titleText = "";
    private String descriptionText = "";

    public TryMoreAppsDialog(Context context, String thresholds) {
        super(context);

        promptCount = 0;

        dialog = new Dialog(context);
        this.context = context;
        this.thresholdsCsv = thresholds;

        AdsSettings.load(context);
        analytics = FirebaseAnalytics.getInstance(context);

        rollForDisplay(parseThresholds());
        populateViews();
    }

    private boolean passesThreshold(int randomRoll, ArrayList<Integer> thresholdList) {

        int shownAppIndex = 0;

        // Because the list is sorted, counting stops at the first threshold above the roll: with
        // "30,60,90" a roll of 45 gives index 1, 10 gives 0, and 95 gives 3, which fails
        // canShowApp when the app list has three or fewer entries.
        for (Integer threshold : thresholdList) {
            if (randomRoll >= threshold) {
                shownAppIndex++;
            } else {
                break;
            }
        }

        return canShowApp(shownAppIndex);
    }

    private void rollForDisplay(ArrayList<Integer> thresholdList) {
        // Math.random() is in [0,1), so the cast yields 0 through 99.
        int roll = (int) (Math.random() * 100);
        if (!passesThreshold(roll, thresholdList)) {
            shouldShow = false;
        }
    }

    private ArrayList<Integer> parseThresholds() {
        ArrayList<Integer> parsed = new ArrayList<>();
        String[] raw = thresholdsCsv.split(",");
        for (String part : raw) {
            // Each part must be a bare integer; a part with spaces, such as " 60", makes parseInt
            // throw NumberFormatException out of the constructor.
            parsed.add(Integer.parseInt(part));
        }
        Collections.sort(parsed);
        return parsed;
    }

    private boolean canShowApp(int index) {
        promptCount = AdsSettings.instance.getCount();

        // Once the stored count reaches 16, every later instance rejects without checking the app.
        if (promptCount < 16 && index < appList.size()) {
            return loadAppInfo(appList.get(index));
        }
        return false;
    }

    private boolean isPackageInstalled(String packageId) {
        PackageManager packageManager = context.getPackageManager();
        boolean installed;

        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which is how
            // a missing app is detected.
            packageManager.getPackageInfo(packageId, PackageManager.GET_META_DATA);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Виджет диалога
     */
    private void populateViews() {

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_try_more_apps);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Back presses and outside taps don't close it; the cancel button does.
        dialog.setCancelable(false);

        ImageView image = dialog.findViewById(R.id.try_more_apps_image);
        ImageView icon = dialog.findViewById(R.id.try_more_apps_icon);
        TextView titleView = dialog.findViewById(R.id.try_more_apps_title);
        TextView descriptionView = dialog.findViewById(R.id.try_more_apps_description);

        image.setImageResource(this.imageRes);
        icon.setImageResource(this.iconRes);
        titleView.setText(this.titleText);
        descriptionView.setText(this.descriptionText);

        Button installButton = dialog.findViewById(R.id.install_button);
        Button cancelButton = dialog.findViewById(R.id.cancel_button);

        if (moreApp != null) {
            MoreApps.bindOpenButton(context, installButton, moreApp, analytics, "Dialog", dialog);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

    }

    private boolean loadAppInfo(MoreApp candidateApp) {
        boolean status = true;
        // moreApp is kept even when the app is rejected, so populateViews still binds the install
        // button to it.
        moreApp = candidateApp;

        // The installed check prefixes "com.exampledev." to the stored package id, while the
        // user-flag check uses the bare id.
        if (AdsSettings.instance.hasUserFlag(candidateApp.getPackageId()) ||
                isPackageInstalled("com.exampledev." + candidateApp.getPackageId())) {
            status = false;
        } else {
            this.imageRes = candidateApp.getImageRes();
            this.iconRes = candidateApp.getIconRes();
            this.titleText = context.getResources().getString(candidateApp.getNameRes());
            this.descriptionText = context.getResources().getString(candidateApp.getDescriptionRes());
            candidateApp.getStoreUrl();
            candidateApp.getPackageId();
        }

        return status;
    }

    @Override
    public void show() {
        if (shouldShow) {
            // The count is raised and saved before showing, so across later instances it reaches
            // canShowApp's limit.
            AdsSettings.instance.setCount(AdsSettings.instance.getCount() + 1);
            AdsSettings.save(context);
            dialog.show();
        }
    }


}

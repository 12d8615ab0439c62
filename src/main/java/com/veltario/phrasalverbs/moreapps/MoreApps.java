/*
 * Holds the fixed list of apps promoted on the list screen and wires up each app's open button.
 * bindOpenButton builds the store query once, at bind time. A click logs an analytics event,
 * records the choice through MoreApp.recordChoice, optionally closes the hosting dialog, then
 * opens the market link, falling back to the web.
 */
package com.veltario.phrasalverbs.moreapps;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.veltario.phrasalverbs.model.AdsSettings;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;

public class MoreApps {
    /**
     * MoreAppsAdapter shows the cards in this list order. getApps hands out this same mutable
     * list, so a change made by any caller is seen everywhere.
     */
    private static ArrayList<MoreApp> apps = new ArrayList<>(Arrays.asList(
            MoreApp.IRR,
            MoreApp.IDIOMS,
            MoreApp.IELTS,
            MoreApp.TOEFL,
            MoreApp.ENGLISH_3000,
            MoreApp.BUSINESS
    ));

    public static ArrayList<MoreApp> getApps() {
        return apps;
    }

    public static void bindOpenButton(final Context context, Button button, final MoreApp moreApp, final FirebaseAnalytics analytics, final String source, final Dialog dialog) {
        final String storeUrl = moreApp.getStoreUrl();
        final String marketUrl = moreApp.getMarketUrl();
        // For IRR the query becomes
        // details?id=com.exampledeveloper.irregularverbs&referrer=utm_source%3Dmore_apps_sharing%26utm_medium%3D
        // followed by the app name. The referrer value is already percent-encoded, so it stays a
        // single parameter.
        String detailsPrefix = moreApp != MoreApp.BUSINESS ? "details?id=com.exampledeveloper." : "details?id=com.sampledeveloper.";
        final String detailsQuery = detailsPrefix + moreApp.getPackageId() + "&referrer=utm_source%3Dmore_apps_sharing%26utm_medium%3D" + AdsSettings.getAppName();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse(marketUrl + detailsQuery));

                Bundle bundle = new Bundle();
                bundle.putString("link", source);
                bundle.putString("app", moreApp.getPackageId());
                // source tells which screen the tap came from; the adapter passes Activity, for
                // example.
                analytics.logEvent("try_more_apps", bundle);

                MoreApp.recordChoice(context, bundle.getString("app"));

                // A null dialog means the button is not inside a dialog, so nothing is closed.
                // It closes a second later, without holding up the main thread meanwhile.
                if (dialog != null) {
                    v.postDelayed(dialog::cancel, 1000);
                }

                try {
                    context.startActivity(marketIntent);
                } catch (ActivityNotFoundException ex) {
                    // No market app installed: open the store page in a browser instead
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl + detailsQuery));
                    context.startActivity(webIntent);
                }
            }
        });
    }
}

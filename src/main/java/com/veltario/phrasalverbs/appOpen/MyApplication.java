/*
 * Starts the Mobile Ads SDK when the application is created, then creates an AppOpenManager. Its
 * constructor registers it for activity and process lifecycle callbacks, so no reference is kept
 * here. The initialization listener does nothing.
 */
package com.veltario.phrasalverbs.appOpen;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Application class that initializes, loads and show ads when activities change states.
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        new AppOpenManager(this);
    }
}

/*
 * Loads saved app data, applies the stored night mode as the app-wide default, then opens the main
 * screen and finishes so that back does not return here.
 */
package com.veltario.phrasalverbs;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.veltario.phrasalverbs.model.AppData;
import com.google.firebase.FirebaseApp;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FirebaseApp.initializeApp(this); // start Firebase services
        loadAppData();
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void loadAppData () {
        AppData.load(this);
        int savedMode = AppData.instance.getNightMode();
        // This is set before super.onCreate, so this activity and later ones start in the saved
        // mode.
        AppCompatDelegate.setDefaultNightMode(savedMode);
    }
}

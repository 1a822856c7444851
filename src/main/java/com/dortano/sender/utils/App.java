/*
 * Sets up the process at start: crash reporting, a shared Picasso instance whose extra handler
 * loads app icons from pname: URIs, the application context in AppState, and the saved language
 * and theme.
 */
package com.dortano.sender.utils;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import java.util.Locale;

import io.fabric.sdk.android.Fabric;

public class App extends Application{

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up Crashlytics
        Crashlytics crashlyticsKit = new Crashlytics();
        Fabric.with(this, crashlyticsKit);
        Picasso.Builder builder = new Picasso.Builder(this);
        builder.addRequestHandler(new PackageIconHandler(this));
        Picasso built = builder.build();
        // This must run before anything calls Picasso.with, which would otherwise create a default
        // instance without the icon handler.
        Picasso.setSingletonInstance(built);
        // buildShareItems needs this context to build FileProvider URIs and grant permissions.
        AppState.context = getApplicationContext();
        // The language and theme chosen in Settings take effect here, when the process starts.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String language = settings.getString("cur_lang", null);
        if (language != null) {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration configuration = getResources().getConfiguration();
            configuration.locale = locale;
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        }
        // Any saved value other than "dark", including a missing one, gives the light theme.
        AppState.darkTheme = "dark".equals(settings.getString("cur_theme", "light"));
        AppCompatDelegate.setDefaultNightMode(AppState.darkTheme ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }
}

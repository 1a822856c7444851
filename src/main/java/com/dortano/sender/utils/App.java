package com.dortano.sender.utils;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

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
        // This must run before any Picasso.with() call, or a default instance without the pname:
        // handler is created instead; setting it a second time throws.
        Picasso.setSingletonInstance(built);
        AppState.context = getApplicationContext();
    }
}

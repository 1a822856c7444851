package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for Fabric's start-up call (crash reporting service): records that the kit was started
 * and sends nothing.
 */
public class Fabric {

    public static void with(Context context, Crashlytics kit) {
        Log.i("Fabric", "started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
    }
}

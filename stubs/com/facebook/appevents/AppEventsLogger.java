/*
 * Stand-in for the Facebook SDK's AppEventsLogger (facebook-core). The real SDK does not start
 * without a Facebook app id and client token in the manifest, and this app has none; the
 * stand-in writes each event to the log instead of sending it.
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Application application) {
        Log.d(TAG, "activateApp " + application.getPackageName());
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.d(TAG, eventName + " " + parameters);
    }

    public void logEvent(String eventName, double valueToSum) {
        Log.d(TAG, eventName + " " + valueToSum);
    }
}

/*
 * Sends app events to the Facebook SDK's AppEventsLogger, which is created once from the
 * application context. logScreenChanged records the current Screen and logs it. Later
 * logScreenAction calls name their event after that screen, so the order of these calls decides
 * which screen an action is counted under.
 */
package com.mibevia.beep.analytics;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.mibevia.beep.App;
import com.mibevia.beep.DataStore;

public class FacebookAnalytics implements DataStore {

    private AppEventsLogger logger;
    /**
     * Starts as NONE, so an action logged before any screen change goes to the event "Screen
     * none".
     */
    private Screen screen = Screen.NONE;

    public FacebookAnalytics() {
        logger = AppEventsLogger.newLogger(App.getContext());
    }

    public enum Screen {
        LOGS("logs"), NONE("none"), PERMISSIONS("permissions"),
        FACEBOOK("facebook"), FREQUENTS("frequents"), CHAT("chat"),
        USER_PROFILE("userProfile");

        public final String screen;

        Screen(String screen) {
            this.screen = screen;
        }
    }

    public void activateApp(Activity activity){
        AppEventsLogger.activateApp(activity.getApplication());
    }

    public void logScreenChanged(Screen screen) {
        this.screen = screen;
        Bundle payload = new Bundle();
        payload.putString("screen", screen.screen);
        logger.logEvent("screenChanged", payload);
    }


    public void logUsersWithPhone(int count) {
        logger.logEvent("UsersWithPhone", count);
    }

    public void logScreenAction(String action) {
        Bundle payload = new Bundle();
        payload.putString("action", action);
        // After logScreenChanged(PERMISSIONS), logScreenAction("continueButton") logs the event
        // "Screen permissions" with action "continueButton".
        logger.logEvent("Screen "+screen.screen, payload);
    }

    public void logQuestion(String question) {
        Bundle payload = new Bundle();
        payload.putString("data", question);
        logger.logEvent("Question", payload);
    }

    public void logDeviceData(Bundle bundle) {
        logger.logEvent("deviceData", bundle);
    }
}

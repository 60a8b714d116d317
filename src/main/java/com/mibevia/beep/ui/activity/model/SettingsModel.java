/*
 * Stores onboarding and upgrade progress in the "contacts" SharedPreferences file and chooses the
 * first screen from it. getStartScreen checks, in a fixed order, call permission, the sync flag,
 * the upgrade marker and the shown-version value. whenUpgradeDone runs a callback at once or
 * queues it on a Runnable signal. In the second case it also schedules markUpgradeDone as a
 * database write, which stores the marker and posts the queued callbacks to the main handler.
 */
package com.mibevia.beep.ui.activity.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.mibevia.beep.App;
import com.mibevia.beep.DataStore;
import com.mibevia.beep.ServiceHandle;
import com.mibevia.beep.ServiceLocator;
import com.mibevia.beep.ServiceLocator2;
import com.mibevia.beep.CallPermissions;
import com.mibevia.beep.db.UsersDB;

import kotlin.Unit;

public class SettingsModel implements DataStore {

    private SharedPreferences preferences;

    public enum Action {
        SYNCHRONIZATION("Synced"),
        FACEBOOK("facebook"),
        FACEBOOK_VALIDATION("facebook_v"),
        DUPLICATES("duplicates");

        /**
         * Preference key that holds this action's completion flag.
         */
        private final String key;

        Action(String key) {
            this.key = key;
        }
    }

    public enum Screen {
        PERMISSIONS, FACEBOOK, FACEBOOK_SYNC, SYNC, UPGRADING, NEW_VERSION, DUPLICATES, COMPLETE
    }

    /**
     * Holds the callbacks queued by whenUpgradeDone until markUpgradeDone dispatches them.
     */
    private ServiceHandle<Runnable> runnableSignal = ServiceLocator2.create(Runnable.class);

    /**
     * Returns the first unmet step. For example, with permission granted, the sync flag set,
     * VERSION stored as 1 and no appUpdateVersion, the result is NEW_VERSION.
     */
    public Screen getStartScreen() {
        if (!CallPermissions.INSTANCE.isGranted()) {
            return Screen.PERMISSIONS;
        }

        if (!isActionDone(Action.SYNCHRONIZATION)) {
            return Screen.SYNC;
        }

        if (!isUpgradeDone()) {
            return Screen.UPGRADING;
        }

        if (isNewVersionPending()) {
            return Screen.NEW_VERSION;
        }

        return Screen.COMPLETE;
    }

    private boolean isNewVersionPending() {
        // True for any stored value other than 13005, including the default 0 when the key is
        // absent, until markVersionShown writes 13005.
        return getPreferences().getInt("appUpdateVersion", 0) != 13005;
    }

    public void markVersionShown() {
        getPreferences().edit().putInt("appUpdateVersion", 13005).apply();
    }

    private synchronized boolean isUpgradeDone() {
        int version = 1;
        // A missing key reads as -1, so a fresh install counts as not upgraded until VERSION 1 is
        // stored.
        return version == getPreferences().getInt("VERSION", -1);
    }

    /**
     * Synchronized like markUpgradeDone, so checking the marker and queuing the callback happen as
     * one step relative to the marker being stored.
     */
    public synchronized void whenUpgradeDone(Runnable r) {
        if (isUpgradeDone()) {
            r.run();
        } else {
            runnableSignal.add(r);
            // The database runs its operations in order: this one follows its upgrade and schema check.
            ServiceLocator.get(UsersDB.class).getDatabase().write(database -> { markUpgradeDone(); return Unit.INSTANCE; });
        }
    }

    public synchronized void markUpgradeDone() {
        getPreferences().edit().putInt("VERSION", 1).apply();
        // Queued callbacks run later on the main thread, whatever thread performed the database
        // write.
        App.getHandler().post(runnableSignal.getDispatcher()::run);
    }

    private boolean isActionDone(Action action) {
        return getPreferences().getBoolean(action.key, false);
    }

    public void markActionDone(Action action) {
        getPreferences().edit().putBoolean(action.key, true).apply();
    }


    private SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = App.getContext().getSharedPreferences("contacts", Context.MODE_PRIVATE);
        }
        return preferences;
    }
}

/*
 * Wraps Firebase Remote Config for AppSettings. init stores the settings, forces the lazy Firebase
 * instance to be built with settingsMap as defaults, starts a performance trace and sets ready,
 * which unblocks the setting getters. If no earlier fetch has succeeded, the fetch outcome calls
 * finishActivation, which records success in preferences, stops the trace and runs the pending
 * callback. Once that flag is saved, later launches activate the stored values and fetch again in
 * the background.
 */
package com.mibevia.beep.remote_config

import android.content.Context
import com.mibevia.beep.App
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.mibevia.beep.DataStore
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.mibevia.beep.Logger
import com.google.firebase.perf.FirebasePerformance
import com.google.android.gms.tasks.Task
import com.google.firebase.perf.metrics.Trace

class RemoteConfig : DataStore {
    private val logger = Logger.create("RemoteConfig")
    private val trace: Trace = FirebasePerformance.getInstance().newTrace("settings")

    lateinit var appSettings: AppSettings
    private var pendingCallback: Runnable? = null

    private var activated = false

    /**
     * Volatile because AppSettingsBase polls it from other threads while init writes it.
     */
    @Volatile
    var ready = false

    fun getBoolean(key: String): Boolean {
        return firebaseRemoteConfig.getBoolean(key)
    }

    fun getLong(key: String): Long {
        return firebaseRemoteConfig.getLong(key)
    }

    fun getString(key: String): String {
        return firebaseRemoteConfig.getString(key)
    }

    /**
     * Call this only after every lazy setting of appSettings exists, because Firebase receives
     * settingsMap once, when firebaseRemoteConfig is first built here.
     */
    fun init(appSettings: AppSettings) {
        this.appSettings = appSettings
        firebaseRemoteConfig // Access it so it will start init
        trace.start()
        ready = true
    }

    /**
     * A failed or cancelled fetch still sets activated for this process, so a waiting callback is
     * run anyway, but only success is saved for later launches.
     */
    @Synchronized
    private fun finishActivation(success: Boolean) {
        if (success) {
            preferences.edit().putBoolean("remoteConfigActivated", true).apply()
        }
        activated = true
        trace.putAttribute("activated", "$success")
        trace.putMetric("active", if (success) 1L else 0L)
        trace.stop()
        // Runs the callback directly inside the Firebase listener instead of posting it through
        // App.handler as whenActivated does.
        pendingCallback?.run()
    }

    @get:Synchronized
    val isActivated: Boolean
        get() = activated || preferences.getBoolean("remoteConfigActivated", false)

    /**
     * Keeps one callback only, so a second call before activation replaces the first. Both this
     * method and finishActivation are synchronized, so a callback cannot be stored after the
     * pending one has already run.
     */
    @Synchronized
    fun whenActivated(callback: Runnable) {
        if (isActivated) {
            App.handler.post(callback)
        } else {
            pendingCallback = callback
        }
    }

    /**
     * Reads appSettings when it is built, so nothing may touch it before init assigns that
     * lateinit field.
     */
    private val firebaseRemoteConfig by lazy {
        FirebaseRemoteConfig.getInstance().also { config ->
            val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600L)
                .setFetchTimeoutInSeconds(20L)
                .build()
            config.setConfigSettingsAsync(configSettings)
            config.setDefaultsAsync(appSettings.settingsMap)
            // Example: on a first launch no flag is saved, so the else branch fetches and
            // finishActivation(true) saves it. On the next launch this branch activates those
            // fetched values and fetches again for the launch after.
            if (isActivated) {
                config.activate().logTask("activate")

                //Always update config to have latest values at the next launch.
                activated = true
                config.fetch()
                    .addOnSuccessListener {
                        // Fetch succeeded
                    }
                    .addOnFailureListener {
                        // Fetch failed
                    }
                    .addOnCanceledListener {
                        // Fetch canceled
                    }
            } else {
                config.fetch()
                    .addOnSuccessListener {
                        // Fetch succeeded
                        finishActivation(true)
                    }
                    .addOnFailureListener {
                        // Fetch failed
                        finishActivation(false)
                    }
                    .addOnCanceledListener {
                        // Fetch canceled
                        finishActivation(false)
                    }
            }
        }
    }

    private val preferences by lazy {
        App.context.getSharedPreferences("contacts", Context.MODE_PRIVATE)
    }

    private fun Task<*>.logTask(name: String) {
    }

    companion object
}

/*
 * Keeps two kinds of setting. Remote settings add their default to settingsMap under their key
 * when they are built, and their value getters wait until RemoteConfig reports ready and then read
 * that same key from it. Local boolean flags live only in the app_Settings shared preferences.
 * Remote settings must exist before RemoteConfig.init, because that call hands settingsMap to
 * Firebase as defaults.
 */
package com.mibevia.beep.remote_config

import android.content.Context
import android.content.SharedPreferences
import com.mibevia.beep.App
import com.mibevia.beep.ServiceLocator

open class AppSettingsBase {
    private val remoteConfig by lazy {
        ServiceLocator[RemoteConfig::class.java]
    }

    val settingsMap = HashMap<String, @JvmSuppressWildcards Any>()
    val preferences: SharedPreferences = App.context.getSharedPreferences("app_Settings", Context.MODE_PRIVATE)

    // Spins until RemoteConfig.init has been called
    private fun waitForConfig() {
        // Busy-waits with yield rather than sleeping, and ends only once init sets the volatile
        // ready flag, so no remote value may be read on a thread that still has to call init.
        while (!remoteConfig.ready) {
            Thread.yield()
        }
    }

    inner class RemoteBooleanSetting(private val key: String, default: Boolean, private val debugValue: Boolean) {

        init {
            settingsMap[key] = default
        }

        /**
         * Asks RemoteConfig on every read instead of caching; the constructor's default reaches
         * the result only through settingsMap.
         */
        val value: Boolean
            get() {
                waitForConfig()
                return remoteConfig.getBoolean(key)
            }
    }

    inner class RemoteStringSetting(private val key: String, defaultValue: String, private val debugValue: String) {

        init {
            settingsMap[key] = defaultValue
        }

        val value: String
            get() {
                waitForConfig()
                return remoteConfig.getString(key)
            }
    }

    inner class RemoteLongSetting(private val key: String, default: Long, private val debugValue: Long) {

        init {
            settingsMap[key] = default
        }

        val value: Long
            get() {
                waitForConfig()
                return remoteConfig.getLong(key)
            }
    }

    inner class BooleanSetting(private val key: String, private val default: Boolean) {

        /**
         * The setter uses apply, so the disk write is asynchronous, but a get that follows already
         * returns the new value.
         */
        var value: Boolean
            get() = preferences.getBoolean(key, default)
            set(value) {
                preferences.edit().putBoolean(key, value).apply()
            }
    }
}

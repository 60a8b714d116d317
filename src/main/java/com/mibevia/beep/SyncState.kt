package com.mibevia.beep

import android.content.SharedPreferences

/** A flag kept in preferences under key (false until set, unless another default is given). */
class SyncState @JvmOverloads constructor(
    private val key: String,
    private val prefs: SharedPreferences,
    private val default: Boolean = false
) {
    val isSynced: Boolean
        get() = get()

    fun get(): Boolean = prefs.getBoolean(key, default)

    fun markSynced() {
        prefs.edit().putBoolean(key, true).apply()
    }

    /** Turns the flag over (the sound setting's on/off switch). */
    fun toggle() {
        prefs.edit().putBoolean(key, !get()).apply()
    }
}

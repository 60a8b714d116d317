package com.mibevia.beep

import android.content.Context
import com.mibevia.beep.db.UsersDB

/**
 * Missed calls since the user last cleared the notifications tab. [lastTimestamp] is that cut-off
 * time (kept in the preferences); [refresh] counts again and tells NotificationsCountSignal.
 */
class NotificationsService : DataStore {
    private val preferences = App.context.getSharedPreferences("notifications", Context.MODE_PRIVATE)
    private val usersDB by lazy { ServiceLocator.get(UsersDB::class.java) }
    private val countSignal = ServiceLocator2[NotificationsCountSignal::class.java]
    private var missedCount = 0

    var lastTimestamp: Long = preferences.getLong(LAST_TIMESTAMP, 0L)
        private set

    fun getMissedCount(): Int = missedCount

    fun refresh() {
        usersDB.countMissedAsync(object : ResultCallback2<Int>() {
            override fun onResult(result: Int) {
                missedCount = result
                countSignal.dispatcher.onCountChanged()
            }
        }, lastTimestamp)
    }

    /** Moves the cut-off time to now: the missed calls until now are no longer shown. */
    fun clearAll() {
        lastTimestamp = System.currentTimeMillis()
        preferences.edit().putLong(LAST_TIMESTAMP, lastTimestamp).apply()
        missedCount = 0
        countSignal.dispatcher.onCountChanged()
    }

    companion object {
        private const val LAST_TIMESTAMP = "last_timestamp"
    }
}

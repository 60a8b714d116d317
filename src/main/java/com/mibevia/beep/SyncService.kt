package com.mibevia.beep

import com.mibevia.beep.db.UsersDB

/**
 * Pulls the calls the device logged since the last sync into the app's database, then has the
 * missed-call count and the notifications list read again.
 */
class SyncService : DataStore {
    private val usersDB by lazy { ServiceLocator.get(UsersDB::class.java) }
    private val notificationsService by lazy { ServiceLocator.get(NotificationsService::class.java) }

    fun sync() {
        usersDB.refreshScores(object : ResultCallback2<Boolean>() {
            override fun onResult(result: Boolean) {
                notificationsService.refresh()
                ServiceLocator2[ReloadSignal::class.java].dispatcher.reload()
            }
        })
    }
}

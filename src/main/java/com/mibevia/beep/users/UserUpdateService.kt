/*
 * Merges requests to refresh users into UsersUpdatedSignal dispatches on the main thread. Each
 * accepted run bumps usersModel.version, then waits out whatever is left of 1000 ms of
 * callModel.elapsedMillis and of 100 ms since the last dispatch.
 */
package com.mibevia.beep.users

import android.os.Looper
import com.mibevia.beep.App
import com.mibevia.beep.DataStore
import com.mibevia.beep.ServiceHandle
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.ServiceLocator2
import com.mibevia.beep.UsersModel
import com.mibevia.beep.UsersUpdatedSignal
import com.mibevia.beep.call.CallModel

class UserUpdateService : DataStore {

    private val usersUpdated: ServiceHandle<UsersUpdatedSignal> = ServiceLocator2.get(UsersUpdatedSignal::class.java)
    private val callModel by lazy { ServiceLocator.get(CallModel::class.java) }
    private val usersModel by lazy { ServiceLocator.get(UsersModel::class.java) }
    private var updating = false
    private var lastUpdateTime: Long = 0

    fun requestUpdate() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            update()
        } else {
            App.handler.post { update() }
        }
    }

    private fun update() {
        // While a dispatch is pending, further requests are dropped; finishUpdate clears the flag.
        if (updating) return
        updating = true
        usersModel.version++
        if (throttle(callModel.elapsedMillis, 1000)) return
        if (throttle((System.nanoTime() - lastUpdateTime) / 1000000, 100)) return
        finishUpdate()
    }

    private fun throttle(elapsedMillis: Long, nextTime: Int): Boolean {
        // Example: elapsed 40 with nextTime 100 gives 60, so finishUpdate is posted 60 ms later
        // and true is returned.
        val remaining = nextTime - elapsedMillis
        return if (remaining <= 0) {
            false
        } else {
            App.handler.postDelayed({ finishUpdate() }, remaining)
            true
        }
    }

    private fun finishUpdate() {
        updating = false
        lastUpdateTime = System.nanoTime()
        usersUpdated.dispatcher.execute()
    }
}

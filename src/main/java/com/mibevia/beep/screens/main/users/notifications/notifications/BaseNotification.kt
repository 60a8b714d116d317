/*
 * Subclasses supply runUpdate, and updateIfNewDay calls it when today's day of year differs from
 * the day stored under this instance's key. After the update it signals the users database with a
 * null model event and stores today.
 */
package com.mibevia.beep.screens.main.users.notifications.notifications

import android.content.Context
import com.mibevia.beep.App
import com.mibevia.beep.ModelEvent
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.db.UsersDB
import java.util.Calendar

abstract class BaseNotification(val key:String) {

    private val settings = App.context.getSharedPreferences("notifications_settings", Context.MODE_PRIVATE)
    private val usersDBLazy = lazy { ServiceLocator.get(UsersDB::class.java) }
    private val usersDB: UsersDB by usersDBLazy

    abstract fun runUpdate(): ModelEvent

    fun updateIfNewDay():Boolean {
        val lastUpdateKey = "last_update_$key"
        val day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        val lastUpdateDay = settings.getInt(lastUpdateKey, -1)
        if (day != lastUpdateDay) {
            // The very first call finds -1, so it only records today and returns false; a later
            // change (stored 40, today 41) runs the update and returns true.
            if(lastUpdateDay != -1) {
                runUpdate()
                usersDB.onModelEvent(null)
            }
            settings.edit().putInt(lastUpdateKey, day).apply()
            if(lastUpdateDay != -1) {
                return true
            }
        }
        return false
    }

}

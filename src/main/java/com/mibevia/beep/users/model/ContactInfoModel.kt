/*
 * Keeps the active contact in memory and persists it as Gson JSON under "activeUser" in the
 * private "usersModel" preferences. On first read after creation, the contact is reloaded from
 * those preferences. setActiveUser updates the cache, schedules the write on App.executor and
 * rebuilds the rows that details returns. refreshUser reloads the contact through UsersDB and
 * passes the result to setActiveUserAndRefresh, which also asks UserUpdateService for an update
 * unless refresh is false.
 */
package com.mibevia.beep.users.model

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.mibevia.beep.App
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.DataStore
import com.google.gson.Gson
import com.mibevia.beep.R
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.users.UserUpdateService
import java.util.ArrayList

class ContactInfoModel : DataStore {

    /**
     * Stays null until the activeUser getter parses the stored JSON or setActiveUser runs; details
     * checks this field directly.
     */
    private var activeUserCache: ContactEntity? = null
    private var detailItems: List<DetailItem> = ArrayList()
    private val userUpdateServiceLazy = lazy { ServiceLocator.get(UserUpdateService::class.java) }
    private val usersDbLazy = lazy { ServiceLocator.get(UsersDB::class.java) }
    private val preferences: SharedPreferences
        get() = App.context.getSharedPreferences("usersModel", Context.MODE_PRIVATE)
    private val usersDb: UsersDB by usersDbLazy
    val userUpdateService: UserUpdateService by userUpdateServiceLazy

    val activeUser: ContactEntity?
        get() {
            if (activeUserCache == null) {
                // With nothing stored, returns null and leaves the cache empty, so the next read
                // tries the preferences again.
                preferences.getString("activeUser", null)?.let {
                    activeUserCache = Gson().fromJson(it, ContactEntity::class.java)
                } ?: return null
            }

            return activeUserCache
        }

    /**
     * With no active user this does nothing and callback never runs; otherwise callback runs only
     * after the loaded contact has been stored and the update requested.
     */
    fun refreshUser(callback: Runnable) {
        activeUser?.let {
            usersDb.loadContactAsync(it, object : ResultCallback2<ContactEntity>() {
                override fun onResult(responseData: ContactEntity) {
                    setActiveUserAndRefresh(responseData)
                    callback.run()
                }
            })
        }
    }

    fun setActiveUser(c: ContactEntity) {
        activeUserCache = c
        saveActiveUserAsync()
        buildDetails()
    }

    fun buildDetails() {
        activeUser?.let {
            // The name row uses -1 as its icon value, while the phone and email rows carry their
            // ripple drawables.
            detailItems = listOf(
                    DetailItem(DetailItem.MimeType.NAME, it.name, -1),
                    DetailItem(DetailItem.MimeType.PHONE, it.phone, R.drawable.ic_call_ripple),
                    DetailItem(DetailItem.MimeType.EMAIL, it.emailId.toString(), R.drawable.ic_email_ripple)
            )
        }
    }

    fun setActiveUserAndRefresh(activeUser: ContactEntity, refresh: Boolean = true) {
        setActiveUser(activeUser)
        if (refresh) {
            userUpdateService.requestUpdate()
        }
    }

    /**
     * commit() blocks until written, but here it runs on App.executor rather than on the caller's
     * thread.
     */
    @SuppressLint("ApplySharedPref")
    private fun saveActiveUserAsync() {
        App.executor.execute { saveActiveUserTo(this) }
    }

    val details: List<DetailItem>
        get() {
            if (activeUserCache == null) {
                throw IllegalStateException("User is not set")
            }
            return detailItems
        }

    companion object {
        private fun saveActiveUserTo(model: ContactInfoModel) {
            // Reads activeUserCache when the task runs, not when it was queued, so the value set
            // most recently by then is the one written.
            model.preferences
                    .edit()
                    .putString("activeUser", Gson().toJson(model.activeUserCache))
                    .commit()
        }
    }
}

/*
 * Blocks the region of a contact as a subscriber-only action. A caller sets the contact and source
 * through the chained setters, then calls execute, which runs the block only through the
 * subscription service's runIfSubscribed check. The database reports the outcome asynchronously:
 * success asks the user update service for an update, and failure shows a toast.
 */
package com.mibevia.beep.call

import android.widget.Toast
import com.mibevia.beep.App
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.users.UserUpdateService
import com.mibevia.beep.vip.SubscriptionsService

class BlockRegionCommand {

    private val usersDB by lazy {
        ServiceLocator.get(UsersDB::class.java)
    }
    private val subscriptionsService = ServiceLocator.get(SubscriptionsService::class.java)
    private val userUpdateService = ServiceLocator.get(UserUpdateService::class.java)

    /**
     * Both must be set before execute and the block run, or reading them throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var source: String
    private lateinit var contactEntity: ContactEntity

    fun setContactEntity(contactEntity: ContactEntity): BlockRegionCommand {
        this.contactEntity = contactEntity
        return this
    }

    fun setSource(source: String): BlockRegionCommand {
        this.source = source
        return this
    }

    fun execute() {
        subscriptionsService.runIfSubscribed(Runnable {
            blockRegion()
        }, source)
    }

    private fun blockRegion() {
        usersDB.blockRegionAsync(contactEntity, object : ResultCallback2<Boolean>() {
            override fun onResult(result: Boolean) {
                handleResult(result)
            }

            fun handleResult(result: Boolean) {
                if (result) {
                    userUpdateService.requestUpdate()
                } else {
                    // The result comes on the database thread; a toast needs the main thread.
                    App.handler.post { Toast.makeText(App.context, "Error extracting region", Toast.LENGTH_LONG).show() }
                }
            }
        })
    }
}

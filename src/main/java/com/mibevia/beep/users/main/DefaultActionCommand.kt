/*
 * setContact and setShowDialog configure the command. Then execute either runs the contact's
 * stored action or first asks through a two-item dialog on an activity that ActivityRunner
 * supplies. run logs the action, then opens messaging on the contact's number or starts a call.
 * Without setContact, execute does nothing.
 */
package com.mibevia.beep.users.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.mibevia.beep.ActivityRunner
import com.mibevia.beep.Analytics
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.R
import com.mibevia.beep.ResourceStrings
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.ServiceLocator2
import com.mibevia.beep.SignalsHelper
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.screens.main.dialer.view.CallCommand

/**
 * A row's action button: runs the contact's default action (contacts.default_action; new contacts
 * call). With [setShowDialog] the user picks the action (call or message); the choice is saved for the
 * contact and run.
 */
class DefaultActionCommand {
    private val usersDB by lazy { ServiceLocator.get(UsersDB::class.java) }
    private val activityRunner: ActivityRunner = ServiceLocator2[ActivityRunner::class.java].dispatcher
    private var contact: ContactEntity? = null
    private var showDialog = false

    fun setContact(contact: ContactEntity): DefaultActionCommand {
        this.contact = contact
        return this
    }

    fun setShowDialog(showDialog: Boolean): DefaultActionCommand {
        this.showDialog = showDialog
        return this
    }

    fun execute() {
        val contact = contact ?: return
        if (!showDialog) {
            run(contact.defaultAction, contact)
            return
        }
        activityRunner.run(object : ActivityRunner.DialogListener {
            override fun show(activity: Activity, signals: SignalsHelper) {
                val actions = arrayOf(ResourceStrings.getString(R.string.dial), ResourceStrings.getString(R.string.message))
                AlertDialog.Builder(activity)
                    .setItems(actions) { _, which ->
                        usersDB.setDefaultAction(which + 1, contact.id)
                        // Positions 0 and 1 become actions 1 and 2, matching the order of the dial
                        // and message entries. For example, tapping Message saves 2 for the
                        // contact in the database and on this object, then takes the messaging
                        // branch.
                        contact.defaultAction = which + 1
                        run(which + 1, contact)
                    }
                    .show()
            }
        })
    }

    private fun run(action: Int, contact: ContactEntity) {
        Analytics.log("default_action") { it.putInt(action) }
        // Only 2 opens messaging; any other value places a call.
        if (action == ACTION_MESSAGE) {
            activityRunner.run(object : ActivityRunner.DialogListener {
                override fun show(activity: Activity, signals: SignalsHelper) {
                    // A null phone gives the bare smsto: scheme, so the intent then carries no
                    // number.
                    activity.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (contact.phone ?: ""))))
                }
            })
        } else {
            CallCommand("default_action").setContact(contact).startCall()
        }
    }

    companion object {
        private const val ACTION_MESSAGE = 2
    }
}

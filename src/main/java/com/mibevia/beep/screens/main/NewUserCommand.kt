/*
 * Collects a name and a phone number for a new contact in a dialog and saves them as a contact.
 * start logs an analytics event and asks the activity runner for an activity, on which
 * showAddUserDialog builds the dialog with the phone field prefilled from setPhone. The positive
 * button hands the inflated view to saveNewUser, which shows a wait dialog and saves
 * asynchronously. AddUserCallback then closes that dialog, opens the contact share flow for the
 * saved contact and posts the optional callback. setPhone and setCallback return the command, so
 * they chain before start.
 */
package com.mibevia.beep.screens.main

import android.app.Activity
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mibevia.beep.ActivityRunner
import com.mibevia.beep.Analytics
import com.mibevia.beep.App
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.ContactShareCommand
import com.mibevia.beep.ErrorReporter
import com.mibevia.beep.R
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.ServiceLocator2
import com.mibevia.beep.SignalsHelper
import com.mibevia.beep.db.ContactData
import com.mibevia.beep.db.UsersDB
import com.google.android.material.snackbar.Snackbar

class NewUserCommand {
    /**
     * The database is looked up only on first use, in saveNewUser, not when the command is built.
     */
    private val usersDbLazy = lazy { ServiceLocator[UsersDB::class.java] }
    private val activityHost: ActivityRunner = ServiceLocator2[ActivityRunner::class.java].dispatcher
    private var callback: Runnable? = null
    /**
     * Starts as an empty string, so the phone field shows nothing unless setPhone stored a value.
     */
    private var phone: String? = ""

    private val usersDB: UsersDB by usersDbLazy

    fun start() {
        Analytics.log("new_contact") { ga ->
            ga.setAction("show")
        }

        activityHost.run(object : ActivityRunner.DialogListener {
            override fun show(activity: Activity, helper: SignalsHelper?) {
                showAddUserDialog(activity)
            }
        })
    }

    /**
     * Runs once an activity is available; the dialog needs it for both inflation and the Snackbar
     * shown on empty input.
     */
    private fun showAddUserDialog(activity: Activity) {
        val inflater = activity.layoutInflater
        val view = inflater.inflate(R.layout.add_user_popup, null, false)
        val dialog = AlertDialog.Builder(activity)
                .setTitle(R.string.add_new_contact)
                .setView(view)
                .setOnCancelListener {
                    Analytics.log("new_contact") { ga ->
                        ga.setAction("cancel")
                    }
                }
                .setPositiveButton(R.string.done) { _, _ ->
                    Analytics.log("new_contact") { ga ->
                        ga.setAction("positive")
                    }
                    if (view != null) {
                        saveNewUser(view, activity)
                    } else {
                        ErrorReporter.report(Error("dialog1 is null"))
                    }
                }.show()
        // Prefills the phone field after the dialog is built; saveNewUser later reads the same
        // field back as an EditText.
        val userPhone = view.findViewById<TextView>(R.id.userPhone)
        userPhone.text = phone
        dialog.show()

    }

    /**
     * An empty field becomes null instead of "", so a name "Ann" with an empty phone saves name
     * "Ann" and phone null.
     */
    private fun getTextOrNull(text: EditText): String? {
        return if (isTextEmpty(text)) {
            null
        } else text.text.toString()
    }

    private fun saveNewUser(view: View, activity: Activity) {
        val userName = view.findViewById<EditText>(R.id.userName)
        val userPhone = view.findViewById<EditText>(R.id.userPhone)
        // Nothing is saved only when both fields are empty. A name alone or a phone alone is
        // enough. The dialog closes on its button, so the message shows on the activity.
        if (isTextEmpty(userName) && isTextEmpty(userPhone)) {
            Snackbar.make(activity.findViewById(android.R.id.content), R.string.no_information_been_added, Snackbar.LENGTH_LONG).show()
            return
        }

        val dialog = AlertDialog.Builder(activity)
                .setTitle(R.string.indexing)
                .setMessage(R.string.please_wait)
                .show()

        val contactData = ContactData()
        contactData.phone = getTextOrNull(userPhone)
        contactData.name = getTextOrNull(userName)

        // The callback keeps the wait dialog and this command, so the callback field is read when
        // the save finishes, not when it starts.
        usersDB.saveContactAsync(contactData, AddUserCallback(dialog, this))
    }

    /**
     * TextUtils.isEmpty is true for null or zero-length text; text made only of spaces counts as
     * filled.
     */
    private fun isTextEmpty(text: EditText) = TextUtils.isEmpty(text.text)

    fun setCallback(callback: Runnable?): NewUserCommand {
        this.callback = callback
        return this
    }

    /**
     * Null, empty or "-2" leave the stored phone unchanged, so setPhone("") after setPhone("555")
     * keeps "555".
     */
    fun setPhone(phone: String?): NewUserCommand {
        if (TextUtils.isEmpty(phone) || phone == "-2") {
            return this
        }
        this.phone = phone
        return this
    }

    /**
     * Receives the saved contact from UsersDB.saveContactAsync and finishes the flow.
     */
    private class AddUserCallback(val dialog: AlertDialog, val command: NewUserCommand) : ResultCallback2<ContactEntity>() {

        override fun onResult(responseData: ContactEntity) {
            dialog.dismiss()
            // The saved contact is passed on marked as new, so the share flow knows it was just
            // created.
            ContactShareCommand().setNewContact(true).setContact(responseData).start()
            // The callback is posted to App.handler rather than run inline, so it runs later on
            // that handler's loop; with no callback set nothing is posted.
            command.callback?.let {
                App.handler.post(it)
            }
        }
    }
}

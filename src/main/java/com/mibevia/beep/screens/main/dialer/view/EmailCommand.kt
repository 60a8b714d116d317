package com.mibevia.beep.screens.main.dialer.view

import android.content.ActivityNotFoundException
import android.content.Intent
import android.text.TextUtils
import android.widget.Toast
import com.mibevia.beep.App
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.R
import com.mibevia.beep.ResourceStrings
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.db.UsersDB

/**
 * Builder: each setter returns this for chaining, and send() reads the fields when it runs.
 */
class EmailCommand {
    private var contactEntity: ContactEntity? = null
    private var recipient: String? = null
    private var subject: String? = null
    private var body: String? = null
    val usersDB: UsersDB by lazy { ServiceLocator.get(UsersDB::class.java) }

    fun send() {
        // Defaults are filled before the contact check, so subject and body get set even when
        // nothing is sent.
        fillDefaults()

        val contactEntity = contactEntity
        // Use declared recipient if any, with or without a contact.
        val email = recipient
        if (email != null) {
            launchEmailIntent(email)
            return
        }

        // Try to load email from contact.
        if (contactEntity != null && contactEntity.hasLookupKey) {
            // The email arrives later, so launchEmailIntent reads subject and body as they are at
            // that time.
            // The contact row holds the id of its emails row (emailId), not the contact id.
            usersDB.loadEmailAsync(contactEntity.emailId, object : ResultCallback2<String?>() {
                override fun onResult(email: String?) {
                    // Back from the database thread: the toasts need the main thread.
                    App.handler.post {
                        if (email == null) Toast.makeText(App.context, R.string.email_who, Toast.LENGTH_SHORT).show() else launchEmailIntent(email)
                    }
                }
            })
        } else {
            // If no recipient nor a contact to load from were supplied
            Toast.makeText(App.context, R.string.email_who, Toast.LENGTH_SHORT).show()
        }
    }

    private fun launchEmailIntent(email: String) {
        // Build the email intent.
        val intent = Intent(Intent.ACTION_SEND)
        // The message/rfc822 type limits the chooser to email clients.
        intent.type = "message/rfc822"
        // EXTRA_EMAIL takes a String array, not a single String.
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, body)
        // NEW_TASK is needed because this starts from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Start activity.
        try {
            App.context.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            // Alert if no email client.
            Toast.makeText(App.context, ResourceStrings.getString(R.string.no_client_email), Toast.LENGTH_SHORT).show()
        }
    }

    fun setContactEntity(contactEntity: ContactEntity?): EmailCommand {
        this.contactEntity = contactEntity
        return this
    }

    fun setRecipient(recipient: String?): EmailCommand {
        this.recipient = recipient
        return this
    }

    fun setBody(body: String?): EmailCommand {
        this.body = body
        return this
    }

    /**
     * Only null fields are filled, so values set by the caller are kept.
     */
    private fun fillDefaults() {
        if (subject == null) {
            subject = ResourceStrings.getString(R.string.app_name)
        }
        if (body == null) {
            var name = contactEntity?.name
            if (TextUtils.isEmpty(name)) name = "love"
            // No space is added between the dear string and the name. For example, name "Ann"
            // gives dear + "Ann,", a blank line, then how_are_you.
            body = """
                ${ResourceStrings.getString(R.string.dear)}$name,
                
                ${ResourceStrings.getString(R.string.how_are_you)}
                """.trimIndent()
        }
    }
}

package com.mibevia.beep

import android.widget.ImageView
import com.mibevia.beep.users.ContactsProfileActivity
import com.mibevia.beep.users.model.ContactInfoModel
import com.mibevia.beep.utils.SystemUtils

/**
 * Opens a contact's profile: makes it the active user and starts ContactsProfileActivity, the row's
 * photo flying over as the shared element named by the contact's id. Also right after a contact
 * was added ([setNewContact]).
 */
class ContactShareCommand {
    private val contactInfo by lazy { ServiceLocator.get(ContactInfoModel::class.java) }
    private var contact: ContactEntity? = null
    private var imageView: ImageView? = null
    private var newContact = false

    fun setContact(contact: ContactEntity): ContactShareCommand {
        this.contact = contact
        return this
    }

    fun setImageView(imageView: ImageView?): ContactShareCommand {
        this.imageView = imageView
        return this
    }

    fun setNewContact(newContact: Boolean): ContactShareCommand {
        this.newContact = newContact
        return this
    }

    fun start() {
        val contact = contact ?: return
        Analytics.log("open_profile") { it.setFlag(newContact) }
        contactInfo.setActiveUser(contact)
        val image = imageView
        // A shared element needs its transition name on the source view as well.
        ViewUtils.setTransitionName(image, contact.id.toString())
        SystemUtils.launchActivity(ContactsProfileActivity::class.java, arrayOf(image to contact.id.toString()))
    }
}

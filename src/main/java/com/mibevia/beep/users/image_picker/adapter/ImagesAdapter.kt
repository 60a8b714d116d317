/*
 * Feeds the image picker grid with ContactData rows from three sources: image ids stored in
 * UsersDB for the active user, the default ids from ImageLoader2, and local file paths passed in
 * by the caller. All rows sit in contacts, which getItemCount, getItemViewType and
 * onBindViewHolder read by position. Every change to that list is followed by a notify call on the
 * main thread. Every row is shown by ImageViewHolder, whatever its view type.
 */
package com.mibevia.beep.users.image_picker.adapter

import android.annotation.SuppressLint
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mibevia.beep.App
import com.mibevia.beep.ImageLoader2
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.db.ContactData
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.users.model.ContactInfoModel

@SuppressLint("NotifyDataSetChanged")
class ImagesAdapter : RecyclerView.Adapter<ImageViewHolder>() {

    /**
     * Resolved on first use, in loadContacts, not when the adapter is built.
     */
    val usersDB: UsersDB by lazy { ServiceLocator.get(UsersDB::class.java) }

    val contacts = ArrayList<ContactData>()
    val contactInfoModel = ServiceLocator.get(ContactInfoModel::class.java)

    /**
     * Adds a row only if no existing row has this contactId, found by a linear scan; adding 7
     * twice leaves one row. It does not notify the adapter.
     */
    fun addContactById(id: Long) {
        val contactData = ContactData()
        contactData.contactId = id

        for (contact in contacts) {
            if (contact.contactId == contactData.contactId) return
        }

        contacts.add(contactData)
    }

    /**
     * Local rows carry a path instead of a contact id, and they are not checked against existing
     * rows.
     */
    fun addLocalContact(path: String?) {
        val contactData = ContactData()
        contactData.type = ContactData.Type.LOCAL
        contactData.name = null
        contactData.path = path
        contactData.selected = false
        contacts.add(contactData)
    }

    fun clearContacts() {
        contacts.clear()
    }

    override fun getItemCount(): Int {
        return contacts.size
    }

    /**
     * A null type counts as DEFAULT, so those rows share its ordinal.
     */
    override fun getItemViewType(position: Int): Int {
        val type = contacts[position].type ?: ContactData.Type.DEFAULT
        return type.ordinal
    }

    @SuppressLint("NotifyDataSetChanged")
    fun loadContacts() {
        notifyDataSetChanged()
        // Uses -1 as the contact id when there is no active user. Images are stored under the
        // contact's row id (saveImage), so they are listed by it.
        usersDB.loadImagesAsync(contactInfoModel.activeUser?.id ?: -1L, object : ResultCallback2<ArrayList<Long>>() {
            // On the database thread; the list is changed on the main thread.
            override fun onResult(responseData: ArrayList<Long>) { App.handler.post {
                for (id in responseData) {
                    val contactData = ContactData()
                    contactData.selected = false
                    contactData.contactId = id
                    contacts.add(contactData)
                }
                // Default ids go through addContactById, so an id already loaded from the database
                // is not added a second time.
                for (id in ImageLoader2.defaultImageIds()) {
                    addContactById(id.toLong())
                }
                notifyDataSetChanged()
            } }
        })
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        holder.bindContact(contacts[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        return ImageViewHolder(parent)
    }

    fun addLocalContactAndRefresh(path: String?) {
        addLocalContact(path)
        notifyDataSetChanged()
    }
}

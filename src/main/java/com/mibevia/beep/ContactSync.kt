/*
 * Creates one raw contact on the device with no account values, then adds a data row for the
 * contact's name, phone and email, each one tied to that raw contact's id. The raw contact insert
 * has to come first, because every data row needs the id that is parsed from the URI it returns.
 */
package com.mibevia.beep

import android.content.ContentUris
import android.content.ContentValues
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import com.mibevia.beep.db.ContactData

/** Writes a contact made in the app to the device's contacts (needs WRITE_CONTACTS). */
object ContactSync {
    private val logger = Logger.create("ContactSync")

    fun sync(contactData: ContactData) {
        try {
            val resolver = App.context.contentResolver
            // A null URI from this insert ends the sync quietly, with no data rows written and no
            // log line.
            val rawUri = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, ContentValues()) ?: return
            val rawId = ContentUris.parseId(rawUri)
            insertData(rawId, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, contactData.name)
            insertData(rawId, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, contactData.phone)
            insertData(rawId, CommonDataKinds.Email.CONTENT_ITEM_TYPE, contactData.email)
            logger.log("synced", rawId)
        } catch (e: SecurityException) {
            // Without the permission the contact stays in the app only.
            ErrorReporter.report(e)
        }
    }

    private fun insertData(rawId: Long, mimeType: String, value: String?) {
        // Null values are skipped, so a contact without an email gets no email data row.
        if (value == null) return
        val values = ContentValues()
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId)
        values.put(ContactsContract.Data.MIMETYPE, mimeType)
        values.put(ContactsContract.Data.DATA1, value)
        App.context.contentResolver.insert(ContactsContract.Data.CONTENT_URI, values)
    }
}

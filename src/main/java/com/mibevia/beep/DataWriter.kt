package com.mibevia.beep

import android.content.ContentValues
import com.mibevia.beep.users.model.DetailItem.MimeType

/** Adds one more name, phone or email (a names, phones or emails row) to a contact. */
class DataWriter {
    private var database: Database? = null
    private var data: String = ""
    private var mimeType = MimeType.NAME
    private var contactId = -1L
    private var callback: ResultCallback2<BlockResult?>? = null

    fun withDatabase(database: Database): DataWriter {
        this.database = database
        return this
    }

    fun withData(data: String): DataWriter {
        this.data = data
        return this
    }

    fun withMimeType(mimeType: MimeType): DataWriter {
        this.mimeType = mimeType
        return this
    }

    fun withContactId(contactId: Long): DataWriter {
        this.contactId = contactId
        return this
    }

    fun withCallback(callback: ResultCallback2<BlockResult?>?): DataWriter {
        this.callback = callback
        return this
    }

    fun run() {
        val db = database ?: return
        val values = ContentValues()
        values.put("contacts_id", contactId)
        values.put("data", data)
        if (mimeType == MimeType.PHONE) {
            values.put("normalized", PhoneFormatter.normalize(data))
        }
        db.insert(mimeType.tableName, values)
        // A contact's first phone or email becomes its own, as an imported one does.
        ServiceLocator.get(ContactsUpdater::class.java).refresh(db)
        callback?.onResult(null)
    }
}

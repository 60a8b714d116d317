package com.mibevia.beep

import android.database.Cursor

/**
 * Reads rows of contacts, calls and notifications into ContactEntity, by column name: id,
 * display_name, phone_number, call_date, email_id, image, slot, default_action and message_type. A missing or
 * null column keeps the entity's default (-1 for id, call_date and slot).
 */
class ContactCursorMapper {
    private var idIndex = -1
    private var nameIndex = -1
    private var phoneIndex = -1
    private var callDateIndex = -1
    private var emailIdIndex = -1
    private var imageIndex = -1
    private var slotIndex = -1
    private var defaultActionIndex = -1
    private var messageTypeIndex = -1

    /** Takes the column positions of the cursor's rows; call before read. */
    fun setCursor(cursor: Cursor) {
        idIndex = cursor.getColumnIndex("id")
        nameIndex = cursor.getColumnIndex("display_name")
        phoneIndex = cursor.getColumnIndex("phone_number")
        callDateIndex = cursor.getColumnIndex("call_date")
        emailIdIndex = cursor.getColumnIndex("email_id")
        imageIndex = cursor.getColumnIndex("image")
        slotIndex = cursor.getColumnIndex("slot")
        defaultActionIndex = cursor.getColumnIndex("default_action")
        messageTypeIndex = cursor.getColumnIndex("message_type")
    }

    /** The row the cursor is on. */
    fun read(cursor: Cursor): ContactEntity {
        val contact = ContactEntity()
        if (has(cursor, idIndex)) {
            contact.id = cursor.getLong(idIndex)
            contact.contactId = contact.id
        }
        if (has(cursor, nameIndex)) contact.name = cursor.getString(nameIndex)
        if (has(cursor, phoneIndex)) contact.phone = cursor.getString(phoneIndex)
        if (has(cursor, callDateIndex)) contact.callDate = cursor.getLong(callDateIndex)
        if (has(cursor, emailIdIndex)) {
            contact.emailId = cursor.getLong(emailIdIndex)
            contact.hasLookupKey = true
        }
        if (has(cursor, imageIndex)) contact.photoId = cursor.getLong(imageIndex)
        if (has(cursor, slotIndex)) contact.slot = cursor.getInt(slotIndex)
        if (has(cursor, defaultActionIndex)) contact.defaultAction = cursor.getInt(defaultActionIndex)
        if (has(cursor, messageTypeIndex)) contact.setItemType(cursor.getInt(messageTypeIndex))
        return contact
    }

    private fun has(cursor: Cursor, index: Int) = index != -1 && !cursor.isNull(index)
}

package com.mibevia.beep

/** A contact is valid when it is a stored contact (it has a row id), not just a number. */
object ContactValidator {
    @JvmStatic
    fun isValid(contact: ContactEntity?): Boolean = contact != null && contact.id > 0
}

package com.mibevia.beep

import com.mibevia.beep.db.ContactData

/** Signal: an image was chosen in the image picker for the contact on screen. */
interface ContactClickCallback {
    fun onContactClicked(contactData: ContactData)
}

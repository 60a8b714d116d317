package com.mibevia.beep

/** The phone's call state changed. */
fun interface PhoneStateSignal {
    fun onPhoneStateChanged()
}

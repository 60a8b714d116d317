package com.mibevia.beep

/** NotificationsService's missed-call count changed. */
fun interface NotificationsCountSignal {
    fun onCountChanged()
}

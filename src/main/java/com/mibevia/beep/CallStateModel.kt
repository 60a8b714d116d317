package com.mibevia.beep

/**
 * What the post-call screen shows of the last call: the caller the call screen found, the number
 * it showed, and the duration and start time the call timer last formatted.
 */
class CallStateModel : DataStore {
    var currentContact: ContactEntity? = null
    var phoneNumber: String? = null
    var callDuration: String? = null
    var startTime: Long = 0

    fun reset() {
        currentContact = null
        phoneNumber = null
        callDuration = null
        startTime = 0
    }
}

package com.mibevia.beep

/** The active call became active (answered), so a pending speaker request can be applied. */
fun interface SpeakerRequestListener {
    fun onPhoneActive()
}

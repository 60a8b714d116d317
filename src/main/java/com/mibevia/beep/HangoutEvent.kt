package com.mibevia.beep

/** The call's audio state (mute, route) changed. */
fun interface HangoutEvent {
    fun onCallAudioChanged()
}

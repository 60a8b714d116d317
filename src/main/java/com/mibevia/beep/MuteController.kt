package com.mibevia.beep

/** Asks the in-call service to mute or unmute the microphone. */
fun interface MuteController {
    fun setMuted(mute: Boolean)
}

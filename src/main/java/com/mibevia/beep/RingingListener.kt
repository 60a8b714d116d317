package com.mibevia.beep

/** The active call started ringing. */
fun interface RingingListener {
    fun onRinging()
}

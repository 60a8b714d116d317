package com.mibevia.beep

/** The dialed number changed (DialerModel.dialedNumber). */
fun interface DialerSignal {
    fun fire()
}

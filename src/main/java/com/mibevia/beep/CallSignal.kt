package com.mibevia.beep

/** The dial panel was opened or closed (DialerModel.expendCallEnabled changed). */
fun interface CallSignal {
    fun fire()
}

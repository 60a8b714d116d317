package com.mibevia.beep

/** A setting that changes how lists are shown was changed. */
fun interface SettingsSignal {
    fun onSettingsChanged()
}

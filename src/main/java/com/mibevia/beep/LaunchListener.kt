package com.mibevia.beep

/** A call was placed: the screen in front shows the in-call screen. */
fun interface LaunchListener {
    fun launch()
}

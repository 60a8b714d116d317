package com.mibevia.beep

/** Starts the analytics session of this run. */
object Tracker {
    @JvmStatic
    fun start() {
        Analytics.log("session_start") { it.setValue(App.flags?.startTime?.toString()) }
    }
}

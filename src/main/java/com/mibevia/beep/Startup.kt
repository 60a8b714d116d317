package com.mibevia.beep

/** Marks the start of the app's own start-up work in the log. */
object Startup {
    @JvmStatic
    fun init() {
        Analytics.log("startup")
    }
}

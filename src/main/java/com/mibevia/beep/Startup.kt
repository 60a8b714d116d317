package com.mibevia.beep

/** Marks the start of the app's own start-up work in the log, and brings back the chosen language. */
object Startup {
    @JvmStatic
    fun init() {
        Analytics.log("startup")
        LanguageSettings.applySaved()
    }
}

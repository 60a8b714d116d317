package com.mibevia.beep

/** Facts about this run of the app, fixed when it starts. */
class AppFlags {
    val startTime = System.currentTimeMillis()
}

package com.mibevia.beep

import android.app.Activity

/** Writes an activity's lifecycle events to the log, named after the activity's class. */
object ActivityLogger {
    private val logger = Logger.create("ActivityLogger")

    @JvmStatic
    fun log(event: String, activity: Activity) {
        logger.log(activity.javaClass.simpleName, event)
    }
}

package com.mibevia.beep

import android.util.Log

/** Reports errors and breadcrumbs to the log. */
object ErrorReporter {
    private const val TAG = "ErrorReporter"

    @JvmStatic
    fun report(e: Throwable) {
        Log.e(TAG, "reported", e)
    }

    @JvmStatic
    fun log(message: String) {
        Log.i(TAG, message)
    }
}

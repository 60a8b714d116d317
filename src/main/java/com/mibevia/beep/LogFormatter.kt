package com.mibevia.beep

import android.text.format.DateUtils

/** The text of a call's length in the call history; a call that did not connect shows the label instead. */
object LogFormatter {
    @JvmStatic
    fun format(entry: LogEntry?, label: String): CharSequence {
        val seconds = entry?.duration ?: 0
        return if (seconds > 0) DateUtils.formatElapsedTime(seconds.toLong()) else label
    }
}

package com.mibevia.beep

import android.util.Log

/** A named debug log; each line also goes to LogDispatcher. */
class Logger private constructor(private val name: String) {

    fun log(vararg args: Any?) {
        val message = args.joinToString(" ") { if (it is Array<*>) it.contentToString() else it.toString() }
        Log.d(name, message)
        LogDispatcher.dispatch("$name: $message")
    }

    companion object {
        @JvmStatic
        fun create(name: String): Logger = Logger(name)
    }
}

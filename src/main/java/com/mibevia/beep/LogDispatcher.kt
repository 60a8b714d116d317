package com.mibevia.beep

import java.util.concurrent.CopyOnWriteArrayList

/** Hands every log line to the listeners that asked for them. */
object LogDispatcher {
    private val listeners = CopyOnWriteArrayList<(String) -> Unit>()

    @JvmStatic
    fun addListener(listener: (String) -> Unit) {
        listeners.add(listener)
    }

    @JvmStatic
    fun dispatch(message: String) {
        for (listener in listeners) {
            listener(message)
        }
    }
}

package com.mibevia.beep

/** Another screen returned a result that may change the contacts. */
fun interface ResultSignal {
    fun onResult()
}

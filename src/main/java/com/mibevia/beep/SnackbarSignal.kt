package com.mibevia.beep

/** A short message for the old main screen to show in a snackbar. */
fun interface SnackbarSignal {
    fun show(message: CharSequence)
}

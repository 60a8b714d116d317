package com.mibevia.beep

/** Asks the activity hosting the start flow to work out which screen comes next. */
fun interface AppRouter {
    fun navigateNext()
}

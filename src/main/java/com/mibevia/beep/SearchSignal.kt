package com.mibevia.beep

/** The user typed a contacts search ([query]). */
fun interface SearchSignal {
    fun search(query: String?)
}

package com.mibevia.beep

/** A request to show the contacts search. */
fun interface SearchSignal {
    fun onSearch()
}

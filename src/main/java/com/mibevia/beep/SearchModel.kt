package com.mibevia.beep

/** The text the contacts list is filtered by, read by its rows to highlight the match. */
class SearchModel : DataStore {
    private var query: String? = null

    fun query(): String? = query

    fun setQuery(query: String?) {
        this.query = query
    }
}

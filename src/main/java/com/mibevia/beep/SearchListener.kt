package com.mibevia.beep

import androidx.appcompat.widget.SearchView
import com.mibevia.beep.screens.main.users.MainFragment

/** Puts a search typed elsewhere into the contacts tab's search, which filters the list. */
class SearchListener(private val fragment: MainFragment) : SearchSignal {
    override fun search(query: String?) {
        val searchView = fragment.binding.toolbar.menu.findItem(R.id.searchAction)?.actionView as SearchView? ?: return
        searchView.setQuery(query, true)
    }
}

package com.mibevia.beep

import com.mibevia.beep.screens.main.users.MainFragment

/** Shows the contacts toolbar, which holds the search. */
class SearchListener(private val fragment: MainFragment) : SearchSignal {
    override fun onSearch() {
        fragment.setFabVisible(true)
    }
}

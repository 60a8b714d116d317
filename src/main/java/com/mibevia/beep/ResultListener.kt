package com.mibevia.beep

import com.mibevia.beep.screens.main.users.MainFragment

/** Reloads the contacts list when the users data changed meanwhile. */
class ResultListener(private val fragment: MainFragment) : ResultSignal {
    override fun onResult() {
        fragment.refreshIfVersionChanged()
    }
}

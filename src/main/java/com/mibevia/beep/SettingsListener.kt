package com.mibevia.beep

import com.mibevia.beep.screens.main.users.MainFragment

/** Reloads the contacts list when the users data changed meanwhile. */
class SettingsListener(private val fragment: MainFragment) : SettingsSignal {
    override fun onSettingsChanged() {
        fragment.refreshIfVersionChanged()
    }
}

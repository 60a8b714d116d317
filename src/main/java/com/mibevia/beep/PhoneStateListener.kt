package com.mibevia.beep

import com.mibevia.beep.screens.main.users.MainFragment

/** After a call the contacts list reads its rows again. */
class PhoneStateListener(private val fragment: MainFragment) : PhoneStateSignal {
    override fun onPhoneStateChanged() {
        fragment.refreshUsers()
    }
}

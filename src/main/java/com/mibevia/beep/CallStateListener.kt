package com.mibevia.beep

/** The active call's state (an android.telecom.Call STATE_* value) changed. */
fun interface CallStateListener {
    fun onCallStateChanged(state: Int)
}

package com.mibevia.beep

/**
 * What the call screen last drew: the call, its state and whether the keypad was open. The screen
 * redraws only when one of them changed (isDirty) and records the drawn values with refresh().
 */
class CallViewModel {
    private var call: Call2? = null
    private var dialerOpen = false

    private var drawnCall: Any? = null
    private var drawnState = -1
    private var drawnDialerOpen = false

    fun setCall(call: Call2?) {
        this.call = call
    }

    fun setDialerOpen(dialerOpen: Boolean) {
        this.dialerOpen = dialerOpen
    }

    // Wrappers are made anew for every update of the call list, so the wrapped call is compared
    private fun identity(call: Call2?): Any? = call?.call ?: call

    fun isDirty(): Boolean {
        return identity(call) != drawnCall || (call?.state ?: -1) != drawnState || dialerOpen != drawnDialerOpen
    }

    fun refresh() {
        drawnCall = identity(call)
        drawnState = call?.state ?: -1
        drawnDialerOpen = dialerOpen
    }
}

package com.mibevia.beep

/** The last check before the call screen draws a call: there must be a call to draw. */
class CallVerifier {
    private val logger = Logger.create("callVerifier")

    fun verify(call: Call2?, dialerOpen: Boolean): Boolean {
        logger.log("verify", call, call?.state, "dialerOpen", dialerOpen)
        return call != null
    }
}

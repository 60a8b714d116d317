package com.mibevia.beep

/** Asks the in-call service to send the call audio to a route (a CallAudioState.ROUTE_* value). */
fun interface AudioRouteController {
    fun setRoute(route: Int)
}

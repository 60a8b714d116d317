package com.mibevia.beep

/** Breadcrumbs and events of what the user does, written to the log. */
object Analytics {
    private val logger = Logger.create("Analytics")

    fun log(name: String, vararg args: Any?) {
        logger.log(name, *args)
    }

    fun log(name: String, fill: (AnalyticsEvent) -> Unit) {
        val event = AnalyticsEvent(name)
        fill(event)
        logger.log(event)
    }
}

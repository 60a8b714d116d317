package com.mibevia.beep

import android.app.Application

/** Starts analytics with the application. */
open class AnalyticsModule {
    open fun init(application: Application) {
        Analytics.log("app_open", application.packageName)
    }
}

package com.mibevia.beep

import android.app.Application

/**
 * Brings the app up: sets the App globals, starts the registered modules, registers the app's
 * own listeners, then runs [onStart].
 */
abstract class AppInitializer(private val application: Application) {
    private val modules = ArrayList<AnalyticsModule>()
    private val signalsHelper = SignalsHelper()

    open fun onRegisterModules() {}
    open fun onInit() {}
    open fun registerSignals(signalsHelper: SignalsHelper) {}
    open fun onStart() {}

    fun addModule(module: AnalyticsModule) {
        modules.add(module)
    }

    fun start() {
        App.context = application
        onRegisterModules()
        modules.forEach { it.init(application) }
        onInit()
        registerSignals(signalsHelper)
        onStart()
    }
}

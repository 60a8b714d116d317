/*
 * Sets up process-wide state when Android creates the application. The constructor registers the
 * ActivityTracker from ServiceLocator for activity lifecycle callbacks. onCreate runs an
 * AppInitializer that adds the analytics module and, in its onStart, brings up the startup code,
 * flags, log forwarding, the users database, tracking, Glide and remote config in that order.
 * attachBaseContext and onCreate log markers before and after the framework calls. A constructor
 * failure is not rethrown; it is reported from a background thread.
 */
package com.mibevia.beep.application

import android.app.Application
import android.content.Context
import com.mibevia.beep.ActivityTracker
import com.mibevia.beep.Analytics
import com.mibevia.beep.AnalyticsModule
import com.mibevia.beep.App
import com.mibevia.beep.AppFlags
import com.mibevia.beep.AppInitializer
import com.mibevia.beep.ErrorReporter
import com.bumptech.glide.Glide
import com.mibevia.beep.LogDispatcher
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.SignalsHelper
import com.mibevia.beep.Startup
import com.mibevia.beep.Tracker
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.remote_config.AppSettings
import com.mibevia.beep.remote_config.RemoteConfig

class BeepApp : Application() {

    init {
        try {
            registerActivityLifecycleCallbacks(ServiceLocator.get(ActivityTracker::class.java))
        } catch (e: Throwable) {
            // The report runs on its own thread, so the constructor returns at once and the app
            // keeps starting without the tracker registered.
            object : Thread() {
                override fun run() {
                    reportStartupFailure(e)
                }
            }.start()
        }
    }

    override fun attachBaseContext(base: Context?) {
        Analytics.log("Beep attachBaseContext 1")
        super.attachBaseContext(base)
        Analytics.log("Beep attachBaseContext 2")
    }

    override fun onCreate() {
        Analytics.log("Beep Started")
        super.onCreate()
        Analytics.log("Beep app after onCreate")
        // onRegisterModules, onInit and registerSignals are left empty or minimal; all setup work
        // sits in onStart, which runs through start().
        object : AppInitializer(this@BeepApp) {
            override fun onRegisterModules() {
                addModule(AnalyticsModule())
            }

            override fun onInit() {
            }

            override fun registerSignals(signalsHelper: SignalsHelper) {
            }

            override fun onStart() {
                Startup.init()
                App.flags = AppFlags()
                // From here on, every message sent through LogDispatcher is also passed to
                // ErrorReporter.log.
                LogDispatcher.addListener { logMessage(it) }
                ServiceLocator.get(UsersDB::class.java).onDatabaseReady()
                Tracker.start()
                Glide.get(App.context)
                val appSettings = lazy {
                    ServiceLocator.get(AppSettings::class.java)
                }

                // The lazy is read right away by getAppSettings, so AppSettings is looked up in
                // ServiceLocator just before RemoteConfig.init receives it.
                ServiceLocator.get(RemoteConfig::class.java).init(getAppSettings(appSettings))
            }

            private fun getAppSettings(appSettings: Lazy<AppSettings>): AppSettings {
                return appSettings.value
            }

            private fun logMessage(message: String) {
                ErrorReporter.log(message)
            }
        }.start()
    }

    companion object {
        private fun reportStartupFailure(e: Throwable) {
            try {
                // The 500 ms pause comes before the report. If the thread is interrupted, the
                // trace is printed and the report is still sent.
                Thread.sleep(500)
            } catch (ex: InterruptedException) {
                ex.printStackTrace()
            }
            ErrorReporter.report(e)
        }
    }
}

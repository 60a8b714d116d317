/*
 * Keeps the started activities in start order, newest last, and hands each newly started one to
 * ActivityRunner so that callbacks waiting for an activity run. Activities that are not
 * BaseActivity2 get a SignalsHelper made on first request and kept here until they stop.
 */
package com.mibevia.beep

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Follows the app's activities and knows the one in front, with the SignalsHelper it registers
 * through; hands it to ActivityRunner whenever one starts.
 */
class ActivityTracker : Application.ActivityLifecycleCallbacks {
    private val started = ArrayList<Activity>()
    private val helpers = HashMap<Activity, SignalsHelper>()

    val currentActivity: Activity? get() = started.lastOrNull()

    fun signalsOf(activity: Activity): SignalsHelper =
        (activity as? BaseActivity2)?.signalsHelper ?: helpers.getOrPut(activity) { SignalsHelper() }

    override fun onActivityStarted(activity: Activity) {
        // Removing first keeps each activity in the list only once and moves a restarted one to
        // the end.
        started.remove(activity)
        started.add(activity)
        ServiceLocator.get(ActivityRunner::class.java).onActivityAvailable(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        started.remove(activity)
        helpers.remove(activity)?.release()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}

package com.mibevia.beep

import android.app.Activity
import android.content.Intent

/**
 * Hands an intent the system delivered to IntentsActivity on to the app's launcher screen (which
 * reads `tel:` data and the like), then reports completion.
 */
class IntentHandler {
    private var intent: Intent? = null
    private var activity: Activity? = null
    private var onComplete: Runnable? = null

    fun setIntent(intent: Intent?): IntentHandler = apply { this.intent = intent }

    fun setActivity(activity: Activity): IntentHandler = apply { this.activity = activity }

    fun setOnComplete(onComplete: Runnable): IntentHandler = apply { this.onComplete = onComplete }

    fun execute() {
        val activity = activity ?: return
        val launcher = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
        if (launcher != null) {
            // Same action, data and extras, delivered to the launcher activity.
            val forward = if (intent != null) Intent(intent) else launcher
            forward.component = launcher.component
            activity.startActivity(forward)
        }
        onComplete?.run()
    }
}

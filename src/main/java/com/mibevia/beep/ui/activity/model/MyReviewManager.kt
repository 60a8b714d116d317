/*
 * Review requests run the given callback at once when no ReviewManager is held; when one is set,
 * requestReview does nothing with the callback or the activity.
 */
package com.mibevia.beep.ui.activity.model

import android.app.Activity
import com.mibevia.beep.DataStore
import com.mibevia.beep.ServiceLocator
import com.google.android.play.core.review.ReviewManager
import com.mibevia.beep.remote_config.AppSettings

class MyReviewManager : DataStore {
    private var reviewManager: ReviewManager? = null
    private val appSettings by lazy { ServiceLocator.get(AppSettings::class.java) }

    fun requestReview(callback: Runnable, activity: Activity) {
        if (reviewManager == null) {
            callback.run()
        }
    }

    companion object

}

package com.mibevia.beep.popup

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.mibevia.beep.ActivityRunner
import com.mibevia.beep.R
import com.mibevia.beep.ServiceLocator2
import com.mibevia.beep.SignalsHelper

object LoadingPopup {
    private val contextSignal by lazy {
        ServiceLocator2[ActivityRunner::class.java].dispatcher
    }

    /**
     * dialog is assigned only inside the listener, so the result is non-null only when
     * run runs it before returning; otherwise null is returned.
     */
    fun show(): AlertDialog? {
        var dialog: AlertDialog? = null
        contextSignal.run(object : ActivityRunner.DialogListener {
            override fun show(activity: Activity, signals: SignalsHelper) {
                dialog = AlertDialog.Builder(activity)
                    .setTitle(R.string.indexing)
                    .setMessage(R.string.please_wait)
                    .setCancelable(false)
                    .show()
            }
        })
        return dialog
    }
}

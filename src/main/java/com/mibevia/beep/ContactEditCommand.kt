package com.mibevia.beep

import android.app.Activity
import android.text.format.DateUtils
import androidx.appcompat.app.AlertDialog
import com.mibevia.beep.users.main.DeleteLogCommand

/**
 * The long press on a call row: a dialog with the call's number and time that offers to delete the
 * call (from the app's log and the device's).
 */
class ContactEditCommand {
    private val activityRunner: ActivityRunner = ServiceLocator2[ActivityRunner::class.java].dispatcher
    private var time: Long = 0
    private var phoneNumber: String? = null

    fun withTime(time: Long): ContactEditCommand {
        this.time = time
        return this
    }

    fun withPhoneNumber(phoneNumber: String?): ContactEditCommand {
        this.phoneNumber = phoneNumber
        return this
    }

    fun execute() {
        activityRunner.run(object : ActivityRunner.DialogListener {
            override fun show(activity: Activity, signals: SignalsHelper) {
                AlertDialog.Builder(activity)
                    .setTitle(phoneNumber)
                    .setMessage(DateUtils.getRelativeTimeSpanString(time))
                    .setPositiveButton(R.string.delete_call) { _, _ ->
                        Analytics.log("delete_call")
                        DeleteLogCommand().withUserId(time).deleteLog()
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
        })
    }
}

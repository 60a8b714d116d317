package com.mibevia.beep

import android.app.Activity
import android.content.Intent
import android.net.Uri

/** "Contact us" in the settings: a new e-mail about the app, in the mail app the user picks. */
class ContactUsCommand {
    private val activityRunner: ActivityRunner = ServiceLocator2[ActivityRunner::class.java].dispatcher

    fun execute() {
        activityRunner.run(object : ActivityRunner.DialogListener {
            override fun show(activity: Activity, signals: SignalsHelper) {
                // The app's address, on the domain of its privacy-policy page (SettingsFragment).
                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@app.example"))
                    .putExtra(Intent.EXTRA_SUBJECT, ResourceStrings.getString(R.string.contact_us_subject))
                activity.startActivity(Intent.createChooser(intent, ResourceStrings.getString(R.string.contact_us)))
            }
        })
    }
}

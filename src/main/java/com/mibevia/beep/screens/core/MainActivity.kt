/*
 * Hosts the app's screens in one activity and leaves every screen choice to a ScreenManager, which
 * re-runs its checks on start, after permission results, after any non-cancelled activity result
 * and when the AppRouter signal fires. A launch or new intent whose data carries a "tel" URI is
 * cut down to its dial characters and stored on the shared DialerModel, with the dialer marked
 * expanded. Subscription status signals show a one-button dialog.
 */
package com.mibevia.beep.screens.core

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.mibevia.beep.AppRouter
import com.mibevia.beep.BaseActivity2
import com.mibevia.beep.ErrorReporter
import com.mibevia.beep.R
import com.mibevia.beep.SignalsHelper
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.SubscriptionChangedSignal
import com.mibevia.beep.screens.main.dialer.model.DialerModel

class MainActivity : BaseActivity2() {

    fun finishActivity() {
        screenManager.finishActivity()
    }

    /**
     * Built on first use, after the activity exists; it keeps this activity so it can finish it
     * and request permissions.
     */
    val screenManager by lazy { ScreenManager(supportFragmentManager, this) }
    val dialerModel: DialerModel by lazy { ServiceLocator.get(DialerModel::class.java) }

    /**
     * Status 1 shows the pending message, 2 and 3 both show the active message, and any other
     * value shows nothing.
     */
    private fun onSubscriptionStatus(status: Int) {
        when (status) {
            1 -> AlertDialog.Builder(this@MainActivity)
                .setMessage(R.string.subscription_is_pending)
                .setPositiveButton(R.string.ok, null)
                .show()
            2,
            3 -> AlertDialog.Builder(this@MainActivity)
                .setMessage(R.string.subscription_is_active)
                .setPositiveButton(R.string.ok, null)
                .show()
        }
    }

    private fun onRefreshRequested() {
        screenManager.updateScreen()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
            // A cancelled result leaves the current screen untouched; any other result re-runs the
            // screen checks, and an exception from either step is reported rather than thrown.
            if (resultCode == Activity.RESULT_CANCELED)
                return
            screenManager.updateScreen()
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
    }

    override fun onBackPressed() {
        screenManager.handleBackPress()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        PermissionsActivity.requested = true
        window.exitTransition = null
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screens_root)
        // Routes the launching intent through the same path as later intents, so a tel link that
        // started the activity fills the dialer too.
        onNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val data = intent?.data ?: return
        val uriString = data.toString()
        // Any URI string containing "tel" is taken; for example "tel:+1 (555) 010-2000" becomes
        // "+15550102000", since only +, #, * and digits are kept.
        if (!uriString.contains("tel")) {
            return
        }
        val dialedNumber = uriString.replace("[^+#*0-9]".toRegex(), "")
        // A URI with none of those characters, such as "tel:abc", changes nothing.
        if (dialedNumber.isEmpty()) {
            return
        }
        dialerModel.dialedNumber = dialedNumber
        dialerModel.expendCallEnabled = true
        dialerModel.expanded = true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The screen checks run before the base class handles the result.
        screenManager.updateScreen()
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    public override fun onStart() {
        super.onStart()
        screenManager.updateScreen()
    }

    override fun registerSignals(signalsHelper: SignalsHelper) {
        signalsHelper.register(SubscriptionChangedSignal::class.java, SubscriptionChangedSignal { onSubscriptionStatus(it) })
        signalsHelper.register(AppRouter::class.java, AppRouter { onRefreshRequested() })
    }
}

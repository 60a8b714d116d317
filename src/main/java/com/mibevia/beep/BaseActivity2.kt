/*
 * Between onStart and onStop the activity owns a fresh SignalsHelper (isRegistered is true only
 * then), and it hands every permission result to the PermissionResultListener dispatcher.
 */
package com.mibevia.beep

import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity

/**
 * Base activity: the listeners it puts in [registerSignals] are on their channels while it is
 * started.
 */
abstract class BaseActivity2 : AppCompatActivity() {
    var signalsHelper: SignalsHelper? = null
        private set

    open fun registerSignals(signalsHelper: SignalsHelper) {
    }

    fun isRegistered(): Boolean = signalsHelper != null

    override fun onStart() {
        super.onStart()
        val helper = SignalsHelper()
        // Stored before registerSignals runs, so isRegistered() already answers true inside a
        // subclass's registration.
        signalsHelper = helper
        registerSignals(helper)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        for (i in permissions.indices) {
            val granted = grantResults[i] == PackageManager.PERMISSION_GRANTED
            // True only for a refusal with no rationale to show, which the app treats as refused
            // for good.
            val denied = !granted && !shouldShowRequestPermissionRationale(permissions[i])
            ServiceLocator2.get(PermissionResultListener::class.java).dispatcher.onPermissionResult(permissions[i], granted, denied)
        }
    }

    override fun onStop() {
        // Releasing takes this start's listeners off their channels before the next onStart builds
        // a new helper.
        signalsHelper?.release()
        signalsHelper = null
        super.onStop()
    }
}

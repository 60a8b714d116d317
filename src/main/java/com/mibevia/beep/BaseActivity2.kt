package com.mibevia.beep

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
        signalsHelper = helper
        registerSignals(helper)
    }

    override fun onStop() {
        signalsHelper?.release()
        signalsHelper = null
        super.onStop()
    }
}

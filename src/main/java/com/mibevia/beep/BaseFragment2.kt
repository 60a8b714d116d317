package com.mibevia.beep

import androidx.fragment.app.Fragment

/**
 * Base of the app's screens: the listeners it puts in [onRegister] are on their channels while it
 * is started. Back finishes the activity unless the screen handles it.
 */
abstract class BaseFragment2 : Fragment() {
    private var signalsHelper: SignalsHelper? = null

    abstract fun debugName(): String

    open fun onRegister(signalsHelper: SignalsHelper) {
    }

    open fun onBackPressed() {
        activity?.finish()
    }

    override fun onStart() {
        super.onStart()
        val helper = SignalsHelper()
        signalsHelper = helper
        onRegister(helper)
    }

    override fun onStop() {
        signalsHelper?.release()
        signalsHelper = null
        super.onStop()
    }
}

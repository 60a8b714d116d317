/*
 * Both fades run for 200 ms, starting from the view's current alpha.
 */
package com.mibevia.beep

import android.view.View

/** Fades a view in or out. */
object AnimationHelper {
    private const val DURATION = 200L

    @JvmStatic
    fun show(view: View) {
        // Cancelling first stops a running fade-out, whose end action would otherwise hide the
        // view after it is shown.
        view.animate().cancel()
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(DURATION).start()
    }

    @JvmStatic
    fun hide(view: View) {
        view.animate().cancel()
        view.animate().alpha(0f).setDuration(DURATION).withEndAction { view.visibility = View.GONE }.start()
    }
}

/*
 * Converts dp to pixels by the screen density: 8 dp at density 2.0 gives 16.0, not rounded.
 */
package com.mibevia.beep

object DisplayUtils {
    @JvmStatic
    fun dpToPx(dp: Float): Float = dp * App.context.resources.displayMetrics.density
}

package com.mibevia.beep

import android.view.View
import androidx.core.view.ViewCompat

object ViewUtils {
    @JvmStatic
    fun show(view: View?) {
        view?.visibility = View.VISIBLE
    }

    @JvmStatic
    fun hide(view: View?) {
        view?.visibility = View.GONE
    }

    /** Sets the height and shows the view. */
    @JvmStatic
    fun setHeight(view: View?, height: Int) {
        view ?: return
        view.layoutParams = view.layoutParams?.also { it.height = height }
        show(view)
    }

    /** Keeps the key of the image the view is meant to show as its tag. */
    @JvmStatic
    fun setImageKey(view: View?, key: String) {
        view?.tag = key
    }

    @JvmStatic
    fun setLayoutDirection(view: View?, direction: Int) {
        view?.layoutDirection = direction
    }

    @JvmStatic
    fun setTransitionName(view: View?, name: String) {
        view?.let { ViewCompat.setTransitionName(it, name) }
    }
}

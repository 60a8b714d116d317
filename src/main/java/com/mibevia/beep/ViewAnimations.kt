package com.mibevia.beep

import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation

/** Slides a view in from below or out downwards; the caller may listen to the animation. */
object ViewAnimations {
    private const val DURATION = 300L

    @JvmStatic
    fun slideIn(view: View): Animation {
        view.visibility = View.VISIBLE
        return slide(view, 1f, 0f)
    }

    /** The view is gone at once; its parent still draws it while the animation runs. */
    @JvmStatic
    fun slideOut(view: View): Animation {
        val animation = slide(view, 0f, 1f)
        view.visibility = View.GONE
        return animation
    }

    private fun slide(view: View, fromY: Float, toY: Float): Animation {
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY
        )
        animation.duration = DURATION
        view.startAnimation(animation)
        return animation
    }
}

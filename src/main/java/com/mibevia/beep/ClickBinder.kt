package com.mibevia.beep

import android.view.View

/** Click listeners that log the name of the event they stand for. */
object ClickBinder {

    @JvmStatic
    fun bind(view: View, event: String, action: () -> Unit) {
        bindClick(view, event) { action() }
    }

    @JvmStatic
    fun bindClick(view: View, event: String, listener: (View) -> Unit) {
        view.setOnClickListener {
            Analytics.log("click", event)
            listener(it)
        }
    }
}

package com.mibevia.beep

import android.content.Context

/** Options a listener channel is set up with (ServiceHandle.config): the context it serves. */
class SignalOptions {
    private var context: Context? = null

    fun setContext(context: Context): SignalOptions {
        this.context = context
        return this
    }
}

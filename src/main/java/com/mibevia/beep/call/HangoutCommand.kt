/*
 * Ends the model's active call. A ringing call is disconnected, any other call is aborted, and
 * both then get a second disconnect.
 */
package com.mibevia.beep.call

import android.telecom.Call
import com.mibevia.beep.ServiceLocator

class HangoutCommand {
    private val callModel by lazy { ServiceLocator[CallModel::class.java] }

    fun hangUp() {
        val call = callModel.activeCall ?: return
        if (call.state == Call.STATE_RINGING) {
            call.disconnect(false, "")
        } else {
            call.abort()
        }
        call.disconnect(false, null)
    }
}

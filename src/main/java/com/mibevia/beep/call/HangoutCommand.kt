package com.mibevia.beep.call

import com.mibevia.beep.ServiceLocator

class HangoutCommand {
    private val callModel by lazy { ServiceLocator[CallModel::class.java] }

    fun hangUp() {
        val call = callModel.activeCall ?: return
        // 2 is the ringing state
        if (call.state == 2) {
            call.disconnect(false, "")
        } else {
            call.abort()
        }
        // Every path, including the ringing-state disconnect, ends with this call.
        call.disconnect(false, null)
    }
}

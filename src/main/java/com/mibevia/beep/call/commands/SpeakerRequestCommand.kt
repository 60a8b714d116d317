/*
 * When the phone becomes active, routes call audio to the speaker, but only if VipCallCommand set
 * speakerOnAnswer when it auto-answered the call.
 */
package com.mibevia.beep.call.commands

import android.telecom.CallAudioState
import com.mibevia.beep.AudioRouteController
import com.mibevia.beep.Logger
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.ServiceLocator2
import com.mibevia.beep.SpeakerRequestListener
import com.mibevia.beep.call.CallModel

class SpeakerRequestCommand : SpeakerRequestListener {
    private val callModel by lazy { ServiceLocator.get(CallModel::class.java) }
    private val audioRouter = ServiceLocator2.get(AudioRouteController::class.java).dispatcher
    private val logger = Logger.create("SpeakerRequestCommand")

    override fun onPhoneActive() {
        if (!callModel.speakerOnAnswer) {
            return
        }
        // Without an audio state the flag is kept set, so a later onPhoneActive can still switch
        // the route.
        if (callModel.audioState == null) {
            logger.log("audioState = null")
            return
        }
        // The flag is cleared before routing, so the speaker is switched on only once per
        // auto-answer.
        callModel.speakerOnAnswer = false
        audioRouter.setRoute(CallAudioState.ROUTE_SPEAKER)
    }
}

package com.mibevia.beep.call

import android.os.Bundle
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import com.mibevia.beep.AudioRouteController
import com.mibevia.beep.CallStateListener
import com.mibevia.beep.Logger
import com.mibevia.beep.LaunchListener
import com.mibevia.beep.MuteController
import com.mibevia.beep.RingingListener
import com.mibevia.beep.ServiceHandle
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.ServiceLocator2
import com.mibevia.beep.SignalsHelper
import com.mibevia.beep.SpeakerRequestListener
import com.mibevia.beep.call.commands.BlockCheckCommand
import com.mibevia.beep.call.commands.RingtoneCommand
import com.mibevia.beep.call.commands.SpeakerRequestCommand
import com.mibevia.beep.utils.SystemUtils

/**
 * The app's call service that wraps the android call service and
 * propagates call changes.
 */
class MyInCallService : InCallService() {
    private val callModel: CallModel by lazy { ServiceLocator.get(CallModel::class.java) }
    private val logger = Logger.create("callService")
    private var signalsHelper: SignalsHelper? = null
    private val launcherSignal: ServiceHandle<LaunchListener> by lazy { ServiceLocator2.get(LaunchListener::class.java) }
    private val callNotification: CallNotification by lazy { ServiceLocator.get(CallNotification::class.java) }

    private fun applyMute(mute: Boolean) {
        setMuted(mute)
    }

    private fun applyAudioRoute(audioRoute: Int) {
        logger.log("onSetAudioRoute", audioRoute)
        setAudioRoute(audioRoute)
    }

    private fun registerSignalListeners() {
        // Each controller signal is forwarded to the service's own setMuted or setAudioRoute while
        // this helper is registered.
        signalsHelper?.register(MuteController::class.java, MuteController { mute: Boolean -> applyMute(mute) })
        signalsHelper?.register(AudioRouteController::class.java, AudioRouteController { audioRoute: Int -> applyAudioRoute(audioRoute) })
        // The call's own handlers: reject blocked callers, undo VIP ringing, speaker for an
        // auto-answered call.
        signalsHelper?.register(RingingListener::class.java, BlockCheckCommand())
        signalsHelper?.register(CallStateListener::class.java, RingtoneCommand())
        signalsHelper?.register(SpeakerRequestListener::class.java, SpeakerRequestCommand())
    }

    private fun showCallUi() {
        logger.log("startActivity", "launcherSignal.hasListeners()", launcherSignal.hasListeners())
        // A registered LaunchListener handles showing the call UI; otherwise CallActivity is
        // started directly.
        if (launcherSignal.hasListeners()) {
            launcherSignal.dispatcher.launch()
        } else {
            SystemUtils.startActivity(CallActivity::class.java)
        }
    }

    override fun onBringToForeground(showDialer: Boolean) {
        logger.log("onBringToForeground", showDialer)
        callModel.isDialerOpen = showDialer
        showCallUi()
    }

    override fun onCallAdded(call: Call?) {
        logger.log("onCallAdded", call)
        // The keypad is closed on every added call; only onBringToForeground opens it, from
        // showDialer.
        callModel.isDialerOpen = false

        // Listeners and the notification start once for the first call and stay until the last
        // call is removed. The listeners are in place before the calls are read, so they hear the
        // first state; the notification needs the active call.
        val firstCall = signalsHelper == null
        if (firstCall) {
            signalsHelper = SignalsHelper()
            registerSignalListeners()
        }
        callModel.updateCalls(calls)
        VipCallCommand().checkVipDetails()
        if (firstCall) {
            callNotification.start(this)
        }

        showCallUi()
    }

    override fun onCallAudioStateChanged(state: CallAudioState?) {
        callModel.onAudioStateChanged(state)
        logger.log("onCallAudioStateChanged", state)
    }

    override fun onCallRemoved(call: Call?) {
        logger.log("onCallRemoved", call, calls?.size, calls)
        callModel.updateCalls(calls)
        // With no calls left, the helper is released and nulled so the next added call registers
        // listeners and starts the notification again.
        if (calls.size == 0) {
            signalsHelper?.release()
            signalsHelper = null
            callNotification.stopNotification()
            // A broadcast answer that never came (the caller hung up first) puts no later call on the speaker.
            callModel.speakerOnAnswer = false
        }
    }

    override fun onCanAddCallChanged(canAddCall: Boolean) {
        logger.log("onCanAddCallChanged", canAddCall)
        callModel.canAddCall = canAddCall
    }

    override fun onConnectionEvent(call: Call?, event: String?, extras: Bundle?) {
        super.onConnectionEvent(call, event, extras)
    }
}

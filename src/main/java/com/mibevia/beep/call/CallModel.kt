/*
 * Holds the shared state of the call screen: the list of calls, which one is active, audio and
 * volume flags, and the contact being shown. Telecom call lists, or a single pending dialed call,
 * pass through refreshActiveCall. It drops calls in ended states, makes the last remaining call
 * active and moves the state listener onto it. State changes of the active call go to signal
 * dispatchers obtained from ServiceLocator2. When no live call remains, a background thread asks
 * the database to refresh scores, trying up to five times about a second apart.
 */
package com.mibevia.beep.call

import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.os.Bundle
import android.telecom.Call
import android.telecom.CallAudioState
import android.widget.ImageView
import com.mibevia.beep.Call2
import com.mibevia.beep.CallStateListener
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.DataStore
import com.mibevia.beep.HangoutEvent
import com.mibevia.beep.Logger
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.RingingListener
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.ServiceLocator2
import com.mibevia.beep.SpeakerRequestListener
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.screens.main.dialer.view.CallIntentCommand
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.ArrayList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class CallModel : DataStore {

    private val logger = Logger.create("callModel")

    private val callAudioSignal by lazy {
        ServiceLocator2.get(HangoutEvent::class.java).dispatcher
    }
    private val callListener by lazy {
        CallListener()
    }
    private val callStateSignal by lazy {
        ServiceLocator2.get(CallStateListener::class.java).dispatcher
    }
    private val phoneRingingSignal by lazy {
        ServiceLocator2.get(RingingListener::class.java).dispatcher
    }
    private val phoneActiveSignal by lazy {
        ServiceLocator2.get(SpeakerRequestListener::class.java).dispatcher
    }

    private var activeAt: Long = 0

    private var startNanos: Long = 0

    /**
     * Time since currentContact was last assigned, with the nanoTime difference turned into
     * milliseconds; for example 2,500,000,000 ns gives 2500.
     */
    val elapsedMillis: Long
        get() = ((System.nanoTime() - startNanos) / 1000000)

    private var disconnectedAt: Long = 0
    var ringVolumeRaised: Boolean = false
    var speakerOnAnswer: Boolean = false

    var muted: Boolean = false
    var savedRingVolume: Int = 0
    var savedMusicVolume: Int = 0
    var musicVolumeRaised: Boolean = false

    var ringtonePlayer: MediaPlayer? = null
    var avatarView: ImageView? = null
    var avatarTransitionName: String? = null

    var isDialerOpen: Boolean = false
    var calls: MutableList<Call2>? = null
    var canAddCall: Boolean = false
    /**
     * Number queued by placeCall; dialContact dials it once and then clears it, so hasPhoneNumber
     * turns false.
     */
    private var phoneNumber: String = ""

    val hasPhoneNumber: Boolean
        get() = phoneNumber.isNotBlank()

    fun placeCall(phone: String) {
        phoneNumber = phone
        val pendingCall = PendingCall(phone)
        setSingleCall(pendingCall)
    }

    fun removePendingCall(call: PendingCall) {
        calls?.remove(call)
        refreshActiveCall()
    }

    var activeCall: Call2? = null
        private set

    var audioState: CallAudioState? = null
    var currentContact: ContactEntity? = null
        set(value) {
            field = value
            // Restarts the elapsedMillis clock on every assignment, including null.
            startNanos = System.nanoTime()
        }

    fun onAudioStateChanged(state: CallAudioState?) {
        audioState = state
        callAudioSignal.onCallAudioChanged()
    }

    fun setSingleCall(call: Call2) {
        calls = mutableListOf(call)
        refreshActiveCall()
    }

    fun updateCalls(list: MutableList<Call>?) {
        // A null list leaves calls null, which refreshActiveCall treats like an empty one.
        calls = list?.map { Call2(it) }?.toMutableList()
        refreshActiveCall()
    }

    fun startCallLossUpdater() {
        Thread {
            updateCallLoss()
        }.start()
    }

    /**
     * Tries at most five refreshes and stops after the first whose callback reported true. Each
     * try is padded to at least one second, so a refresh that returns in 300 ms is followed by 700
     * ms of sleep.
     */
    private fun updateCallLoss() {
        val usersDb by lazy { ServiceLocator.get(UsersDB::class.java) }
        val refreshCompleted = booleanArrayOf(false)
        for (index in 0..4) {
            if (refreshCompleted[0]) break

            val refreshStart = System.currentTimeMillis()
            awaitDbResult(usersDb, refreshCompleted)
            val refreshTime = System.currentTimeMillis() - refreshStart
            if (refreshTime < 1000) {
                try {
                    Thread.sleep(1000 - refreshTime)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }

        }
    }

    private fun refreshActiveCall() {
        // The listener is detached before choosing again, so it ends up only on the call chosen
        // below. The previous state is kept for comparison, with -1 standing for no call.
        activeCall?.unregisterCallback(callListener)
        val oldCallState = activeCall?.state ?: -1
        calls?.let { tempCalls ->
            // Keep only calls that are still in a live state
            val newCalls = ArrayList<Call2>()
            for (call in tempCalls) {
                when (call.state) {
                    // Any state not listed here, such as STATE_DISCONNECTING or
                    // STATE_DISCONNECTED, drops the call.
                    Call.STATE_NEW,
                    Call.STATE_DIALING,
                    Call.STATE_RINGING,
                    Call.STATE_HOLDING,
                    Call.STATE_ACTIVE,
                    Call.STATE_SELECT_PHONE_ACCOUNT,
                    Call.STATE_CONNECTING,
                    Call.STATE_PULLING_CALL -> {
                        newCalls.add(call)
                    }
                }
            }
            calls = newCalls
        }
        if (calls.isNullOrEmpty()) {
            activeCall = null
            // This runs on every refresh that ends with no live call, so repeated empty updates
            // each start another updater thread.
            startCallLossUpdater()
        } else {
            // The last surviving call in list order becomes active.
            val call = calls!![calls!!.size - 1]
            activeCall = call
            activeCall?.registerCallback(callListener)
            // Handlers fire only when the state differs from the old active call's, for example
            // from -1 to STATE_DIALING for a first call, so an unchanged state is not reported
            // twice.
            if (oldCallState != (activeCall?.state ?: -1)) {
                callListener.handleCallState(activeCall?.state ?: -1)
            }
        }
    }

    /**
     * This lock and condition pair the updater thread waiting in awaitDbResult with the database
     * callback that wakes it.
     */
    private val lock = ReentrantLock()
    private val condition = lock.newCondition()

    // Blocks until the database reports the result of the refresh
    private fun awaitDbResult(db: UsersDB, refreshCompleted: BooleanArray) {
        lock.withLock {
            // The lock is held while the request is issued; await releases it, which lets the
            // callback take it to signal.
            db.refreshScores(object : ResultCallback2<Boolean>() {
                override fun onResult(result: Boolean) {
                    handleResult(result)
                }

                fun handleResult(result: Boolean) {
                    // Written before signalling, so the waiting loop sees whether this refresh
                    // succeeded and can stop.
                    refreshCompleted[0] = result
                    lock.withLock {
                        condition.signalAll()
                    }
                }
            })
            try {
                condition.await()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }

    fun dialContact(contactEntity: ContactEntity?) {
        if (!hasPhoneNumber) return

        CallIntentCommand(phoneNumber, contactEntity).call()
        phoneNumber = ""
    }

    fun clearCallerState() {
        avatarView = null
        avatarTransitionName = ""
    }

    /**
     * Receives telecom callbacks for the active call, turns state changes into signals and stamps
     * the activeAt and disconnectedAt times.
     */
    inner class CallListener : Call.Callback() {
        @SuppressLint("SwitchIntDef")
        fun handleCallState(state: Int) {
            // Every state is broadcast; only active, disconnected and ringing get extra handling.
            callStateSignal.onCallStateChanged(state)
            when (state) {
                Call.STATE_ACTIVE -> {
                    activeAt = System.currentTimeMillis()
                    phoneActiveSignal.onPhoneActive()
                }
                Call.STATE_DISCONNECTED -> {
                    disconnectedAt = System.currentTimeMillis()
                }
                Call.STATE_RINGING -> {
                    phoneRingingSignal.onRinging()
                }
            }
        }

        override fun onStateChanged(call: Call?, state: Int) {
            // Only the active call's state changes reach the handlers. Others are just logged. The
            // wrapper is made anew on every update, so the wrapped call is compared; a pending call
            // wraps none and reports a null call.
            if (activeCall?.call == call) {
                handleCallState(state)
            } else {
                logger.log("Ignoring state change for", state, activeCall, call)
            }
            logger.log("onStateChanged", state, call)
        }

        override fun onCallDestroyed(call: Call) {
            super.onCallDestroyed(call)
            logger.log("onCallDestroyed", call)
        }

        override fun onConnectionEvent(call: Call?, event: String?, extras: Bundle?) {
            super.onConnectionEvent(call, event, extras)
            logger.log("onConnectionEvent", event, call, extras)
        }
    }

    /**
     * Number of the active call, taken from its handle's scheme-specific part and URL-decoded; for
     * example %2B becomes +. It is null when there is no active call or handle.
     */
    val decodedNumber: String?
        get() {
            val call = activeCall ?: return null
            val handle = call.details?.handle ?: return null
            val encodedSchemeSpecificPart = handle.encodedSchemeSpecificPart
            return try {
                URLDecoder.decode(encodedSchemeSpecificPart, "utf-8")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                encodedSchemeSpecificPart
            }
        }

    /**
     * Reports the wired-or-earpiece route when the current audio state supports either route.
     * Otherwise it reports the earpiece route, also when no audio state has arrived yet.
     */
    fun getAudioRoute(): Int {
        audioState?.let {
            if ((it.supportedRouteMask and CallAudioState.ROUTE_WIRED_OR_EARPIECE) > 0) {
                return CallAudioState.ROUTE_WIRED_OR_EARPIECE
            }
        }
        return CallAudioState.ROUTE_EARPIECE
    }
}

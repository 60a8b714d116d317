/*
 * Stands in for a telecom call before one exists, keeping its own state and a single callback.
 * Most telecom requests go to open hooks that do nothing by default. Disconnect and hang-up mark
 * the call disconnected, tell the callback and remove the call from the call model.
 */
package com.mibevia.beep.call

import android.net.Uri
import android.telecom.Call
import com.mibevia.beep.Call2
import com.mibevia.beep.ServiceLocator

/**
 * Call placeholder built from a phone number.
 */
open class PendingCall(phone: String) : Call2() {
    private val details = NumberDetails(phone)
    /**
     * Starts as connecting; only setState, or disconnect through it, changes it.
     */
    private var state = Call.STATE_CONNECTING
    /**
     * Holds one callback: registering another replaces it, and unregistering clears it whichever
     * callback is passed.
     */
    private var callback: Call.Callback? = null
    private val callModel: CallModel by lazy {
        ServiceLocator.get(CallModel::class.java)
    }

    override fun getDetails(): MyDetails {
        return details
    }

    override fun getState(): Int {
        return state
    }

    open fun setState(state: Int) {
        this.state = state
    }

    override fun registerCallback(callback: Call.Callback) {
        onSetCallback(callback)
    }

    open fun onSetCallback(callback: Call.Callback) {
        this.callback = callback
    }

    override fun unregisterCallback(callback: Call.Callback) {
        onClearCallback(callback)
    }

    open fun onClearCallback(callback: Call.Callback) {
        this.callback = null
    }

    override fun attach() {
        onAttach()
    }

    open fun onAttach() {

    }

    /**
     * Does not change state itself; only the onStateSet hook sees the requested value.
     */
    override fun requestState(state: Int) {
        onStateSet(state)
    }

    open fun onStateSet(state: Int) {
    }

    override fun requestDisconnect(isAborted: Boolean, reason: String) {
        onDisconnectRequest(isAborted, reason)
    }

    /**
     * Disconnects the pending call by default.
     */
    protected open fun onDisconnectRequest(isAborted: Boolean, reason: String?) {
        disconnect()
    }

    override fun hangUp() {
        disconnect()
    }

    override fun playDtmfTone(event: Char) {
        onDtmfTone(event)
    }

    open fun onDtmfTone(event: Char) {
    }

    override fun getCallState(): Int {
        return getState()
    }

    open fun disconnect() {
        setState(Call.STATE_DISCONNECTED)
        // The callback is given null for the call.
        callback?.onStateChanged(null, Call.STATE_DISCONNECTED)
        callModel.removePendingCall(this)
    }

    /**
     * Details built from a phone number rather than from android call details.
     */
    private class NumberDetails(number: String) : MyDetails(null) {
        /**
         * For example, "123" becomes the handle tel:123; "#" and "+" are encoded, so the number is
         * kept whole.
         */
        private val numberUri: Uri = Uri.fromParts("tel", number, null)
        /**
         * Read once when these details are built, so every read of creationTimeMillis returns the
         * same value.
         */
        private val creationTime: Long = System.currentTimeMillis()

        override val handle: Uri
            get() = numberUri

        override val creationTimeMillis: Long
            get() = creationTime
    }
}

package com.mibevia.beep.call

import android.net.Uri
import android.telecom.CallAudioState
import android.telecom.InCallAdapter
import android.telecom.InCallService
import android.telecom.ParcelableCall
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.lang.reflect.Proxy

/**
 * Telecom as the device for tests: the in-call service gets its calls through a real
 * android.telecom.Phone (calls added, their states changed and removed as Telecom does it), and
 * what the app asks of Telecom (answer, reject, disconnect, mute, audio route, DTMF) is recorded
 * in [asked] as "method(args)".
 */
class FakeTelecom(service: InCallService) {
    val asked = ArrayList<String>()
    private val phone: Any

    init {
        val adapterApi = Class.forName("com.android.internal.telecom.IInCallAdapter")
        val recorder = Proxy.newProxyInstance(adapterApi.classLoader, arrayOf(adapterApi)) { _, method, args ->
            synchronized(asked) { asked += "${method.name}(${args?.joinToString(",") ?: ""})" }
            null
        }
        val adapter = ReflectionHelpers.callConstructor(InCallAdapter::class.java, from(adapterApi, recorder))
        phone = ReflectionHelpers.callConstructor(Class.forName("android.telecom.Phone"),
            from(InCallAdapter::class.java, adapter), from(String::class.java, "com.mibevia.beep"), from(Int::class.javaPrimitiveType, 35))
        ReflectionHelpers.setField(service, "mPhone", phone)
        ReflectionHelpers.callInstanceMethod<Any>(phone, "addListener",
            from(Class.forName("android.telecom.Phone\$Listener"), ReflectionHelpers.getField(service, "mPhoneListener")))
    }

    /** Telecom hands the service a new call, "c1" (the service's onCallAdded); a null number is a private one. */
    fun add(state: Int, number: String?) = phone("internalAddCall", call(state, number))

    /** The call changes state; STATE_DISCONNECTED also removes it (the service's onCallRemoved). */
    fun update(state: Int, number: String) = phone("internalUpdateCall", call(state, number))

    fun audio(state: CallAudioState) {
        ReflectionHelpers.callInstanceMethod<Any>(phone, "internalCallAudioStateChanged", from(CallAudioState::class.java, state))
    }

    fun asked(what: String) = synchronized(asked) { asked.any { it.startsWith(what) } }

    private fun phone(method: String, call: ParcelableCall) {
        ReflectionHelpers.callInstanceMethod<Any>(phone, method, from(ParcelableCall::class.java, call))
    }

    private fun call(state: Int, number: String?) = ParcelableCall.ParcelableCallBuilder()
        .setId("c1").setState(state).setHandle(number?.let { Uri.fromParts("tel", it, null) })
        .setCreationTimeMillis(System.currentTimeMillis() - 65_000)
        .setCannedSmsResponses(emptyList()).setChildCallIds(emptyList()).setConferenceableCallIds(emptyList())
        .createParcelableCall()
}

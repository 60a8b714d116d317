/*
 * Wraps nullable telecom call details and reads each field once at construction; subclasses may
 * override any field.
 */
package com.mibevia.beep.call

import android.net.Uri
import android.os.Build
import android.telecom.Call
import android.telecom.PhoneAccountHandle

open class MyDetails(val details: Call.Details?) {
    val creationTimeMillisLocal by lazy { System.currentTimeMillis() }
    open val callerDisplayName = details?.callerDisplayName
    /**
     * Before API 26 the local clock is read at construction instead; from API 26, null details
     * give null.
     */
    open val creationTimeMillis = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) details?.creationTimeMillis else creationTimeMillisLocal
    open val handle = details?.handle
    open val accountHandle = details?.accountHandle
}

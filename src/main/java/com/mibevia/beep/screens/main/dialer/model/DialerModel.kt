/*
 * Holds the dialer's state: the typed number, the expanded flag and the expanded-call flag, along
 * with cached phone account and SIM count lookups. Every assignment to dialedNumber fires the
 * DialerSignal dispatcher, even when the value is the same. expendCallEnabled fires
 * expendCallSignal only when the value actually changes. Phone accounts and the SIM count are read
 * from the system once and then served from cache.
 */
package com.mibevia.beep.screens.main.dialer.model

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import com.mibevia.beep.App
import com.mibevia.beep.CallSignal
import com.mibevia.beep.CallSignalConfig
import androidx.core.content.ContextCompat
import com.mibevia.beep.DataStore
import com.mibevia.beep.DialerSignal
import com.mibevia.beep.PhoneStateSignal
import com.mibevia.beep.ServiceLocator2

class DialerModel : DataStore {
    private var phoneAccountsCache: List<PhoneAccountHandle>? = null
    /**
     * -1 marks the count as not yet read; any real count is 0 or more.
     */
    private var simCountCache: Int = -1
    var expendCallEnabled = false
        set(value) {
            if (value == field)
                return
            field = value
            expendCallSignal.fire()
        }
    /**
     * On first access this sets a new CallSignalConfig on the CallSignal and keeps its dispatcher
     * for every later fire.
     */
    val expendCallSignal by lazy {
        return@lazy ServiceLocator2[CallSignal::class.java]
                .also {
                    it.config = CallSignalConfig()
                }
                .dispatcher
    }
    var expanded = false
    var dialedNumber: String? = ""
        set(value) {
            field = value
            dialerEvents.dispatcher.fire()
        }

    @Suppress("unused")
    private val callSignal = ServiceLocator2[PhoneStateSignal::class.java].dispatcher
    private val dialerEvents = ServiceLocator2[DialerSignal::class.java]

    fun appendDigit(number: String?) {
        // Goes through the dialedNumber setter, so "12" plus "3" becomes "123" and fires the
        // dialer signal.
        dialedNumber += number
    }

    fun clearDigits() {
        dialedNumber = ""
    }

    fun deleteLastDigit() {
        // For "123" the index is 2 and the result is "12"; for an empty or null number the index
        // is -1, nothing changes and no signal fires.
        val index = (dialedNumber?.length ?: 0) - 1
        if (index >= 0)
            dialedNumber = dialedNumber?.substring(0, index)
    }

    fun getPhoneAccounts(): List<PhoneAccountHandle> {
        if (phoneAccountsCache == null) {
            // Without the permission a fresh empty list is returned and nothing is cached, so a
            // call after the grant queries Telecom again.
            if (App.context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                return arrayListOf()
            }
            phoneAccountsCache = App
                    .context
                    .getSystemService(Context.TELECOM_SERVICE)
                    .let {
                        (it as TelecomManager).callCapablePhoneAccounts
                    }
        }
        // Reached only after the branch above has either returned or stored the list.
        return phoneAccountsCache!!
    }

    fun getSimCount(): Int {
        if (simCountCache == -1) {

            val hasPermission = ContextCompat
                    .checkSelfPermission(App.context,
                            Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED

            val context = App.context
            // With the permission this counts the active subscriptions; without it, the device's
            // maximum count is used. Either result is cached, so a count read before the grant is
            // not read again.
            simCountCache = if (hasPermission) {
                context
                        .getSystemService(SubscriptionManager::class.java)
                        .activeSubscriptionInfoCount
            } else {
                context
                        .getSystemService(SubscriptionManager::class.java)
                        .activeSubscriptionInfoCountMax
            }
        }
        return simCountCache
    }

    fun hasMultipleSims(): Boolean {
        // A count of 2 gives true; 0 or 1 gives false.
        return getSimCount() > 1
    }
}

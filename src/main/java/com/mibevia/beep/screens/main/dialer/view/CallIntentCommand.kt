/*
 * Starts a phone call to `phone` from the application context. `call()` builds the intent through
 * `buildIntent()`, and `isEmergencyNumber` picks between calling directly and only opening the
 * dialer. On a device with more than one SIM, `putSimSlotExtras()` then adds extras that choose
 * the contact's SIM slot.
 */
package com.mibevia.beep.screens.main.dialer.view

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telecom.TelecomManager
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import com.mibevia.beep.App
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.ErrorReporter
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.screens.main.dialer.model.DialerModel

/**
 * Builds a tel: intent for phone and starts it; contactEntity supplies the SIM slot.
 */
class CallIntentCommand(
    val phone: String,
    val contactEntity: ContactEntity?
) {
    /**
     * Resolved on first use, which only happens inside `putSimSlotExtras()` once the contact's
     * slot is known not to be -1.
     */
    private val dialerModel: DialerModel by lazy { ServiceLocator.get(DialerModel::class.java) }

    /**
     * A slot of -1 or a single SIM adds nothing. With a null contact, only the two force flags are
     * added. For example, slot 1 on a two-SIM phone puts 1 under every key in `slotExtraKeys` and,
     * given the permission, the second call-capable account handle.
     */
    private fun putSimSlotExtras(intent: Intent) {
        // The `return` inside `let` exits `putSimSlotExtras()` itself, not just the lambda.
        contactEntity?.let { if (it.slot == -1) return }
        if (!dialerModel.hasMultipleSims()) return

        intent.putExtra("com.android.phone.force.slot", true)
        intent.putExtra("Cdma_Supp", true)
        val slot = contactEntity?.slot ?: return
        for (key in slotExtraKeys) {
            intent.putExtra(key, slot)
        }
        // Reading `callCapablePhoneAccounts` needs READ_PHONE_STATE, so the account handle is only
        // added when that permission is granted.
        if (App.context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            val telecomManager = App.context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            val phoneAccountHandles = telecomManager.callCapablePhoneAccounts
            // The slot is used as an index into the account list. For example, slot 2 with only
            // two accounts skips the handle and keeps the other extras.
            if (phoneAccountHandles != null && phoneAccountHandles.size > slot) {
                intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandles[slot])
            }
        }
    }

    private fun buildIntent(): Intent {
        // fromParts encodes "#", which Uri.parse would take as the start of a fragment.
        val uri = Uri.fromParts("tel", phone, null)
        // Emergency numbers only open the dialer instead of calling directly.
        val intent = Intent(if (isEmergencyNumber) Intent.ACTION_DIAL else Intent.ACTION_CALL, uri)
        // Needed because the activity is started from the application context, not from an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        putSimSlotExtras(intent)
        return intent
    }

    fun call() {
        App.context.startActivity(buildIntent())
    }

    /**
     * The check uses the dialled phone.
     */
    private val isEmergencyNumber: Boolean
        /**
         * Below Android Q it uses `PhoneNumberUtils`. On Q and later it asks `TelephonyManager`,
         * and if that throws anything it reports the error and falls back to `PhoneNumberUtils`.
         */
        private get() {
            phone.let {
                val isEmergencyNumber: Boolean = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    PhoneNumberUtils.isEmergencyNumber(it)
                } else {
                    try {
                        val telephonyManager = App.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                        telephonyManager.isEmergencyNumber(it)
                    } catch (t: Throwable) {
                        ErrorReporter.report(t)
                        PhoneNumberUtils.isEmergencyNumber(it)
                    }
                }
                return isEmergencyNumber
            }
            return false
        }

    /**
     * Each key receives the same slot integer, so whichever key a dialer reads, it gets one value.
     */
    companion object {
        // Extra keys used by various dialers to select the SIM slot.
        private val slotExtraKeys = arrayOf(
            "extra_asus_dial_use_dualsim",
            "com.android.phone.extra.slot",
            "slot",
            "simslot",
            "sim_slot",
            "subscription",
            "Subscription",
            "phone",
            "com.android.phone.DialingMode",
            "simSlot",
            "slot_id",
            "simId",
            "simnum",
            "phone_type",
            "slotId",
            "slotIdx"
        )
    }
}

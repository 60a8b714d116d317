/*
 * Places a phone call to a contact after running the checks it needs. startCall first obtains
 * READ_PHONE_STATE when the device has more than one SIM, then requires a contact with a phone
 * number, then picks a SIM slot through SelectSlotCommand on multi-SIM devices.
 * resolveAndPlaceCall passes the contact's phone through UsersDB.findRegion and stores the result
 * in phone. It then asks to become the default dialer, requests call permissions or places the
 * call, in that order of precedence. The setters return the command and must be used before
 * startCall. phone is set only in the findRegion callback, so placeCall must run after that
 * callback.
 */
package com.mibevia.beep.screens.main.dialer.view

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.text.TextUtils
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.mibevia.beep.ActivityRunner
import com.mibevia.beep.Analytics
import com.mibevia.beep.App
import com.mibevia.beep.CallPermissions
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.ErrorReporter
import com.mibevia.beep.LaunchListener
import com.mibevia.beep.Logger
import com.mibevia.beep.PermissionResultListener
import com.mibevia.beep.R
import com.mibevia.beep.ResourceStrings
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.ServiceLocator2
import com.mibevia.beep.SignalsHelper
import com.mibevia.beep.call.CallModel
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.screens.main.dialer.model.DialerModel
import com.mibevia.beep.sound.SoundService

/**
 * eventName is sent as the action of the phone_call analytics event on every resolve.
 */
class CallCommand(private val eventName: String?) {
    private val dialerModelLazy = lazy { ServiceLocator[DialerModel::class.java] }
    /**
     * Passed to SelectSlotCommand as its force-dialog flag.
     */
    private var slotPickerEnabled = false
    private var contact: ContactEntity? = null
    private lateinit var phone: String
    private var avatar: ImageView? = null
    private val logger = Logger.create("callCommand")
    private val soundServiceLazy = lazy { ServiceLocator[SoundService::class.java] }

    private val activityHost: ActivityRunner = ServiceLocator2[ActivityRunner::class.java].dispatcher
    private val usersDbLazy = lazy { ServiceLocator[UsersDB::class.java] }
    private val callModelLazy = lazy { ServiceLocator[CallModel::class.java] }

    private val dialerModel: DialerModel by dialerModelLazy
    private val soundService: SoundService by soundServiceLazy
    private val usersDB: UsersDB by usersDbLazy
    private val callModel: CallModel by callModelLazy

    private val launcherSignalLazy = lazy { ServiceLocator2[LaunchListener::class.java].dispatcher }
    private val launcherSignal: LaunchListener by launcherSignalLazy
    /**
     * Cleared on the first permission request, so at most one retry listener is ever registered.
     */
    private var retryAllowed: Boolean = true

    private fun resolveAndPlaceCall() {
        Analytics.log("phone_call") { ga ->
            ga.setAction(eventName)
        }

        // A missing contact or phone number is passed as an empty string.
        usersDB.findRegion(contact?.phone
                ?: "", object : ResultCallback2<String>() {
            override fun onResult(responseData: String) {
                phone = responseData
                // If the app is not the default dialer, only that dialog is shown and this attempt
                // stops; the call is not resumed here afterwards.
                if (!CallPermissions.isDefaultDialer()) {
                    requestDefaultApp()
                } else if (!CallPermissions.hasCallPermissions()) {
                    requestCallPermissions()
                } else {
                    placeCall()
                }
            }
        })
    }

    fun startCall() {
        // multiSupported is only logged; the second hasMultipleSims call returns the same answer
        // because DialerModel caches the SIM count.
        val multiSupported = dialerModel.hasMultipleSims()
        val context = App.context
        logger.log("Executing",
                "multiSupported", multiSupported,
                "permission", context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE))

        if (dialerModel.hasMultipleSims()) {
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // The permission prompt needs an activity, so it runs through ActivityRunner and
                // startCall returns without calling.
                ServiceLocator2[ActivityRunner::class.java].dispatcher.run(object : ActivityRunner.DialogListener {
                    override fun show(activity: Activity, helper: SignalsHelper?) {
                        Toast.makeText(App.context, "Asking for permission", Toast.LENGTH_SHORT).show()
                        logger.log("asking for permission")

                        // The retry runs once the user answers. If the permission is still
                        // missing, startCall asks again but schedules no further retry.
                        // Retry only once after asking for the permission
                        if (retryAllowed) {
                            // With a null helper no retry is registered, and the user has to start
                            // the call again.
                            helper?.register(PermissionResultListener::class.java, object : PermissionResultListener {
                                override fun onPermissionResult(permission: String?, granted: Boolean, showRationale: Boolean) {
                                    // Unregistering first makes the listener run once, whatever
                                    // the answer was.
                                    helper.unregister(PermissionResultListener::class.java, this)
                                    startCall()
                                }
                            })
                        }
                        retryAllowed = false
                        activity.requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE), 123)
                    }
                })
                return
            }
        }

        // A null contact or an empty phone number shows a toast and places no call.
        if (contact == null || TextUtils.isEmpty(contact!!.phone)) {
            Toast.makeText(context, R.string.call_who, Toast.LENGTH_SHORT).show()
            return
        }
        // The slot picker decides the SIM; the chosen slot goes with the contact to the call intent.
        // A result of -1 places no call.
        if (dialerModel.hasMultipleSims()) {
            SelectSlotCommand()
                    .setForceDialog(slotPickerEnabled)
                    .setContactEntity(contact!!)
                    .setListener { slot ->
                        if (slot != -1) {
                            // The chosen slot is stored on the contact, so the call that follows
                            // uses that SIM.
                            contact!!.slot = slot
                            resolveAndPlaceCall()
                        }
                    }
                    .loadSavedSlot()
        } else {
            resolveAndPlaceCall()
        }
    }

    /**
     * Makes the slot dialog appear even when a saved slot exists for the contact.
     */
    fun enableSlotPicker(): CallCommand {
        slotPickerEnabled = true
        return this
    }

    fun setContact(contact: ContactEntity?): CallCommand {
        this.contact = contact
        return this
    }

    fun setAvatar(avatar: ImageView?): CallCommand {
        this.avatar = avatar
        return this
    }

    /**
     * The call model is updated only when an avatar was given, and only once the call goes out.
     * Without a contact the avatar's transition name is "profile".
     */
    private fun updateCallModel() {
        if (avatar != null) {
            callModel.avatarView = avatar
            // For a contact with id 42 the transition name is "42".
            callModel.avatarTransitionName = if (contact != null) contact!!.id.toString() else "profile"
            callModel.currentContact = contact
        }
    }

    /**
     * Turning off expendCallEnabled fires expendCallSignal only if it was on. The call screen
     * shows the pending call while Telecom places the real one. Any exception is reported and
     * not rethrown.
     */
    private fun placeCall() {
        try {
            updateCallModel()
            soundService.play(R.raw.call, false)
            dialerModel.expendCallEnabled = false
            callModel.placeCall(phone)
            callModel.dialContact(contact)
            launcherSignal.launch()
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
    }

    private fun requestDefaultApp() {
        activityHost.run(DefaultAppRequestDialog)
    }

    /**
     * A single shared instance is used for every request; its button calls
     * CallPermissions.requestDefault with "call".
     */
    object DefaultAppRequestDialog : ActivityRunner.DialogListener {
        override fun show(activity: Activity, helper: SignalsHelper?) {
            AlertDialog.Builder(activity)
                    .setTitle(R.string.default_app_request_title)
                    .setMessage(R.string.default_app_request_body_2)
                    .setPositiveButton(R.string.default_app_request_button) { _, _ ->
                        CallPermissions.requestDefault(activity, "call")
                    }.show()
        }
    }

    /**
     * The result listener is registered before the request, so the answer is not missed.
     */
    private fun requestCallPermissions() {
        activityHost.run(object : ActivityRunner.DialogListener {
            override fun show(activity: Activity, helper: SignalsHelper?) {
                helper?.register(PermissionResultListener::class.java, object : PermissionResultListener {
                    override fun onPermissionResult(permission: String?, granted: Boolean, showRationale: Boolean) {
                        helper.unregister(PermissionResultListener::class.java, this)

                        // A grant places the call at once, using the phone number already resolved
                        // by findRegion.
                        if (granted) {
                            placeCall()
                            return
                        }

                        // The settings prompt appears only when the system asks for a rationale
                        // and the activity is still alive; otherwise a denial ends the attempt.
                        if (showRationale && !activity.isDestroyed && !activity.isFinishing)
                            AlertDialog.Builder(activity)
                                    .setTitle(R.string.app_name)
                                    .setMessage(ResourceStrings.getString(R.string.allow_making_calls))
                                    .setPositiveButton(R.string.settings) { _, _ ->
                                        CallPermissions.openSettings(activity)
                                    }.show()

                    }
                })
                CallPermissions.requestCallPermissions(activity)
            }
        })
    }
}

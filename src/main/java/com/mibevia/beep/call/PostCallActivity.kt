/*
 * Shows a screen after a call with its duration and number and, for a saved contact, its name and
 * photo. onCreate reads the shared call state model for the contact, or falls back to an entity
 * holding only the call's number. It then binds buttons to block the region or the number, add a
 * contact, call back, or toggle call summaries. Every control but the call button finishes the
 * screen, some only after their command reports done. A three-minute timer closes it unless the
 * activity stops first, and onDestroy resets the call state model.
 */
package com.mibevia.beep.call

import android.annotation.SuppressLint
import android.os.Bundle
import android.transition.Explode
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import com.mibevia.beep.App
import com.mibevia.beep.BaseActivity3
import com.mibevia.beep.BlockResult
import com.mibevia.beep.CallStateModel
import com.mibevia.beep.ClickBinder
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.ImageLoader2
import com.mibevia.beep.LaunchListener
import com.mibevia.beep.PhoneFormatter
import com.mibevia.beep.R
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.SignalsHelper
import com.mibevia.beep.ViewUtils
import com.mibevia.beep.call.signals.PhoneActivityLauncherCommand
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.screens.main.NewUserCommand
import com.mibevia.beep.screens.main.dialer.view.CallCommand
import com.mibevia.beep.users.UserUpdateService
import com.mibevia.beep.vip.VipModel
import com.google.android.material.switchmaterial.SwitchMaterial

class PostCallActivity : BaseActivity3() {
    private var durationView: TextView? = null
    private var phoneNumberView: TextView? = null
    private var userNameView: TextView? = null
    private lateinit var image: ImageView
    private var regionView: TextView? = null
    private lateinit var contactEntity: ContactEntity
    /**
     * Resolved when the activity is constructed, unlike usersDB and vipModel, which are resolved
     * on first use.
     */
    private val contactModel = ServiceLocator[CallStateModel::class.java]
    private val usersDB by lazy { ServiceLocator.get(UsersDB::class.java) }
    private val userUpdateService = ServiceLocator[UserUpdateService::class.java]
    private val vipModel by lazy { ServiceLocator.get(VipModel::class.java) }
    private var callSummarySwitch: SwitchMaterial? = null

    override fun registerSignals(signalsHelper: SignalsHelper) {
        // A launch signal received while this screen is registered opens the phone activity
        // through PhoneActivityLauncherCommand.
        signalsHelper.register(LaunchListener::class.java, LaunchListener { launchPhoneActivity() })
    }

    private fun launchPhoneActivity() {
        ServiceLocator[PhoneActivityLauncherCommand::class.java].launchPhoneActivity()
    }

    /**
     * Finishing activity class
     *
     * @param reason finishing reason for debugging
     */
    private fun finishWithReason(reason: String) {
        window.exitTransition = Explode()
        finish()
    }

    /**
     * Used when there is no saved contact; the call info and the buttons stay visible.
     */
    fun hideUserImage() {
        findViewById<View>(R.id.image).visibility = View.GONE
        userNameView?.visibility = View.GONE
        image.visibility = View.GONE
    }

    /**
     * Hides the region-block, number-block and add-contact buttons, then fills in the contact's
     * name and loads its photo.
     */
    fun showContactDetails() {
        findViewById<View>(R.id.blockAllStateCalls).visibility = View.GONE
        findViewById<View>(R.id.blockThisNumberButton).visibility = View.GONE
        findViewById<View>(R.id.addNewContact).visibility = View.GONE

        if (userNameView != null) {
            userNameView!!.text = contactModel.currentContact?.name
        }

        ImageLoader2(image).withContactId(contactModel.currentContact?.photoId ?: -1).load()
        ViewUtils.setTransitionName(image, contactModel.currentContact?.id.toString())
    }

    @SuppressLint("SetTextI18n")
    fun showCallInfo() {
        durationView?.text = contactModel.callDuration
        phoneNumberView?.text = contactModel.phoneNumber

        // The region view is the block-all-state button. trimIndent drops the shared indent and
        // the blank first and last lines, so the text is the block label on one line and the
        // formatted number on the next.
        if (regionView != null) {
            val region = App.context.getText(R.string.block_regions)
            val phone = PhoneFormatter.format(contactEntity.phone)
            regionView!!.text = """
        $region
        $phone
        """.trimIndent()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showOverLockScreen()

        setContentView(R.layout.post_call_activity)

        // Without a current contact, an empty entity carrying only the call's number is used, so
        // the block, add and call buttons still have a number to act on.
        contactEntity = contactModel.currentContact ?: ContactEntity().also {
            it.phone = contactModel.phoneNumber
        }
        durationView = findViewById(R.id.duration)
        regionView = findViewById(R.id.blockAllStateCalls)
        phoneNumberView = findViewById(R.id.phoneNumber)
        userNameView = findViewById(R.id.userName)
        image = findViewById(R.id.image)
        val callSummarySwitch = findViewById<SwitchMaterial>(R.id.callSummerySwitch)
        callSummarySwitch.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean -> onSummarySwitchChanged(buttonView, isChecked) }
        callSummarySwitch.isChecked = vipModel.shouldShowCallSummary()
        this.callSummarySwitch = callSummarySwitch

        // No contact, or a contact whose id is -1, hides the image and name; any other contact
        // shows its details.
        if (contactModel.currentContact == null) {
            hideUserImage()
        } else {
            if (contactEntity.id == -1L) {
                hideUserImage()
            } else {
                showContactDetails()
            }
        }

        // Used by the block-number button; any result, even null, makes the user update service
        // request a refresh.
        val callback = object : ResultCallback2<BlockResult?>() {
            override fun onResult(result: BlockResult?) {
                userUpdateService.requestUpdate()
            }
        }

        showCallInfo()

        ClickBinder.bind(findViewById<View>(R.id.doneButton), "doneButton") {
            finishWithReason("doneButton")
        }

        // Starts the region block for the entity with source post_call, then finishes right after
        // execute returns.
        ClickBinder.bind(findViewById<View>(R.id.blockAllStateCalls), "blockAllStateCalls") {
            BlockRegionCommand()
                    .setSource("post_call")
                    .setContactEntity(contactEntity)
                    .execute()

            finishWithReason("blockAllStateCalls")
        }

        ClickBinder.bind(findViewById<View>(R.id.blockThisNumberButton), "blockThisNumberButton") {
            // The screen finishes right after the request is made; the update request follows
            // whenever usersDB delivers a result.
            usersDB.blockPhoneAsync(contactEntity, callback)
            finishWithReason("blockThisNumberButton")
        }

        // The screen finishes only when NewUserCommand runs its callback, not when the command
        // starts.
        ClickBinder.bind(findViewById<View>(R.id.addNewContact), "addNewContact") {
            NewUserCommand()
                    .setPhone(contactEntity.phone)
                    .setCallback(Runnable {
                        finishWithReason("addNewContact")
                    }).start()
        }

        // The avatar view goes to the call command; this button leaves the screen open.
        ClickBinder.bind(findViewById<View>(R.id.callButton), "callButton") {
            CallCommand("post_call").setAvatar(image).setContact(contactEntity).startCall()
        }

        // 180000 ms is three minutes. closeTimer is set up at construction, so it exists here
        // though declared below, and onStop removes it, so a stopped screen is not finished by it
        // later.
        App.handler.postDelayed(closeTimer, 180000)
    }

    private val closeTimer = Runnable {
        finishWithReason("closeTimer")
    }

    /**
     * Resets the shared call state model, which onCreate read for the contact, number and
     * duration.
     */
    override fun onDestroy() {
        contactModel.reset()
        super.onDestroy()
    }

    override fun onStop() {
        App.handler.removeCallbacks(closeTimer)
        super.onStop()
    }

    /**
     * Hands the stored switch, the new checked value and source post_call to the command; the
     * screen finishes when the command reports done.
     */
    private fun onSummarySwitchChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        CallSummeryCheckCommand()
                .setSource("post_call")
                .setChecked(isChecked)
                .setSwitchView(callSummarySwitch)
                .setOnDone(Runnable { finishOnSummarySwitch() })
                .execute()
    }

    private fun finishOnSummarySwitch() {
        finishWithReason("callSummerySwitch")
    }

    companion object
}

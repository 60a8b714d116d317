/*
 * Decides which SIM slot a call to a contact uses and reports it through `SlotSelectionListener`.
 * `loadSavedSlot()` reads the contact's stored slot from `UsersDB`. A stored slot is reported
 * directly unless `forceDialog` is set. Otherwise a dialog is shown through the `ActivityRunner`
 * dispatcher, where the user picks a SIM and can save the choice for this contact or for all
 * contacts. `setContactEntity()` must be called before `loadSavedSlot()`, because `contactEntity`
 * is lateinit, and the listener gets 0 to 2, or -1 when the dialog is cancelled.
 */
package com.mibevia.beep.screens.main.dialer.view

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import com.mibevia.beep.ActivityRunner
import com.mibevia.beep.BlockResult
import com.mibevia.beep.ClickBinder
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.ErrorReporter
import com.mibevia.beep.R
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.ServiceLocator2
import com.mibevia.beep.SignalsHelper
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.screens.main.dialer.model.DialerModel
import com.mibevia.beep.users.UserUpdateService

class SelectSlotCommand {
    val dialerModel by lazy { ServiceLocator.get(DialerModel::class.java) }
    /**
     * Unlike the lazy fields, this and `userUpdateService` are looked up as soon as the command is
     * constructed.
     */
    private val navigator = ServiceLocator2.get(ActivityRunner::class.java).dispatcher
    private val usersDB by lazy { ServiceLocator.get(UsersDB::class.java) }
    private val userUpdateService = ServiceLocator.get(UserUpdateService::class.java)
    private lateinit var contactEntity: ContactEntity
    private var listener: SlotSelectionListener? = null
    private var forceDialog = false

    /**
     * A slot outside 0 to 2 leaves the radio group unchanged.
     */
    fun selectSlot(slot: Int, dialogView: View) {
        when (slot) {
            0 -> checkRadioButton(R.id.sim1, dialogView)
            1 -> checkRadioButton(R.id.sim2, dialogView)
            2 -> checkRadioButton(R.id.sim3, dialogView)
        }
    }

    /**
     * -1 from the database means no slot is saved. For example, a saved 1 with `forceDialog` false
     * calls `onSlotSelected(1)` with no dialog. With `forceDialog` true, the dialog opens with SIM
     * 2 preselected.
     */
    fun loadSavedSlot() {
        usersDB.getSlot(contactEntity.id, object : ResultCallback2<Int>() {
            override fun onResult(savedSlot: Int) {
                if (!forceDialog && savedSlot != -1) {
                    listener?.onSlotSelected(savedSlot)
                    return
                }
                // The dialog needs an Activity, which the dispatcher supplies when it runs this
                // listener.
                navigator.run(object : ActivityRunner.DialogListener {
                    override fun show(activity: Activity, signals: SignalsHelper) {
                        showSlotDialog(savedSlot, activity)
                    }
                })
            }
        })
    }

    /**
     * Any checked id other than `sim2` or `sim3`, including nothing checked, maps to slot 0.
     */
    private fun getSelectedSlot(layout: View): Int {
        return when (layout.findViewById<RadioGroup>(R.id.simBox).checkedRadioButtonId) {
            R.id.sim2 -> 1
            R.id.sim3 -> 2
            else -> 0
        }
    }

    private fun showSlotDialog(defaultValue: Int?, activity: Activity) {
        val layoutInflater = activity.layoutInflater
        val dialogView = layoutInflater.inflate(R.layout.sim_slots, null, false)
        if (dialogView == null) {
            ErrorReporter.report(Error("dialog is null"))
            return
        }
        // Cancelling, for example with back or an outside tap, reports -1. The views inside
        // `dialogView` are still set up after `show()`.
        val dialog: AlertDialog = AlertDialog.Builder(activity)
                .setView(dialogView)
                .setOnCancelListener { dialog: DialogInterface? -> listener?.onSlotSelected(-1) }
                .show()
        updateSim3Visibility(dialogView)
        // Null or -1 means nothing is saved, so SIM 1 is preselected.
        selectSlot(if (defaultValue == null || defaultValue == -1) 0 else defaultValue, dialogView)
        val defaultBox = dialogView.findViewById<CheckBox>(R.id.defaultBox)
        val defaultAllBox = dialogView.findViewById<CheckBox>(R.id.defaultAllBox)
        // The "all contacts" box is shown only while the per-contact box is checked. Its state is
        // only read inside that branch, so a hidden checked box has no effect.
        defaultBox.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean -> defaultAllBox.visibility = if (isChecked) View.VISIBLE else View.GONE }
        val clickView: View = dialogView.findViewById(R.id.callButton)
        ClickBinder.bindClick(clickView, "callButton") { clickView ->
            val slot = getSelectedSlot(dialogView)
            // The save runs asynchronously and `requestUpdate()` waits for it, but the listener
            // below is notified at once, without waiting for the save.
            if (defaultBox.isChecked) {
                if (defaultAllBox.isChecked) {
                    usersDB.updateAllSlots(slot, object : ResultCallback2<BlockResult?>() {
                        override fun onResult(result: BlockResult?) {
                            userUpdateService.requestUpdate()
                        }
                    })
                } else {
                    usersDB.updateSlot(contactEntity.id, slot, object : ResultCallback2<BlockResult?>() {
                        override fun onResult(result: BlockResult?) {
                            userUpdateService.requestUpdate()
                        }
                    })
                }
            }
            // `dismiss()` does not fire the cancel listener, so only the chosen slot is reported,
            // never -1 as well.
            dialog.dismiss()
            listener?.onSlotSelected(slot)
        }
    }

    fun setListener(listener: SlotSelectionListener?): SelectSlotCommand {
        this.listener = listener
        return this
    }

    private fun checkRadioButton(id: Int, dialogView: View) {
        dialogView.findViewById<RadioButton>(id).isChecked = true
    }

    fun setContactEntity(contactEntity: ContactEntity): SelectSlotCommand {
        this.contactEntity = contactEntity
        return this
    }

    fun setForceDialog(forceDialog: Boolean): SelectSlotCommand {
        this.forceDialog = forceDialog
        return this
    }

    private fun updateSim3Visibility(dialogView: View) {
        // SIM 3 is shown only when the model reports exactly three SIMs.
        dialogView.findViewById<View>(R.id.sim3).visibility = if (dialerModel.getSimCount() == 3) View.VISIBLE else View.GONE
    }

    /**
     * Declared as a fun interface so callers can pass a lambda to `setListener()`.
     */
    fun interface SlotSelectionListener {
        fun onSlotSelected(slot: Int)
    }
}

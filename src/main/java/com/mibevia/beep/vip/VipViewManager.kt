/*
 * Drives a rule-editing view in which two radio groups pick a missed-call count (0, 1 or 2) and a
 * window (5, 10 or 15 minutes), and an info line spells the rule out as HTML. The manager holds
 * its own VipCallRule. applyVipDetails turns that rule into checked ids, and applyDetails turns
 * the ids back into the rule. bind must run first, because it sets baseView and infoView, which
 * findView and updateInfo use. The done button turns the rule into a VipCommand, the stop button
 * deletes it from UsersDB, and both paths end in finish, which runs onDone.
 */
package com.mibevia.beep.vip

import android.os.Build
import android.text.Html
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import com.mibevia.beep.ClickBinder
import com.mibevia.beep.R
import com.mibevia.beep.ResourceStrings
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.VipCallRule
import com.mibevia.beep.db.UsersDB

class VipViewManager {

    companion object {
        private fun finishView(manager: VipViewManager) {
            manager.finish()
        }

        private fun viewModeOf(manager: VipViewManager): Int {
            return manager.viewMode
        }

        private fun vipDetailsOf(manager: VipViewManager): VipCallRule {
            return manager.vipDetails
        }

        private fun finishFromCommand(manager: VipViewManager) {
            manager.finish()
        }

        /**
         * A missed-call change can show or hide the time group, so the group is refreshed before
         * the text is rebuilt.
         */
        private fun onMissedChanged(manager: VipViewManager, group: RadioGroup, checkedId: Int) {
            manager.selectedMissed = checkedId
            manager.updateTimeGroup()
            manager.updateInfo()
        }

        private fun onTimeChanged(manager: VipViewManager, group: RadioGroup, checkedId: Int) {
            manager.selectedTime = checkedId
            manager.updateInfo()
        }
    }

    private lateinit var infoView: TextView
    private val whenText = ResourceStrings.getString(R.string.`when`)
    private var whoText = ResourceStrings.getString(R.string.above_contacts_are_calling)
    private lateinit var baseView: View
    private var selectedTime: Int = 0
    private var selectedMissed: Int = 0
    private var viewMode: Int = 0
    lateinit var vipDetails: VipCallRule
    private var callback: VipCommand.Condition? = null
    private var onDone: Runnable? = null
    private var done: Boolean = false

    fun setWhoText(whoString: String) {
        this.whoText = whoString
        updateInfo()
    }

    private fun updateStopButton() {
        // The stop button shows only for rules whose type is neither 0 nor -1.
        findView<View>(R.id.stopButton).visibility =
            if (vipDetails.type != 0 && vipDetails.type != -1) View.VISIBLE else View.GONE
    }

    private fun updateInfo() {
        // Pushes the checked ids into vipDetails first, so the text reflects the current
        // selection.
        applyDetails()

        val details = buildInfoText("#42a162")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            infoView.setText(Html.fromHtml(details, Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE)
        } else {
            infoView.setText(Html.fromHtml(details), TextView.BufferType.SPANNABLE)
        }
    }

    private fun updateTimeGroup() {
        // With 0 missed calls the text leaves out the minutes, so the time group is hidden.
        findView<View>(R.id.timeGroup).visibility =
            if (selectedMissed == R.id.miss_0) View.GONE else View.VISIBLE
    }

    private fun applyDetails() {
        // Unknown ids, such as the initial 0, fall back to 5 minutes and 1 missed call.
        when (selectedTime) {
            R.id.min_10 -> vipDetails.setMinutes(10)
            R.id.min_15 -> vipDetails.setMinutes(15)
            R.id.min_5 -> vipDetails.setMinutes(5)
            else -> vipDetails.setMinutes(5)
        }
        when (selectedMissed) {
            R.id.miss_0 -> vipDetails.setMissedCalls(0)
            R.id.miss_1 -> vipDetails.setMissedCalls(1)
            R.id.miss_2 -> vipDetails.setMissedCalls(2)
            else -> vipDetails.setMissedCalls(1)
        }
    }

    fun finish() {
        done = true
        if (onDone != null) {
            onDone!!.run()
        }
    }

    /**
     * Passes the rule's missed-call count to setSourceId, its minutes to setCount and viewMode to
     * setMode. When the command completes, it finishes this manager.
     */
    fun buildCommand(): VipCommand {
        return ServiceLocator
            .get(VipCommand::class.java)
            .setSourceId(vipDetails.missedCalls)
            .setCondition(callback)
            .setOnDone(Runnable { finishFromCommand(this) })
            .setCount(vipDetails.minutes)
            .setMode(viewMode)
    }

    private fun <T : View> findView(id: Int): T {
        return baseView.findViewById(id)
    }

    private fun buildBroadcastText(s: String): String {
        val text: String
        // Example: 2 missed calls and 10 minutes yield when, who, after_missing, a highlighted 2,
        // calls, time_frame_of, a highlighted 10, minutes, then transfer_into_broadcast. With 0
        // missed calls, only the who text and the last phrase follow when.
        val calls = "<font color=\"" + s + "\"> " + vipDetails.missedCalls + "</font> "
        when (vipDetails.missedCalls) {
            0 -> text = "$whenText $whoText ${ResourceStrings.getString(R.string.transfer_into_broadcast)}"
            else -> {
                val resources = ResourceStrings
                text = whenText +
                        " " +
                        whoText +
                        " " +
                        resources.getString(R.string.after_missing) +
                        calls +
                        resources.getString(R.string.calls) +
                        " " +
                        resources.getString(R.string.time_frame_of) +
                        "<font color=\"$s\"> ${vipDetails.minutes} </font> " +
                        resources.getString(R.string.minutes) +
                        ", " +
                        resources.getString(R.string.transfer_into_broadcast)
            }
        }
        return text
    }

    private fun buildInfoText(color2: String): String {
        // Mode 1 takes the phrasing that ends in make_phone_to_ring_at_full; any other mode ends
        // in transfer_into_broadcast.
        return if (viewMode == 1) {
            buildVipText(color2)
        } else {
            buildBroadcastText(color2)
        }
    }

    private fun buildVipText(s: String): String {
        val text: String
        val calls = "<font color=\"" + s + "\"> " + vipDetails.missedCalls + "</font> "
        when (vipDetails.missedCalls) {
            0 -> text = "$whenText $whoText ${ResourceStrings.getString(R.string.make_phone_to_ring_at_full)}"
            else -> {
                val resources = ResourceStrings
                text = "$whenText $whoText " +
                        resources.getString(R.string.after_missing) +
                        calls +
                        resources.getString(R.string.calls) +
                        " " +
                        resources.getString(R.string.time_frame_of) +
                        "<font color=\"$s\"> ${vipDetails.minutes} </font> " +
                        resources.getString(R.string.minutes) +
                        ", " +
                        resources.getString(R.string.make_phone_to_ring_at_full)
            }
        }
        return text
    }

    /**
     * Without vipRule, a default of 1 missed call in 5 minutes is used. The ids are set before the
     * groups are initialised, so the groups start checked on them. infoView is assigned last and
     * no text is drawn here; setViewMode or setWhoText draws it.
     */
    fun bind(view: View, vipRule: VipCallRule? = null) {
        baseView = view
        initButtons()

        val details = vipRule ?: VipCallRule().also { firstDetails ->
            firstDetails.setMissedCalls(1)
            firstDetails.setMinutes(5)
        }

        applyVipDetails(details)
        initMissedGroup()
        initTimeGroup()
        infoView = findView(R.id.info)
        updateTimeGroup()
    }

    private fun initButtons() {
        ClickBinder.bindClick(findView<View>(R.id.doneButton), "doneButton") {
            // A command opened from mode 1 is tagged view_vip as its subscription source; any
            // other mode is tagged view_broadcast.
            buildCommand()
                .setSaveOnExit(true)
                .setSubscriptionSource(
                    if (viewModeOf(this) == 1) {
                        "view_vip"
                    } else {
                        "view_broadcast"
                    }
                )
                .execute()
        }
        ClickBinder.bindClick(findView<View>(R.id.stopButton), "stopButton") {
            // Removes the manager's own vipDetails, the rule built in applyVipDetails, and not the
            // object passed to bind.
            ServiceLocator.get(UsersDB::class.java).removeVip(vipDetailsOf(this))
            finishView(this)
        }
    }

    private fun initMissedGroup() {
        val missedGroup: RadioGroup = findView(R.id.missedCallsGroup)
        // The check runs before the listener is attached, so the initial selection does not call
        // onMissedChanged.
        missedGroup.check(selectedMissed)
        missedGroup.setOnCheckedChangeListener { group, checkedId ->
            onMissedChanged(this, group, checkedId)
        }
    }

    private fun initTimeGroup() {
        val timeGroup: RadioGroup = findView(R.id.timeGroup)
        timeGroup.check(selectedTime)
        timeGroup.setOnCheckedChangeListener { group, checkedId ->
            onTimeChanged(this, group, checkedId)
        }
    }

    fun isDone(): Boolean {
        return done
    }

    fun setOnDone(runnable: Runnable?) {
        onDone = runnable
    }

    fun setCallback(callback: VipCommand.Condition?) {
        this.callback = callback
    }

    fun setViewMode(mode: Int) {
        viewMode = mode
        updateInfo()
    }

    fun applyVipDetails(details: VipCallRule) {
        // setMinutes and setMissedCalls later act on this new VipCallRule rather than on details.
        vipDetails = VipCallRule(details)
        updateStopButton()

        // Other values fall to the last branch: 7 minutes selects min_5, and 3 missed calls select
        // miss_2. Only the ids change here; the groups are checked from them in initMissedGroup
        // and initTimeGroup.
        selectedTime = when (details.minutes) {
            10 -> R.id.min_10
            15 -> R.id.min_15
            else -> R.id.min_5
        }

        selectedMissed = when (details.missedCalls) {
            0 -> R.id.miss_0
            1 -> R.id.miss_1
            else -> R.id.miss_2
        }
    }
}

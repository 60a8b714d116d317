/*
 * Decides what leaving the VIP screen does. execute checks VipModel. A VIP user may save the merge
 * model's contacts to UsersDB, confirm through a dialog, or just finish through onDone, while a
 * non-VIP user is sent to the subscription flow. Settings come in through the chained setters
 * before execute. pendingSubscriptionCheck in the companion is shared by every instance and links
 * a save-mode launch to the next call without save mode.
 */
package com.mibevia.beep.vip

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.mibevia.beep.ActivityRunner
import com.mibevia.beep.AnalyticsEvent
import com.mibevia.beep.Analytics
import com.mibevia.beep.App
import com.mibevia.beep.BlockResult
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.MergeModel
import com.mibevia.beep.R
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.ServiceLocator2
import com.mibevia.beep.SignalsHelper
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.popup.LoadingPopup

class VipCommand {
    private val vipModel: VipModel by lazy { ServiceLocator.get(VipModel::class.java) }
    private val mergeModel: MergeModel by lazy { ServiceLocator.get(MergeModel::class.java) }
    private val usersDB: UsersDB by lazy { ServiceLocator.get(UsersDB::class.java) }
    private val activityRunner: ActivityRunner = ServiceLocator2.get(ActivityRunner::class.java).dispatcher

    private var onDone: Runnable? = null
    private var saveBeforeExit: Boolean = false
    private var condition: Condition? = null
    private var subscriptionSource: String? = null

    private var sourceId: Int = 0
    private var mode: Int = 0
    private var count: Int = 0

    fun execute() {
        val vip = vipModel.isVip
        Analytics.log("vip_command") { ga -> logVipCommand(this, vip, ga) }
        if (vip) {
            handleSettingsChanged()
        } else {
            launchSubscription()
        }
    }

    // After a launch in save mode, the next call only runs onDone
    private fun launchSubscription() {
        // Save mode sets the shared flag and launches without running onDone. Otherwise onDone
        // runs first. Example: with the flag set by an earlier save-mode call, shouldLaunch is
        // false, so only onDone runs and the flag is cleared. With the flag unset, onDone runs and
        // the subscription flow starts.
        if (saveBeforeExit) {
            pendingSubscriptionCheck = true
        } else {
            val shouldLaunch = pendingSubscriptionCheck.not()
            pendingSubscriptionCheck = false
            runOnDone()
            if (!shouldLaunch) {
                return
            }
        }

        SubscriptionCommand()
            .withSource(subscriptionSource)
            .subscribe()
    }

    private fun handleSettingsChanged() {
        // Save mode skips the condition and writes at once.
        if (saveBeforeExit) {
            saveAndFinish()
            return
        }
        val c = condition
        // With no condition, or one that needs no confirmation, the command just finishes.
        // Otherwise Save writes and Discard finishes without writing.
        if (c == null || !c.shouldConfirm()) {
            runOnDone()
            return
        }
        activityRunner.run(object : ActivityRunner.DialogListener {
            override fun show(activity: Activity, signalsHelper: SignalsHelper?) {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.settings_not_saved)
                    .setMessage(R.string.save)
                    .setPositiveButton(R.string.save, DialogInterface.OnClickListener { _, _ ->
                        invokeSave(this@VipCommand)
                    })
                    .setNegativeButton(R.string.discard, DialogInterface.OnClickListener { _, _ ->
                        invokeDone(this@VipCommand)
                    })
                    .show()
            }
        })
    }

    private fun saveAndFinish() {
        val dialog = LoadingPopup.show()
        val list = ArrayList<ContactEntity>()

        // Every contact of MergeModel is collected. count, sourceId and mode go to insertVip
        // unchanged, and SaveCallback closes the popup and runs onDone when the insert answers.
        mergeModel.forEachContact { addToList(list, it) }

        usersDB.insertVip(list, count, sourceId, mode, SaveCallback(dialog, this))
    }

    private fun runOnDone() {
        onDone?.run()
    }

    fun setOnDone(onDone: Runnable?): VipCommand {
        this.onDone = onDone
        return this
    }

    fun setSaveOnExit(saveOnExit: Boolean): VipCommand {
        this.saveBeforeExit = saveOnExit
        return this
    }

    fun setSourceId(sourceId: Int): VipCommand {
        this.sourceId = sourceId
        return this
    }

    fun setCondition(condition: Condition?): VipCommand {
        this.condition = condition
        return this
    }

    fun setSubscriptionSource(subscriptionSource: String?): VipCommand {
        this.subscriptionSource = subscriptionSource
        return this
    }

    fun setCount(count: Int): VipCommand {
        this.count = count
        return this
    }

    fun setMode(mode: Int): VipCommand {
        this.mode = mode
        return this
    }

    /**
     * Asked only on the VIP path without save mode. True makes the command ask before finishing.
     */
    fun interface Condition {
        fun shouldConfirm(): Boolean
    }

    class SaveCallback(private val dialog: AlertDialog?, private val command: VipCommand) :
        ResultCallback2<BlockResult>() {
        override fun onResult(result: BlockResult?) {
            // Answered on the database thread; the popup and the screen are closed on the main one.
            App.handler.post {
                dialog?.dismiss()
                invokeDone(command)
            }
        }
    }

    companion object {
        /**
         * Held per process, not per command, so it links separate VipCommand instances.
         */
        var pendingSubscriptionCheck = false

        fun invokeSave(command: VipCommand) {
            command.saveAndFinish()
        }

        fun invokeDone(command: VipCommand) {
            command.runOnDone()
        }

        private fun logVipCommand(command: VipCommand, vip: Boolean, ga: AnalyticsEvent) {
            // Example: mode 2 with sourceId 5 logs label broadcast, count 5 and the VIP flag. Any
            // other mode logs label vip.
            ga.setLabel(if (command.mode == 2) "broadcast" else "vip")
                .setCount(command.sourceId).setFlag(vip)
        }

        private fun addToList(list: ArrayList<ContactEntity>, it: ContactEntity) {
            list.add(it)
        }
    }

}

/*
 * Applies a change to the call-summary setting from a switch, configured through chained setters
 * and then `execute`. `setSource` must be called before `execute`, since `source` is `lateinit`.
 * `execute` returns early when the requested value equals the stored one. Otherwise it hands
 * `finishCheck` to `subscriptions.runIfSubscribed` with the source. `finishCheck` stores the value
 * and posts `onDone` to the main handler.
 */
package com.mibevia.beep.call

import com.mibevia.beep.App
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.vip.SubscriptionsService
import com.mibevia.beep.vip.VipModel
import com.google.android.material.switchmaterial.SwitchMaterial

class CallSummeryCheckCommand {
    /**
     * Defaults to false when `setChecked` is never called.
     */
    private var checked: Boolean = false
    private var onDone: Runnable? = null
    private lateinit var source: String
    private val vipModel by lazy { ServiceLocator[VipModel::class.java] }
    private val subscriptions: SubscriptionsService = ServiceLocator[SubscriptionsService::class.java]
    private var switchView: SwitchMaterial? = null

    fun execute() {
        // A switch set to the stored value (as its screen is created) changes nothing.
        if (checked == vipModel.shouldShowCallSummary()) return
        // Turning the setting off without VIP flips the switch back on at once. The stored value
        // changes only if `finishCheck` runs.
        if (!checked && !vipModel.isVip) {
            switchView?.isChecked = true
        }
        subscriptions.runIfSubscribed(Runnable { finishCheck(this) }, source)
    }

    fun setSwitchView(switchView: SwitchMaterial?): CallSummeryCheckCommand {
        this.switchView = switchView
        return this
    }

    fun setChecked(checked: Boolean): CallSummeryCheckCommand {
        this.checked = checked
        return this
    }

    fun setSource(source: String): CallSummeryCheckCommand {
        this.source = source
        return this
    }

    fun setOnDone(onDone: Runnable?): CallSummeryCheckCommand {
        this.onDone = onDone
        return this
    }

    companion object {
        private fun finishCheck(call: CallSummeryCheckCommand) {
            call.vipModel.setCallSummary(call.checked)
            // `onDone` is optional and always runs on the main handler.
            call.onDone?.also { App.handler.post(it) }
        }
    }
}

/*
 * Shows the call-blocking screen: two switches for private and unknown calls, a list of blocked
 * entries, and filter check boxes. onCreate sets the switches from BlockModel and attaches the
 * BlockAdapter to the RecyclerView. It then asks the users database for a mask of the kinds that
 * are blocked; that mask decides which filter boxes are shown and becomes the adapter's filter,
 * which triggers the first list load. Turning a switch on logs an analytics event and hands the
 * enabling step to SubscriptionsService.runIfSubscribed. Turning a switch off writes false
 * straight to BlockModel.
 */
package com.mibevia.beep.block

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mibevia.beep.Analytics
import com.mibevia.beep.App
import com.mibevia.beep.AnalyticsEvent
import com.mibevia.beep.BaseActivity3
import com.mibevia.beep.BlockModel
import com.mibevia.beep.R
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.SignalsHelper
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.vip.SubscriptionsService

class BlockCallsActivity : BaseActivity3() {

    val blockModelLazy = lazy {
        ServiceLocator.get(BlockModel::class.java)
    }
    val blockModel: BlockModel
        get() = blockModelLazy.value

    val usersDBLazy = lazy {
        ServiceLocator.get(UsersDB::class.java)
    }
    val usersDB: UsersDB
        get() = usersDBLazy.value

    val blockAdapter = BlockAdapter()
    val subscriptionsService = ServiceLocator.get(SubscriptionsService::class.java)

    fun bindFilterCheckBox(filters: Int, filter: Int, id: Int) {
        val box = findViewById<CheckBox>(id)
        // Only visibility comes from the mask. For example, filters 5 shows the contacts box (5
        // and 1 = 1) and the regions box (5 and 4 = 4) and hides the numbers box (5 and 2 = 0).
        box.visibility = if ((filters and filter) > 0) View.VISIBLE else View.GONE
        box.setOnCheckedChangeListener { _, isChecked -> onFilterToggled(filter, isChecked) }
    }

    private fun onFilterToggled(filter: Int, isChecked: Boolean) {
        if (isChecked) {
            blockAdapter.addFilter(filter)
        } else {
            blockAdapter.removeFilter(filter)
        }
    }

    private fun onPrivateCallsToggled(privateCalls: SwitchCompat, isChecked: Boolean) {
        if (isChecked) {
            Analytics.log(
                "block_calls_check",
                { this.logPrivateCallsEvent(it) })
            // enablePrivateCalls is passed as the action. A false return sets the switch back,
            // which fires this listener again with isChecked false and so calls
            // setPrivateCalls(false).
            if (!subscriptionsService.runIfSubscribed({ this.enablePrivateCalls() }, "private_calls")) {
                privateCalls.isChecked = false
            }
        } else {
            blockModel.setPrivateCalls(false)
        }
    }

    private fun logPrivateCallsEvent(eventBuilder: AnalyticsEvent) {
        eventBuilder.setLabel("private_calls")
    }

    private fun enablePrivateCalls() {
        blockModel.setPrivateCalls(true)
    }

    private fun onUnknownCallsToggled(unknownCalls: SwitchCompat, isChecked: Boolean) {
        if (isChecked) {
            Analytics.log(
                "block_calls_check",
                { this.logUnknownCallsEvent(it) })
            // Same pattern as the private-calls switch. A false return unchecks the switch, and
            // the listener then writes setUnknownCalls(false).
            if (!subscriptionsService.runIfSubscribed({ this.enableUnknownCalls() }, "unknown_calls")) {
                unknownCalls.isChecked = false
            }
        } else {
            blockModel.setUnknownCalls(false)
        }
    }

    private fun logUnknownCallsEvent(eventBuilder: AnalyticsEvent) {
        eventBuilder.setLabel("unknown_calls")
    }

    private fun enableUnknownCalls() {
        blockModel.setUnknownCalls(true);
    }

    fun loadFilters() {
        usersDB.getAnyBlocked(object : ResultCallback2<Int>() {
            override fun onResult(filters: Int) {
                // The result must be a non-null Number holding the filter bitmask. It comes on the
                // database thread; the boxes are set on the main thread.
                App.handler.post { applyFilters(filters) }
            }

            private fun applyFilters(filters: Int) {
                bindFilterCheckBox(filters, 1, R.id.contactsFilter)
                bindFilterCheckBox(filters, 2, R.id.numbersFilter)
                bindFilterCheckBox(filters, 4, R.id.regionsFilter)
                // The adapter starts with every blocked kind in its mask. This call is what issues
                // the first loadBlocks.
                blockAdapter.updateFilters(filters)
            }
        }
        );
    }

    fun setupList() {
        val recyclerView = findViewById<RecyclerView>(R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = blockAdapter
    }

    fun setupPrivateCalls() {
        val privateCalls = findViewById<SwitchCompat>(R.id.privateCalls)
        // The stored value is applied before the listener is attached, so setting the initial
        // state does not run the toggle handler or log an event.
        privateCalls.isChecked = blockModel.getPrivateCalls()
        privateCalls.setOnCheckedChangeListener { _, isChecked -> onPrivateCallsToggled(privateCalls, isChecked) }
    }

    fun setupUnknownCalls() {
        val unknownCalls = findViewById<SwitchCompat>(R.id.unknownCalls)
        // Same ordering as setupPrivateCalls: state first, then the listener.
        unknownCalls.isChecked = blockModel.getUnknownCalls()
        unknownCalls.setOnCheckedChangeListener { _, isChecked -> onUnknownCallsToggled(unknownCalls, isChecked) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.blocked_calls)
        setupPrivateCalls()
        setupUnknownCalls()
        // The list is wired to the adapter before loadFilters, whose result drives the first
        // loadBlocks through updateFilters.
        setupList()
        loadFilters()
    }

    override fun registerSignals(signalsHelper: SignalsHelper) {
        super.registerSignals(signalsHelper)
    }
}

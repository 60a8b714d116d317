/*
 * Shows the notifications list in a RecyclerView backed by a NotificationsAdapter and keeps that
 * list current. A full reload runs when the view is created, and again in onStart whenever
 * UsersModel's version differs from the one recorded at the last reload. UsersUpdatedSignal and
 * ReloadSignal trigger adapter-only reloads. Pull-to-refresh and the clear button ask
 * NotificationsService to refresh or clear all, then start a SyncService sync, without reloading
 * the adapter themselves.
 */
package com.mibevia.beep.screens.main.users.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mibevia.beep.App
import com.mibevia.beep.BaseFragment
import com.mibevia.beep.ClickBinder
import com.mibevia.beep.NotificationsService
import com.mibevia.beep.R
import com.mibevia.beep.ReloadSignal
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.SignalsHelper
import com.mibevia.beep.SyncService
import com.mibevia.beep.UsersModel
import com.mibevia.beep.UsersUpdatedSignal

class NotificationsFragment : BaseFragment() {

    /**
     * Holds usersModel.getVersion() from the last refresh.
     */
    private var lastUsersVersion: Int = 0
    /**
     * The adapter lives as long as the fragment, so the same instance is reattached each time
     * onCreateView builds a new view.
     */
    private val adapter = NotificationsAdapter()
    private val usersModelLazy = lazy { ServiceLocator.get(UsersModel::class.java) }
    private val notificationsService = ServiceLocator.get(NotificationsService::class.java)
    private val syncService = ServiceLocator.get(SyncService::class.java)

    private val usersModel : UsersModel get() = usersModelLazy.value

    override fun debugName() = "Notifications"

    private fun reload() {
        // The version is recorded before reloading so that a following onStart sees it as
        // unchanged and skips a second reload.
        lastUsersVersion = usersModel.getVersion()
        adapter.reloadItems()
    }

    override fun onRefresh() {
        // No adapter reload is requested here; only the service refresh and the sync are started.
        notificationsService.refresh()
        syncService.sync()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.notifications_fragment, container, false)
        val itemsList = view.findViewById<RecyclerView>(R.id.itemsList)
        itemsList.layoutManager = LinearLayoutManager(inflater.context, LinearLayoutManager.VERTICAL, false)
        itemsList.adapter = adapter
        bindClearButton(view)
        return view
    }

    /**
     * These reloads leave lastUsersVersion untouched, so a later onStart still compares against
     * the last full refresh.
     */
    override fun onRegister(signalsHelper: SignalsHelper) {
        signalsHelper.register(UsersUpdatedSignal::class.java, UsersUpdatedSignal {
            adapter.reloadItems()
        })
        signalsHelper.register(ReloadSignal::class.java, ReloadSignal {
            adapter.reloadItems()
        })
    }

    override fun onStart() {
        super.onStart()

        // For example, if the recorded version is 3 and the model is now at 4, the list reloads
        // and 4 is recorded; if the versions are equal, nothing happens.
        if (usersModel.getVersion() != lastUsersVersion) {
            reload()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onViewCreated runs before onStart, so the first onStart after view creation finds
        // matching versions and does not reload again.
        reload()
    }

    private fun bindClearButton(view: View) {
        val clearButton = view.findViewById<Button>(R.id.clearButton)
        // In right-to-left layouts the sweep icon goes on the right side of the text, otherwise on
        // the left.
        if (App.context.resources.getBoolean(R.bool.is_right_to_left)) {
            clearButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_delete_sweep_white_24dp, 0)
        } else {
            clearButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_delete_sweep_white_24dp, 0, 0, 0)
        }

        ClickBinder.bind(clearButton, "clearButton") {
            notificationsService.clearAll()
            syncService.sync()
        }
    }
}

/*
 * Shows LogsAdapter in a vertical RecyclerView built in code, without a layout file. The list
 * reloads on every new view and on each UsersUpdatedSignal. On start it reloads only when
 * UsersModel's version differs from the one recorded at the last refresh.
 */
package com.mibevia.beep.screens.main.users

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mibevia.beep.BaseFragment
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.SignalsHelper
import com.mibevia.beep.UsersModel
import com.mibevia.beep.UsersUpdatedSignal

class LogsFragment : BaseFragment() {

    private val usersModel by lazy { ServiceLocator.get(UsersModel::class.java) }
    /**
     * Version seen at the last refresh; it stays 0 until the first refresh records one.
     */
    private var lastUsersVersion: Int = 0

    /**
     * Created with the fragment, so each view that onCreateView builds gets the same adapter.
     */
    private val logsAdapter = LogsAdapter()

    override fun debugName(): String {
        return "logs"
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        val recyclerView = RecyclerView(inflater.context)
        recyclerView.layoutManager = LinearLayoutManager(inflater.context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = logsAdapter
        return recyclerView
    }

    override fun onRegister(signalsHelper: SignalsHelper) {
        // Reloads straight away without recording the version, so a later onStart still reloads if
        // the version moved.
        signalsHelper.register(UsersUpdatedSignal::class.java, UsersUpdatedSignal { logsAdapter.reload() })
    }

    override fun onStart() {
        super.onStart()
        if (usersModel.getVersion() != lastUsersVersion) {
            refresh()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        refresh()
    }

    override fun refresh() {
        lastUsersVersion = usersModel.getVersion()
        logsAdapter.reload()
    }
}

/*
 * Builds the settings screen: a list of settings rows, a call summary switch, a subscribe button
 * and a privacy link. A subscription header either shows pending or active text or shows the
 * subscribe button instead. It is refreshed from VipModel on every onStart and whenever a
 * SubscriptionChangedSignal arrives. title and becomeVipButton are bound in onCreateView, which
 * must run before either refresh.
 */
package com.mibevia.beep.settings_ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mibevia.beep.BaseFragment
import com.mibevia.beep.ClickBinder
import com.mibevia.beep.R
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.SignalsHelper
import com.mibevia.beep.SubscriptionChangedSignal
import com.mibevia.beep.call.CallSummeryCheckCommand
import com.mibevia.beep.vip.SubscriptionCommand
import com.mibevia.beep.vip.VipModel
import com.google.android.material.switchmaterial.SwitchMaterial

class SettingsFragment : BaseFragment() {

    lateinit var title: TextView
    lateinit var becomeVipButton: View

    private val vipModel by lazy {
        ServiceLocator[VipModel::class.java]
    }

    override fun debugName() = "settings"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.settings_layout, container, false)
        title = view.findViewById(R.id.subscriptionTitle)
        becomeVipButton = view.findViewById(R.id.becomeVipButton)

        // Each new view gets a new SettingsAdapter, so the sound icon is read again every time the
        // view is created.
        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(inflater.context, RecyclerView.VERTICAL, false)
            adapter = SettingsAdapter()
        }
        view.findViewById<SwitchMaterial>(R.id.callSummerySwitch).apply {
            setOnCheckedChangeListener { _, isChecked ->
                CallSummeryCheckCommand()
                    .setSource("Settings")
                    .setSwitchView(this)
                    .setChecked(isChecked)
                    .execute()
            }
            // This is set after the listener is attached, so if the stored value differs from the
            // switch's state in the layout, this assignment also runs CallSummeryCheckCommand with
            // source "Settings".
            isChecked = vipModel.shouldShowCallSummary()
        }
        ClickBinder.bindClick(becomeVipButton, "becomeVipButton") {
            SubscriptionCommand()
                    .withSource("settings button")
                    .subscribe()
        }
        view.findViewById<Button>(R.id.privacyButton).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://app.example/privacy-policy/");
            startActivity(intent)
        }
        return view
    }

    override fun onRegister(signalsHelper: SignalsHelper) {
        // Rereads vipStatus when the subscription changes, so the header updates without waiting
        // for the next onStart.
        signalsHelper.register(SubscriptionChangedSignal::class.java, SubscriptionChangedSignal {
            updateSubscriptionState()
        })
    }

    override fun onStart() {
        super.onStart()
        // Refreshes the header each time the screen becomes visible, because the status may have
        // changed while it was hidden.
        updateSubscriptionState()
    }

    // Status 1 is a pending subscription, 2 and 3 are active ones, anything else has none
    private fun updateSubscriptionState() {
        when (vipModel.vipStatus) {
            1 -> {
                title.setText(R.string.subscription_is_pending)
                title.visibility = View.VISIBLE
                becomeVipButton.visibility = View.GONE
            }
            // For example, a vipStatus of 3 shows the active text and hides the subscribe button.
            2,
            3 -> {
                title.setText(R.string.subscription_is_active)
                title.visibility = View.VISIBLE
                becomeVipButton.visibility = View.GONE
            }
            else -> {
                // The title keeps whatever text it last had but is hidden.
                becomeVipButton.visibility = View.VISIBLE
                title.visibility = View.GONE
            }
        }
    }
}

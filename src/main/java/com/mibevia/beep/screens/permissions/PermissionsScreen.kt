/*
 * Fragment that shows one of three permission prompts, chosen by a Screen value, using a title, a
 * body, a main button and an optional cancel button. setScreen may be called before the view
 * exists; refreshScreen does nothing until onViewCreated sets viewReady, and then it renders the
 * stored screen. The screen id is saved in instance state and restored in onCreateView, so the
 * prompt survives recreation. For the default-dialer prompt, permissionsType from AppSettings
 * decides whether to launch the request at once, only show it, or offer a cancel button that moves
 * on.
 */
package com.mibevia.beep.screens.permissions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.mibevia.beep.AppRouter
import com.mibevia.beep.BaseFragment2
import com.mibevia.beep.CallPermissions
import com.mibevia.beep.ClickBinder
import com.mibevia.beep.PermissionsBinding
import com.mibevia.beep.R
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.ServiceLocator2
import com.mibevia.beep.remote_config.AppSettings
import com.mibevia.beep.screens.core.Screen

class PermissionsScreen : BaseFragment2() {

    private val binding by lazy { PermissionsBinding.inflate(layoutInflater) }
    private var viewReady: Boolean = false
    private var screen: Screen? = null

    override fun debugName(): String {
        return "permissions"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // -1 is both the default for a missing key and the marker for no saved screen; restoring
        // here, before the view is ready, only stores the screen, and onViewCreated renders it.
        savedInstanceState?.getInt("screen", -1)?.let {
            if (it != -1) {
                setScreen(Screen.fromId(it))
            }
        }

        return binding.root
    }

    override fun onDestroyView() {
        // Cleared so that setScreen calls between views only store the value.
        viewReady = false
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        screen?.let {
            outState.putInt("screen", it.id)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewReady = true
        refreshScreen()
    }

    fun setScreen(screen: Screen) {
        this.screen = screen
        refreshScreen()
    }

    fun refreshScreen() {
        if (!viewReady) {
            return
        }
        // Reset on every refresh; only the permissionsType 2 branch shows it again.
        binding.cancelButton.visibility = View.GONE

        when (screen) {
            Screen.PERMISSIONS -> {
                binding.title.setText(R.string.permission_request_title)
                binding.body.setText(R.string.permission_request_body)
                binding.setDefaultButton.setText(R.string.permission_request_button)
                ClickBinder.bind(binding.setDefaultButton, "PERMISSIONS") {
                    CallPermissions.requestPermissions(activity)
                }
            }
            Screen.PERMISSIONS_SETTINGS -> {
                binding.title.setText(R.string.permission_request_title)
                binding.body.setText(R.string.permission_request_body)
                binding.setDefaultButton.setText(R.string.settings)
                ClickBinder.bind(binding.setDefaultButton, "PERMISSIONS_SETTINGS") {
                    CallPermissions.openSettings(activity)
                }
            }
            Screen.DEFAULT_DIALER -> {
                val appSettings by lazy { ServiceLocator.get(AppSettings::class.java) }
                binding.title.setText(R.string.default_app_request_title)
                binding.setDefaultButton.setText(R.string.default_app_request_button)
                ClickBinder.bind(binding.setDefaultButton, "DEFAULT_DIALER") {
                    CallPermissions.requestDefault(activity, "default_button")
                }
                // 0 shows the request text and launches the default request immediately; 1 shows
                // the text and waits for the button; 2 shows the alternate text plus a cancel
                // button; any other value leaves the body text unset.
                when (appSettings.permissionsType) {
                    0 -> {
                        showDefaultRequest()
                        CallPermissions.requestDefault(activity, "show_dialog")

                    }
                    1 -> showDefaultRequest()
                    2 -> {
                        binding.body.setText(R.string.default_app_request_body_2)
                        binding.cancelButton.visibility = View.VISIBLE
                        ClickBinder.bind(binding.cancelButton, "cancelButton") {
                            // Sets the override flag, then moves the router on without asking for
                            // the default role.
                            AppSettings.overrideFlag = true
                            ServiceLocator2.get(AppRouter::class.java).dispatcher.navigateNext()
                        }
                    }
                }
            }
            else -> {}
        }
    }

    private fun showDefaultRequest() {
        binding.body.setText(R.string.default_app_request_body)
        binding.cancelButton.visibility = View.GONE
    }
}

/*
 * Chooses which full-screen fragment fills screens_root and swaps it in with a replace
 * transaction. updateScreen walks a fixed order of checks (first-launch splash, default-dialer
 * role, runtime permissions, then a blocking sync) and stops at the first one that needs a screen.
 * setScreen skips a request for the screen already shown and records the new one. When sync
 * completes, restart goes back to the initial screen: a pending action if one is set, otherwise
 * MAIN, except that the first time without VIP status it launches the subscription activity.
 */
package com.mibevia.beep.screens.core

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.fragment.app.FragmentManager
import com.mibevia.beep.Analytics
import com.mibevia.beep.App
import com.mibevia.beep.BaseFragment2
import com.mibevia.beep.CallPermissions
import androidx.core.os.bundleOf
import com.mibevia.beep.R
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.SyncScreen
import com.mibevia.beep.remote_config.AppSettings
import com.mibevia.beep.screens.core.Screen.DEFAULT_DIALER
import com.mibevia.beep.screens.core.Screen.MAIN
import com.mibevia.beep.screens.core.Screen.NONE
import com.mibevia.beep.screens.core.Screen.PERMISSIONS
import com.mibevia.beep.screens.core.Screen.PERMISSIONS_SETTINGS
import com.mibevia.beep.screens.core.Screen.SPLASH
import com.mibevia.beep.screens.core.Screen.SYNCHRONIZE
import com.mibevia.beep.screens.main.MainScreen
import com.mibevia.beep.screens.permissions.PermissionsScreen
import com.mibevia.beep.screens.sync.SplashScreen
import com.mibevia.beep.screens.sync.SyncCommand
import com.mibevia.beep.utils.SystemUtils
import com.mibevia.beep.vip.SubscriptionActivity
import com.mibevia.beep.vip.VipModel

class ScreenManager(private val fragmentManager: FragmentManager, private val activity: Activity) {
    /**
     * Renaming this key makes isPaywallPresented read false again on existing installs, so the
     * first-run paywall would show once more.
     */
    private val paywallKey = "paywall_presented3"
    private val appSettings: AppSettings by lazy { ServiceLocator.get(AppSettings::class.java) }
    private val vipModel: VipModel by lazy { ServiceLocator.get(VipModel::class.java) }
    private val permissionsScreen: PermissionsScreen by lazy { PermissionsScreen() }
    // Made anew each time it is shown: a main screen keeps its view and its pages' adapter, which
    // cannot be set up a second time.
    private val mainScreen: MainScreen get() = MainScreen()
    private val preferences: SharedPreferences by lazy { App.context.getSharedPreferences("screens", Context.MODE_PRIVATE) }
    private var currentScreen: BaseFragment2? = null
    private var screen = NONE
    var pendingAction: Runnable? = null
    private var paywallPresented = false
    /**
     * Read from preferences on each access, so it survives process restarts.
     */
    val isPaywallPresented: Boolean get() = preferences.getBoolean(paywallKey, false)

    /**
     * From MAIN or any other unlisted screen it does nothing, so a finished sync never replaces a
     * screen already in use.
     */
    fun restart() {
        when (screen) {
            DEFAULT_DIALER, PERMISSIONS_SETTINGS, PERMISSIONS, SYNCHRONIZE -> showInitialScreen()
            else -> if (screen == NONE || screen == SPLASH) showInitialScreen()//first run
        }
    }

    fun showInitialScreen() {
        // The pending action is run but not cleared here, so it runs on every call while it stays
        // set.
        val pendingAction = pendingAction
        if (pendingAction != null) {
            pendingAction.run()
        } else if (isPaywallPresented) {
            setScreen(MAIN)
        } else {
            // The flag is stored before the paywall opens, so later calls go straight to MAIN even
            // if the subscription activity is closed without buying.
            setPaywallPresented(true)
            if (vipModel.isVip) {
                setScreen(MAIN)
            } else {
                SystemUtils.launchActivity(SubscriptionActivity::class.java,
                    bundle = bundleOf("source" to "first run"))
            }
        }
    }

    fun handleBackPress() {
        currentScreen?.onBackPressed()
    }

    fun finishActivity() {
        // Resetting to NONE keeps a later setScreen call from being skipped as a duplicate.
        screen = NONE
        activity.finish()
    }

    fun setPaywallPresented(presented: Boolean) {
        preferences.edit().putBoolean(paywallKey, presented).apply()
        paywallPresented = presented
    }

    private fun showPermissionScreen(newScreen: Screen) {
        permissionsScreen.setScreen(newScreen)
        showFragment(permissionsScreen)
    }

    private fun showFragment(fragment: BaseFragment2) {
        // commit only schedules the swap, so currentScreen, which receives back presses, points at
        // the new fragment before it is attached.
        fragmentManager.beginTransaction()
            .replace(R.id.screens_root, fragment, fragment.javaClass.simpleName)
            .commit()
        currentScreen = fragment
    }

    internal fun setScreen(newScreen: Screen) {
        // Moving between DEFAULT_DIALER, PERMISSIONS and PERMISSIONS_SETTINGS still reaches
        // showPermissionScreen, which reuses the one PermissionsScreen instance.
        if (screen == newScreen)
            return
        Analytics.log("setScreen", newScreen, "start")
        when (newScreen) {
            DEFAULT_DIALER, PERMISSIONS_SETTINGS, PERMISSIONS -> showPermissionScreen(newScreen)
            SYNCHRONIZE -> showFragment(SyncScreen())
            SPLASH -> showFragment(SplashScreen())
            MAIN -> showFragment(mainScreen)
            else -> {
            }
        }
        screen = newScreen
        Analytics.log("setScreen", newScreen, "end")
    }

    fun updateScreen() {
        if (!appSettings.splashed.value) {
            // The flag is set before the splash is shown, so the next updateScreen call skips past
            // the splash to the later checks.
            appSettings.splashed.value = true
            setScreen(SPLASH)
            return
        }

        // overrideFlag lets the app go on without holding the default dialer role.
        if (!CallPermissions.isDefaultDialer() && !AppSettings.overrideFlag) {
            setScreen(DEFAULT_DIALER)
            return
        }

        if (!CallPermissions.hasAllPermissions() && !CallPermissions.isGranted) {
            // The permissions screen replaces only NONE or SPLASH; any other screen stays up while
            // the system dialog asks, and its result comes back through onRequestPermissionsResult
            // to updateScreen.
            if (screen == NONE || screen == SPLASH) {
                setScreen(PERMISSIONS)
            }
            CallPermissions.requestPermissions(activity)
            return
        }

        if (!CallPermissions.isGranted) {
            for (missingPermission in CallPermissions.missingPermissions()) {
                // If the system would still show a rationale for any missing permission, the
                // in-app screen can ask again; otherwise only the settings screen can help.
                if (activity.shouldShowRequestPermissionRationale(missingPermission)) {
                    setScreen(PERMISSIONS)
                    return
                }
            }
            setScreen(PERMISSIONS_SETTINGS)
            return
        }

        //no permissions issues, now check if there is a need for sync
        val syncCommand = SyncCommand().setOnComplete { restart() }
        // A true result shows SYNCHRONIZE until completion calls restart; a false one leaves the
        // current screen as it is.
        if (syncCommand.syncBlocking()) {
            setScreen(SYNCHRONIZE)
        }
    }
}

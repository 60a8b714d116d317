/*
 * Supplies a ViewPager2 with four tab fragments (main, logs, notifications and settings), each
 * built once on first access through its own lazy holder and given the shared MainScreen.
 * createFragment delegates to fragmentAt, so the pager and outside callers of fragmentAt get the
 * same instances. Building the main fragment also posts a task on App.handler that builds the logs
 * fragment about 100 ms later.
 */
package com.mibevia.beep.screens.main.users

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.mibevia.beep.App
import com.mibevia.beep.BaseActivity2
import com.mibevia.beep.BaseFragment
import com.mibevia.beep.screens.main.MainScreen
import com.mibevia.beep.screens.main.users.notifications.NotificationsFragment
import com.mibevia.beep.settings_ui.SettingsFragment

class UsersTabsAdapter(activity: BaseActivity2, private val screen: MainScreen?) : FragmentStateAdapter(activity) {

    private val mainFragmentLazy = lazy {
         // The posted lambda only reads logsFragment, which forces its lazy holder; if page 1 was
         // already requested, the read finds the existing instance and does nothing more.
         MainFragment().also { it.setScreen(screen)
        // Creates the logs fragment shortly after the main one
        App.handler.postDelayed({ logsFragment }, 100)
    } }

    private val logsFragmentLazy = lazy { LogsFragment().also { it.setScreen(screen) } }
    private val notificationsFragmentLazy = lazy { NotificationsFragment().also { it.setScreen(screen) } }
    private val settingsFragmentLazy = lazy { SettingsFragment().also { it.setScreen(screen) } }
    private val logsFragment: LogsFragment get() = logsFragmentLazy.value
    val mainFragment: MainFragment get() = mainFragmentLazy.value
    val notificationsFragment : NotificationsFragment get() = notificationsFragmentLazy.value
    private val settingsFragment : SettingsFragment get() = settingsFragmentLazy.value

    override fun getItemCount(): Int {
        return 4
    }

    override fun createFragment(position: Int): Fragment {
        return fragmentAt(position)
    }

    /**
     * Positions 0 to 3 match getItemCount; any other position throws Error instead of returning a
     * fragment.
     */
    fun fragmentAt(position: Int): BaseFragment {
        return when(position) {
            0 -> mainFragment
            1 -> logsFragment
            2 -> notificationsFragment
            3 -> settingsFragment
            else -> throw Error("Missing fragment")
        }
    }
}

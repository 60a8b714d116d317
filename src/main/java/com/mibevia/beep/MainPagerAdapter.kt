package com.mibevia.beep

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.mibevia.beep.screens.main.users.LogsFragment
import com.mibevia.beep.screens.main.users.MainFragment

/** The old main screen's tabs: the contacts ("call") and the call log ("logs") of the main version. */
class MainPagerAdapter(fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount() = 2

    override fun getItem(position: Int): Fragment = if (position == 0) MainFragment() else LogsFragment()
}

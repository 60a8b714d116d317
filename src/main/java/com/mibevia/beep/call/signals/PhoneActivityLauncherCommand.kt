package com.mibevia.beep.call.signals

import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.call.CallActivity
import com.mibevia.beep.call.CallModel
import com.mibevia.beep.utils.SystemUtils

class PhoneActivityLauncherCommand {
    private val callModel by lazy { ServiceLocator.get(CallModel::class.java) }

    fun launchPhoneActivity() {
        val avatarView = callModel.avatarView
        val name = callModel.avatarTransitionName
        // The avatar view and its transition name are handed to CallActivity together as a single pair.
        SystemUtils.launchActivity(CallActivity::class.java, arrayOf(avatarView to name))
    }

}

package com.mibevia.beep

import com.mibevia.beep.users.UserUpdateService

/** Tells the screens that show contacts and calls that the first import has finished. */
object LoadCompleteNotifier {
    fun notifyLoaded() {
        ServiceLocator.get(UserUpdateService::class.java).requestUpdate()
    }
}

package com.mibevia.beep

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Shown while the first import of contacts and call log runs. It never moves on by itself:
 * SyncCommand's completion restarts the flow (ScreenManager.restart).
 */
class SyncScreen : BaseFragment2() {
    override fun debugName(): String = "SyncScreen"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.sync_screen, container, false)
    }
}

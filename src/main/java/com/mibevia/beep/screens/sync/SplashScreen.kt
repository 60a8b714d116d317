package com.mibevia.beep.screens.sync

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.mibevia.beep.Analytics
import com.mibevia.beep.App
import com.mibevia.beep.AppRouter
import com.mibevia.beep.BaseFragment2
import com.mibevia.beep.R
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.ServiceLocator2
import com.mibevia.beep.remote_config.RemoteConfig

class SplashScreen : BaseFragment2() {

    override fun debugName(): String = "Sync"
    private val remoteConfigLazy = lazy { ServiceLocator.get(RemoteConfig::class.java) }
    private val remoteConfig by remoteConfigLazy

    private var retryCount = 0
    private var check: Runnable? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.flash_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Checks once a second. It navigates as soon as remote config is activated, or after the
        // third check (about 3 s) regardless. The first check comes 1 s after the view is created;
        // the checks end with the view.
        App.handler.postDelayed(object :Runnable {
            override fun run() {
                retryCount++
                if(remoteConfig.isActivated) {
                    Analytics.log("activated_on_time")
                    navigateNext()
                } else if (retryCount >= 3){
                    navigateNext()
                } else {
                    // Reposts this same runnable, so retryCount keeps growing across attempts.
                    App.handler.postDelayed(this, 1000)
                }
            }
        }.also { check = it }, 1000)
    }

    override fun onDestroyView() {
        App.handler.removeCallbacks(check)
        super.onDestroyView()
    }

    private fun navigateNext() {
        ServiceLocator2.get(AppRouter::class.java).dispatcher.navigateNext()
    }
}

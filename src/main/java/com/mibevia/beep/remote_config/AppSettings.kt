package com.mibevia.beep.remote_config

import com.mibevia.beep.DataStore

class AppSettings : AppSettingsBase(), DataStore {
    companion object {
        var overrideFlag = false
    }


    val firstLaunchLogged = BooleanSetting("firstLaunchLogged", false)
    val permissionLogged = BooleanSetting("permissionLogged", false)
    val splashed = BooleanSetting("splashed", false)

    val confidentCornAds = RemoteStringSetting("confident_corn_ads", "none", "all")

    // Default of 3 hours, debug value of 1 minute (in milliseconds)
    private val reviewTime by lazy {
        RemoteLongSetting("reviewTime", 10800000L, 60000L)
    }
    val useSubscriptionActivitySetting by lazy {
        RemoteBooleanSetting("useSubscriptionActivity", true, true)
    }
    val permissionsTypeSetting by lazy {
        RemoteLongSetting("permissionsType2", 1L, 2L)
    }
    // The lazy settings are touched here, so their defaults are in settingsMap before RemoteConfig.init hands it over.
    init { reviewTime; useSubscriptionActivitySetting; permissionsTypeSetting }

    /**
     * Both getters spin until RemoteConfig is ready; toInt keeps only the low 32 bits of the Long.
     */
    val permissionsType get() = permissionsTypeSetting.value.toInt()

    val useSubscriptionActivity get() = useSubscriptionActivitySetting.value
}

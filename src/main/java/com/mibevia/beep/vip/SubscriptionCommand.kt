/*
 * Opens the purchase flow for a given source. It either launches SubscriptionActivity with the
 * source under the "source" extra that the activity reads, or, when the remote setting is off,
 * starts a direct "monthly" purchase.
 */
package com.mibevia.beep.vip

import androidx.core.os.bundleOf
import com.mibevia.beep.PurchaseRequest
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.remote_config.AppSettings
import com.mibevia.beep.utils.SystemUtils

class SubscriptionCommand {
    private val subscriptionsService = ServiceLocator.get(SubscriptionsService::class.java)
    private val appSettingsLazy = lazy { ServiceLocator.get(AppSettings::class.java) }
    val appSettings: AppSettings
            by appSettingsLazy
    private var source: String? = null

    fun subscribe() {
        if (appSettings.useSubscriptionActivity) {
            // An empty pairs array means the activity opens without shared-element transitions.
            SystemUtils.launchActivity(SubscriptionActivity::class.java, arrayOf(),
                    bundleOf("source" to source))
        } else {
            subscriptionsService.launchPurchase(PurchaseRequest("monthly", source
                    ?: "sub command"))
        }
    }

    /**
     * Returns this so calls can chain, e.g. SubscriptionCommand().withSource("menu").subscribe().
     */
    fun withSource(source: String?): SubscriptionCommand {
        this.source = source
        return this
    }
}

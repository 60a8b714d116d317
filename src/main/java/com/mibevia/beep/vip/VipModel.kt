/*
 * Keeps the app's VIP state as per-type status codes in the "subscription" preferences, plus a
 * live map of store product details keyed by product id. Purchase lists and product lists go
 * through one single-thread executor, so they are applied one at a time in the order they were
 * submitted. applyPurchases reduces a purchase list to a code and passes it to setStatus.
 * setStatus stores the code, logs it, and fires the subscription-changed signal when the merged
 * status moves.
 */
package com.mibevia.beep.vip

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import com.android.billingclient.api.Purchase
import com.mibevia.beep.Analytics
import com.mibevia.beep.App
import com.mibevia.beep.AnalyticsEvent
import com.mibevia.beep.DataStore
import androidx.lifecycle.MutableLiveData as MutableLiveDataImpl
import com.android.billingclient.api.ProductDetails as PriceInfo
import com.mibevia.beep.ServiceLocator2
import com.mibevia.beep.SignalOptions
import com.mibevia.beep.SubscriptionChangedSignal
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class VipModel : DataStore {

    companion object {
        private fun fillUpdateEvent(status: Int, source: String, ga: AnalyticsEvent) {
            ga.putInt(status)
            ga.putString(source)
        }

        private fun fillActiveEvent(source: String, ga: AnalyticsEvent) {
            ga.putString(source)
        }

        /**
         * Adds entries to the map the LiveData already holds, so getProductDetails sees them
         * before observers are notified. A later entry with the same productId replaces the
         * earlier one. postValue hands delivery to the main thread, which lets this run on the
         * executor.
         */
        private fun publishProductDetails(model: VipModel, list: List<PriceInfo>) {
            val map = model.productDetails.value ?: LinkedHashMap()
            for (details in list) {
                val s = details.productId
                map[s] = details
            }
            (model.productDetails as MutableLiveDataImpl<MutableMap<String, PriceInfo>>).postValue(map)
        }

        private fun applyPurchases(model: VipModel, list: List<Purchase>, type: String, source: String) {
            // Ends false if any purchase is in state 1, since a state-2 purchase only sets it
            // while it is still null. It ends true if there are pending purchases but none
            // purchased, and null otherwise. Example: states [2, 1] go null→true→false, giving
            // status 2; [2] gives 1; an empty list gives 0.
            var subscribed: Boolean? = null
            // Purchase state 1 is purchased, 2 is pending
            for (purchase in list) {
                val integer: Int? = purchase?.purchaseState
                if (integer == null || integer != 1) {
                    if (integer == null || integer != 2 || subscribed != null) {
                        continue
                    }
                    subscribed = true
                    continue
                }
                subscribed = false
            }
            if (subscribed != null) {
                if (subscribed) {
                    model.setStatus(type, 1, source)
                } else {
                    Analytics.log("subscription_active") { event ->
                        fillActiveEvent(source, event)
                    }
                    model.setStatus(type, 2, source)
                }
            } else {
                model.setStatus(type, 0, source)
            }
        }
    }

    private val productDetails: LiveData<MutableMap<String, PriceInfo>> =
        MutableLiveDataImpl<MutableMap<String, PriceInfo>>(ConcurrentHashMap())

    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private val preferences: SharedPreferences
        get() = App.context.getSharedPreferences("subscription", Context.MODE_PRIVATE)

    val isVip: Boolean
        get() = vipStatus == 2

    /**
     * Merges the two codes by priority: a 2 on either side wins, then 1, then 3, which also maps
     * to 2; anything else is 0. Example: subs 3 and inapp 1 give 1, because the check for 1 comes
     * first.
     */
    val vipStatus: Int
        get() {
            val subs = getStatusFor("subs")
            val inapp = getStatusFor("inapp")

            if (subs == 2 || inapp == 2) {
                return 2
            }

            if (subs == 1 || inapp == 1) {
                return 1
            }

            if (subs == 3 || inapp == 3) {
                return 2
            }

            return 0
        }

    private val vipSignal: SubscriptionChangedSignal by lazy {
        val handle = ServiceLocator2.get(SubscriptionChangedSignal::class.java)
        val options = SignalOptions()
        options.setContext(App.context)
        handle.config = options
        handle.dispatcher as SubscriptionChangedSignal
    }

    fun getProductDetailsLiveData(): LiveData<MutableMap<String, PriceInfo>> {
        return productDetails
    }

    fun getProductDetails(sku: String): PriceInfo? {
        return productDetails.value?.get(sku)
    }

    /**
     * True when the stored flag is on (it is on by default) or the user is not VIP, so the summary
     * can only be hidden for VIP users.
     */
    fun shouldShowCallSummary(): Boolean {
        return App.context
            .getSharedPreferences("callSummery", Context.MODE_PRIVATE)
            .getBoolean("callSummery", true) || !isVip
    }

    fun getStatusFor(type: String): Int {
        return preferences.getInt(statusKey(type), 0)
    }

    fun setCallSummary(checked: Boolean) {
        App.context
            .getSharedPreferences("callSummery", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("callSummery", checked)
            .apply()
    }

    /**
     * Writes and logs only when this type's code changes. The signal fires only if the merged
     * vipStatus differs too, and it carries this type's code. Example: with inapp at 2, subs going
     * 0→1 keeps the merged value at 2, so no signal. apply() updates the in-memory values at once,
     * so the second vipStatus read sees the write.
     */
    fun setStatus(type: String, status: Int, source: String) {
        val previousStatus = vipStatus
        if (getStatusFor(type) != status) {
            preferences
                .edit()
                .putInt(statusKey(type), status)
                .apply()
            Analytics.log("vip_update") { event ->
                fillUpdateEvent(status, source, event)
            }
            if (vipStatus != previousStatus) {
                vipSignal.dispatch(status)
            }
        }
    }

    fun statusKey(type: String): String {
        if ("subs" == type) {
            return "vip_status"
        }
        return "vip_status_" + type
    }

    fun updateProductDetails(list: List<PriceInfo>) {
        executor.execute { publishProductDetails(this, list) }
    }

    fun handlePurchases(list: List<Purchase>, type: String, source: String) {
        executor.execute { applyPurchases(this, list, type, source) }
    }
}

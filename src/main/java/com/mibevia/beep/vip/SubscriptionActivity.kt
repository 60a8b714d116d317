/*
 * Shows three purchase options, fills their price labels from VipModel product details and starts
 * a purchase through SubscriptionsService when one is tapped. The caller's "source" extra is read
 * once in onCreate and reused as the purchase origin and as the analytics label. Prices are
 * rebound on every emission of the product-details LiveData, so labels move from the loading text
 * to real prices once details arrive.
 */
package com.mibevia.beep.vip

import android.os.Bundle
import android.widget.TextView
import com.mibevia.beep.Analytics
import com.mibevia.beep.AnalyticsEvent
import com.mibevia.beep.BaseActivity3
import com.mibevia.beep.ClickBinder
import com.mibevia.beep.PurchaseRequest
import com.mibevia.beep.R
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.SignalsHelper
import com.mibevia.beep.SubscriptionBinding

class SubscriptionActivity : BaseActivity3() {

    private var source: String? = null
    private val subscriptionsService = ServiceLocator.get(SubscriptionsService::class.java)
    private val vipModelLazy = lazy { ServiceLocator.get(VipModel::class.java) }
    private val vipModel: VipModel by vipModelLazy

    /**
     * Dismissing the dialog leaves the screen through the normal back path.
     */
    override fun onDialogDismissed() {
        onBackPressed()
    }

    fun readSource() {
        val intent = intent ?: return
        val extras = intent.extras ?: return
        this.source = extras.getString("source")
    }

    fun setPriceText(view: TextView, productId: String, labelRes: Int) {
        val details = vipModel.getProductDetails(productId)
        // No details for this id yet, so the loading text stays until a later LiveData emission
        // rebinds it.
        if (details == null) {
            view.setText(R.string.loading_prices)
        } else {

            val list = details.subscriptionOfferDetails
            val priceResult: String
            if (list != null) {
                // A subscription shows the first pricing phase of its first offer followed by the
                // label, e.g. "$1.99" + " " + label.
                val priceForInitialPhase = list[0]?.pricingPhases?.pricingPhaseList?.get(0)?.formattedPrice
                priceResult = priceForInitialPhase + " " + resources.getString(labelRes)
            } else {
                val price = details.oneTimePurchaseOfferDetails?.formattedPrice
                priceResult = price + " " + resources.getString(labelRes)
            }
            view.text = priceResult
        }
    }

    fun bindPrices(binding: SubscriptionBinding) {
        // These ids must match the ones passed to PurchaseRequest in onCreate, so that each label
        // prices the product its button buys.
        setPriceText(binding.monthlyText, "monthly_2", R.string.monthly_price)
        setPriceText(binding.yearlyText, "yearly_2", R.string.yearly_price)
        setPriceText(binding.buyText, "forever", R.string.buy_forever_price)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = SubscriptionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ClickBinder.bind(binding.subscribeMonthly, "subscribeMonthly") {
            // source is read at tap time, so the later readSource call still applies; without the
            // extra, the origin is "SubscriptionActivity".
            subscriptionsService.launchPurchase(PurchaseRequest("monthly_2", source
                    ?: "SubscriptionActivity"))
        }
        ClickBinder.bind(binding.subscribeYearly, "subscribeYearly") {
            subscriptionsService.launchPurchase(PurchaseRequest("yearly_2", source
                    ?: "SubscriptionActivity"))
        }
        ClickBinder.bind(binding.buyForEver, "buyForEver") {
            subscriptionsService.launchPurchase(PurchaseRequest("forever", source
                    ?: "SubscriptionActivity"))
        }
        // Runs before the analytics call, so the source can be in place when trackView sets the
        // label.
        readSource()
        vipModel.getProductDetailsLiveData().observe(this, {
            bindPrices(binding)
        })
        Analytics.log("subscription_view") { trackView(it) }
    }

    private fun trackView(ga: AnalyticsEvent) {
        ga.setLabel(source)
    }

    override fun registerSignals(signalsHelper: SignalsHelper) {
        super.registerSignals(signalsHelper)
    }
}

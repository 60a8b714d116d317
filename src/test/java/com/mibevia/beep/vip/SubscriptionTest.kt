/*
 * Tests the paywall, the paid-action gate and the VIP status through VipModel and
 * SubscriptionsService from ServiceLocator, with no billing store unless a test adds one. VipModel
 * hands work to its executor and then posts to the main thread, so settle waits on the executor
 * and then idles. Products and purchases are built from JSON as the billing library returns them.
 * ProductDetails' String constructor is not public, so it is reached by reflection.
 */
package com.mibevia.beep.vip

import android.app.Application
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.mibevia.beep.PurchaseRequest
import com.mibevia.beep.R
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.TestSupport
import com.mibevia.beep.TestSupport.vipModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SubscriptionTest {
    @Before
    fun start() = TestSupport.start()

    @After
    fun reset() = TestSupport.reset()

    /** Runs what VipModel's executor has queued, then what it posted to the main thread. */
    private fun settle() {
        // get blocks until the empty task has been taken and run.
        vipModel.executor.submit {}.get()
        TestSupport.idle()
    }

    private fun product(json: String): ProductDetails =
        ProductDetails::class.java.getDeclaredConstructor(String::class.java)
            .apply { isAccessible = true }.newInstance(json)

    @Test
    fun paywallShowsPricesWhenProductsComeAndRefusesPurchaseWithoutStore() {
        val activity = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        val monthly = activity.findViewById<TextView>(R.id.monthlyText)
        assertEquals(activity.getString(R.string.loading_prices), monthly.text.toString())

        // What SubscriptionsService hands over when the store answers its product query.
        vipModel.updateProductDetails(listOf(
            product("""{"productId":"monthly_2","type":"subs","subscriptionOfferDetails":[{"offerIdToken":"t",
                "pricingPhases":[{"formattedPrice":"$4.99","priceAmountMicros":4990000}],"offerTags":[]}]}"""),
            product("""{"productId":"forever","type":"inapp",
                "oneTimePurchaseOfferDetails":{"formattedPrice":"$29.99","priceAmountMicros":29990000}}""")))
        // The subs product fills the monthly line with its formatted price and a month suffix. The
        // inapp product fills the buy line with its price and "forever".
        settle()
        assertEquals("$4.99 a month", monthly.text.toString())
        assertEquals("$29.99 forever", activity.findViewById<TextView>(R.id.buyText).text.toString())

        // No store is set up in this test, so the click shows the not-supported toast and the user
        // stays non-VIP.
        activity.findViewById<View>(R.id.subscribeMonthly).performClick()
        TestSupport.idle()
        assertEquals(activity.getString(R.string.subscriptions_not_supported_on_device), ShadowToast.getTextOfLatestToast())
        assertFalse(vipModel.isVip)
    }

    @Test
    fun gateSendsAnUnpaidUserToThePaywallAndRunsThePaidActionForAPaidOne() {
        val service = ServiceLocator[SubscriptionsService::class.java]
        var ran = 0
        // runIfSubscribed returns false without running the action, and opens the paywall with the
        // given source.
        assertFalse(service.runIfSubscribed({ ran++ }, "test_gate"))
        assertEquals("test_gate", TestSupport.paywallSource())
        assertEquals(0, ran)

        // After TestSupport.pay, the same call runs the action once and returns true.
        TestSupport.pay()
        assertTrue(service.runIfSubscribed({ ran++ }, "test_gate"))
        assertEquals(1, ran)
    }

    @Test
    fun purchasesGiveTheStatus() {
        // In a purchase's JSON, purchaseState 4 is pending and any other value purchased.
        fun purchases(vararg states: Int) = states.map { Purchase("""{"purchaseState":$it,"purchaseToken":"t$it"}""", "") }
        // One pending purchase gives status 1. A pending and a purchased one together make the
        // user VIP. An empty list brings the status back to 0.
        vipModel.handlePurchases(purchases(4), "subs", "test")
        settle()
        assertEquals(1, vipModel.vipStatus)
        vipModel.handlePurchases(purchases(4, 0), "subs", "test")
        settle()
        assertTrue(vipModel.isVip)
        vipModel.handlePurchases(purchases(), "subs", "test")
        settle()
        assertEquals(0, vipModel.vipStatus)
    }

    @Test
    fun aRetriedPurchaseClosesTheFirstLoadingPopup() {
        // A device with the store's billing service.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(
            Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.android.vending" } })
        Robolectric.buildActivity(SubscriptionActivity::class.java).setup()
        val service = ServiceLocator[SubscriptionsService::class.java]
        assertFalse(service.beginPurchase(PurchaseRequest("monthly_2", "test"))) // its popup waits for billing
        val first = ShadowDialog.getLatestDialog()
        assertTrue(first.isShowing)
        service.retryRequest() // as billing's answer after a reconnect does
        // The check is on the first attempt's dialog, which the retry must close.
        assertFalse(first.isShowing)
    }
}

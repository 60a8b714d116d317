/*
 * Drives Play Billing purchases for the VIP feature. createBillingClient must run first, since
 * every query and purchase returns early while billingClient is null. A purchase enters at
 * launchPurchase, which goes through beginPurchase to show a loading popup with a 3000 ms timeout.
 * If the connection was lost, beginPurchase reconnects, and the setup listener then calls
 * retryRequest to run launchPurchase again with the stored request. Each successful setup also
 * queries products and owned purchases, which are acknowledged and handed to VipModel. request,
 * loadingPopup and the timeout are shared state that dismissLoadingPopup always clears together.
 */
package com.mibevia.beep.vip

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.AcknowledgePurchaseParams as AcknowledgeParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient as BillingClientWrapper
import com.android.billingclient.api.BillingClientStateListener as BillingListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails as PriceInfo
import com.android.billingclient.api.QueryProductDetailsParams as ProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams as PurchaseQueryParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.mibevia.beep.ActivityRunner
import com.mibevia.beep.Analytics
import com.mibevia.beep.AnalyticsEvent
import com.mibevia.beep.App
import com.mibevia.beep.DataStore
import com.mibevia.beep.ErrorReporter
import com.mibevia.beep.PurchaseRequest
import com.mibevia.beep.R
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.ServiceLocator2
import com.mibevia.beep.SignalsHelper
import com.mibevia.beep.popup.LoadingPopup

class SubscriptionsService : DataStore {

    /**
     * Counts retryRequest calls that found a stored request, across every purchase made through
     * this instance.
     */
    private var retryCount: Int = 0

    /**
     * The purchase in progress. retryRequest relaunches it, and its source labels the purchases
     * that queries find. dismissLoadingPopup clears it, so a timeout or a disconnect also cancels
     * any pending retry.
     */
    private var request: PurchaseRequest? = null
    private var loadingPopup: AlertDialog? = null
    /**
     * Set when the billing service disconnects. The next beginPurchase then reconnects instead of
     * buying, and the retry after setup continues the purchase.
     */
    private var pendingConnection: Boolean = false
    private val vipModel: VipModel by lazy { ServiceLocator.get(VipModel::class.java) }
    private var billingClient: BillingClientWrapper? = null
    private val activityRunner: ActivityRunner = ServiceLocator2.get(ActivityRunner::class.java).dispatcher

    // Closes the loading popup when billing does not answer in time
    private val timeoutRunnable: Runnable = Runnable { this.dismissLoadingPopup() }

    /**
     * Returns true when the purchase has been handled here (device unsupported, or a reconnect
     * started), so launchPurchase must stop. Returns false when the caller should go on to the
     * billing flow. The request is compared before dismissLoadingPopup clears it, so a retry of
     * the same request is not logged twice.
     */
    fun beginPurchase(purchaseRequest: PurchaseRequest): Boolean {
        if (request != purchaseRequest) {
            Analytics.log("subscription_request") { ga ->
                logSubscriptionRequest(purchaseRequest, ga)
            }
        }
        // A retry closes the popup its first try showed before showing its own.
        dismissLoadingPopup()
        request = purchaseRequest
        loadingPopup = LoadingPopup.show()
        // If nothing closes the popup within 3000 ms, timeoutRunnable dismisses it and clears
        // request, which also makes a later retryRequest do nothing.
        App.handler.postDelayed(timeoutRunnable, 3000)
        loadingPopup?.setTitle(R.string.loading_prices)
        if (!isBillingSupported()) {
            Toast.makeText(
                App.context,
                R.string.subscriptions_not_supported_on_device,
                Toast.LENGTH_LONG
            ).show()
            Analytics.log("subscription_error") { ga ->
                logUnsupportedRequest(purchaseRequest, ga)
            }
            dismissLoadingPopup()
            return true
        }
        // Example: after a disconnect, the first call reconnects and returns true. Setup then
        // calls retryRequest, which calls launchPurchase, and this second pass finds
        // pendingConnection false and returns false.
        if (pendingConnection) {
            connectBilling()
            return true
        }
        return false
    }

    fun connectBilling() {
        pendingConnection = false
        // Without a client there is nothing to connect, so the popup shown by beginPurchase is
        // closed here.
        val client = billingClient ?: run {
            dismissLoadingPopup()
            return
        }
        client.startConnection(billingListener)
    }

    private val billingListener = object : BillingListener {
        // retryRequest runs whatever the response code, so a failed setup still counts toward the
        // retry limit. The retry then finds isNotConnected true and shows the connection error.
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                onBillingConnected()
            }
            onSetupFinished()
        }

        override fun onBillingServiceDisconnected() {
            // Dismissing the popup also clears request, so only a later beginPurchase resumes the
            // purchase.
            setPendingConnection(true)
            dismissLoading()
        }
    }

    private fun onSetupFinished() {
        retryRequest()
    }

    private fun onBillingConnected() {
        queryProductsAndPurchases()
    }

    private fun setPendingConnection(value: Boolean) {
        pendingConnection = value
    }

    private fun dismissLoading() {
        dismissLoadingPopup()
    }

    /**
     * Returns whether callback ran. For a non-VIP user it starts the subscription flow with the
     * given source instead.
     */
    fun runIfSubscribed(callback: Runnable, source: String): Boolean {
        if (vipModel.isVip) {
            callback.run()
            return true
        } else {
            SubscriptionCommand().withSource(source).subscribe()
            return false
        }
    }

    /**
     * The loading popup stays open through the billing flow. In this class it is closed by the
     * timeout, or by refreshAfterResult once Play reports the outcome.
     */
    fun launchPurchase(purchaseRequest: PurchaseRequest) {
        if (beginPurchase(purchaseRequest)) {
            return
        }
        val productDetails = vipModel.getProductDetails(purchaseRequest.productId)
        if (isNotConnected() || productDetails == null) {
            showErrorFor(purchaseRequest.source, "Connection error")
            dismissLoadingPopup()
            return
        }

        val detailsList = productDetails.subscriptionOfferDetails
        // Only the first subscription offer is used. One-time products have no subscription
        // offers, so offerToken stays null and no token is set.
        val offerToken = detailsList?.get(0)?.offerToken
        val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
        if (offerToken != null) {
            productDetailsParams.setOfferToken(offerToken)
        }

        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(mutableListOf(productDetailsParams.build()))
            .build()

        // The billing flow needs a live Activity, so it is handed to activityRunner. fallback only
        // logs when no Activity is available.
        activityRunner.run(object : ActivityRunner.DialogListener {
            override fun show(activity: Activity, signalsHelper: SignalsHelper?) {
                val clientWrapper = getBillingClient() ?: run {
                    showErrorFor(purchaseRequest.source, "Internal error 3")
                    return
                }
                clientWrapper.launchBillingFlow(activity, params)
            }

            override fun fallback() {
                Analytics.log("subscription_error") { ga ->
                    ga.setLabel(purchaseRequest.source).setError("no activity")
                }
            }
        })
    }

    private fun getBillingClient(): BillingClientWrapper? {
        return billingClient
    }

    private fun showErrorFor(source: String, message: String) {
        showError(source, message)
    }

    fun showError(source: String, message: String) {
        Toast.makeText(App.context, message, Toast.LENGTH_SHORT).show()
        Analytics.log("subscription_error") { ga ->
            logSubscriptionError(source, message, ga)
        }
    }

    /**
     * Subscription ids and the one-time "forever" id are queried separately because each query
     * takes a single product type. Each answer reaches VipModel as its own list.
     */
    fun queryProductDetails() {
        val subscriptionIds = listOf(
            "weekly",
            "monthly",
            "annually",
            "monthly_2",
            "yearly_2"
        )
        queryDetailsForType(
            BillingClient.ProductType.SUBS,
            subscriptionIds
        )

        queryDetailsForType(
            BillingClient.ProductType.INAPP,
            listOf("forever")
        )
    }

    private fun queryDetailsForType(productType: String, productIds: List<String>) {
        val productList = productIds.map { productId ->
            ProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(productType)
                .build()
        }

        // With no client the query is skipped without any error.
        val client = billingClient ?: return
        client.queryProductDetailsAsync(
            ProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build()
        ) { billingResult, productDetailsList ->
            onSubscriptionDetails(
                billingResult,
                productDetailsList
            )
        }
    }

    private fun onSubscriptionDetails(
        billingResult: BillingResult,
        productDetailsList: List<PriceInfo>
    ) {
        if (isError(billingResult)) {
            return
        }
        vipModel.updateProductDetails(productDetailsList)
    }

    fun queryPurchases() {
        queryPurchasesByType(BillingClient.ProductType.SUBS)
        queryPurchasesByType(BillingClient.ProductType.INAPP)
    }

    fun queryPurchasesByType(productType: String) {
        val client = billingClient ?: return
        val params = PurchaseQueryParams.newBuilder()
        params.setProductType(productType)
        client.queryPurchasesAsync(
            params.build()
        ) { billingResult, purchaseList ->
            onPurchasesQueried(productType, billingResult, purchaseList)
        }
    }

    /**
     * The purchase source comes from the request in progress or, with none, from the product type.
     * For example, a subscription query with no request labels its purchases service_subs.
     */
    private fun onPurchasesQueried(productType: String, billingResult: BillingResult, purchases: List<Purchase>) {
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            return
        }
        acknowledgePurchases(purchases)
        vipModel.handlePurchases(
            purchases,
            productType,
            request?.source
                ?: "service_${productType}"
        )
    }

    /**
     * Only purchases whose purchaseState is PURCHASED and that are not acknowledged are acknowledged. Results
     * are ignored, so one that is not acknowledged is tried again on the next purchase query.
     */
    private fun acknowledgePurchases(purchases: List<Purchase>) {
        val client = billingClient ?: return
        for (purchase in purchases) {
            purchase ?: continue
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                continue
            }
            if (purchase.isAcknowledged) {
                continue
            }
            val request = AcknowledgeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

            client.acknowledgePurchase(request) { billingResult ->
                ignoreResult(billingResult)
            }
        }
    }

    private fun ignoreResult(it: BillingResult) {
    }

    /**
     * Can be called with no popup open. It still cancels the timeout and clears request.
     */
    fun dismissLoadingPopup() {
        App.handler.removeCallbacks(timeoutRunnable)
        request = null
        val popup = loadingPopup ?: return
        try {
            val context = popup.context
            // A dialog whose Activity is finishing or destroyed is dropped without calling
            // dismiss. Any other failure is reported, and the reference is still cleared.
            if (context is Activity) {
                if (context.isFinishing || context.isDestroyed) {
                    loadingPopup = null
                    return
                }
            }
            loadingPopup?.dismiss()
        } catch (e: Throwable) {
            ErrorReporter.report(e)
        }
        loadingPopup = null
    }

    /**
     * Purchase updates from the billing flow go to onPurchasesUpdated. The first setup result also
     * runs retryRequest, which does nothing while no request is stored.
     */
    fun createBillingClient() {
        billingClient =
            BillingClientWrapper.newBuilder(App.context)
                .setListener { billingResult, list ->
                    onPurchasesUpdated(billingResult, list)
                }
                .enablePendingPurchases()
                .build()
        billingClient?.startConnection(billingListener)
    }

    private fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // The purchase list from the update is not used. Purchases are re-read through
        // queryPurchases instead.
        refreshAfterResult(billingResult)
    }

    /**
     * Checks whether any service in the Play Store package resolves the billing bind action. A
     * lookup failure is reported and treated as unsupported.
     */
    fun isBillingSupported(): Boolean {
        return try {
            val intent = Intent("com.android.vending.billing.InAppBillingService.BIND")
            intent.setPackage("com.android.vending")
            val currentPackManager = App.context.packageManager
            val list = currentPackManager.queryIntentServices(intent, 0)
            list.size > 0
        } catch (e: Exception) {
            ErrorReporter.report(e)
            false
        }
    }

    fun isError(billingResult: BillingResult): Boolean {
        return billingResult.responseCode != BillingClient.BillingResponseCode.OK
    }

    fun isNotConnected(): Boolean {
        return !(billingClient?.isReady ?: false)
    }

    // Gives up after the third attempt
    fun retryRequest() {
        val request = request ?: return
        retryCount++
        if (retryCount >= 3) {
            dismissLoadingPopup()
            return
        }
        launchPurchase(request)
    }

    fun queryProductsAndPurchases() {
        queryPurchases()
        queryProductDetails()
    }

    /**
     * A non-OK result, such as a cancelled purchase, skips the query. The finally block closes the
     * popup on both paths.
     */
    fun refreshAfterResult(billingResult: BillingResult) {
        try {
            if (isError(billingResult)) {
                return
            }
            queryPurchases()
        } finally {
            dismissLoadingPopup()
        }
    }

    private fun logSubscriptionRequest(subscriptionRequest: PurchaseRequest, ga: AnalyticsEvent) {
        ga.setLabel(subscriptionRequest.source)
    }

    private fun logUnsupportedRequest(subscriptionRequest: PurchaseRequest, ga: AnalyticsEvent) {
        ga.setLabel(subscriptionRequest.source).setError("not available")
    }

    private fun logSubscriptionError(source: String, message: String, ga: AnalyticsEvent) {
        ga.setLabel(source).setError(message)
    }
}

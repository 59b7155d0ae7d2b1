/*
 * Wraps one BillingClient for the yearly subscription and forwards every asynchronous result to
 * the single registered MyInappBillingListener. A caller sets the listener, calls startConnection
 * and waits for onConnectionReady before querying details or purchases or launching a purchase.
 * Results from a launched flow and from queryPurchasesYearlyAsync both arrive at
 * onPurchasesUpdated. Results that arrive while no listener is set are dropped.
 */
package com.evnotix.videoplayer.inAppBilling

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

/** One Google Play Billing client for the app, for the premium subscription. */
class MyBillingUtility private constructor(context: Context) {
    private var listener: MyInappBillingListener? = null
    /**
     * Built with the application context that getInstance passes in. The library requires
     * enablePendingPurchases before build.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(context)
        .setListener { billingResult, purchases -> listener?.onPurchasesUpdated(billingResult, purchases) }
        .enablePendingPurchases()
        .build()

    val isConnected: Boolean
        get() = billingClient.isReady

    fun setMyInappBillingListener(listener: MyInappBillingListener) {
        this.listener = listener
    }

    /** Ready when Play answers OK; without a Play Store (billing unavailable) it is aborted. */
    fun startConnection() {
        // A second call while a connection is still under way is ignored.
        if (billingClient.connectionState == BillingClient.ConnectionState.CONNECTING) return
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    listener?.onConnectionReady()
                } else {
                    listener?.onConnectionAborted()
                }
            }

            // A lost connection is reported like a failed setup. Nothing here reconnects, so the
            // caller must call startConnection again.
            override fun onBillingServiceDisconnected() {
                listener?.onConnectionAborted()
            }
        })
    }

    fun querySkuDetailsAsync(sku: String) {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(listOf(sku))
            .setType(BillingClient.SkuType.SUBS)
            .build()
        billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            listener?.onSkuDetailsResponse(billingResult, skuDetailsList)
        }
    }

    fun queryPurchasesYearlyAsync() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { billingResult, purchases ->
            listener?.onPurchasesUpdated(billingResult, purchases)
        }
    }

    fun launchBillingFlow(activity: Activity, details: SkuDetails?): Int {
        // Null details, as when no details query has answered yet, return ERROR without touching
        // the client.
        if (details == null) return BillingClient.BillingResponseCode.ERROR
        val params = BillingFlowParams.newBuilder().setSkuDetails(details).build()
        // This code only says whether the flow started; the purchase itself arrives later through
        // onPurchasesUpdated.
        return billingClient.launchBillingFlow(activity, params).responseCode
    }

    fun acknowledgePurchase(purchase: Purchase) {
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        // Play refunds a subscription purchase that is not acknowledged within three days.
        billingClient.acknowledgePurchase(params) { listener?.onAcknowledgePurchaseResponse(it) }
    }

    companion object {
        private var instance: MyBillingUtility? = null

        /**
         * Creates the client on the first call and returns that same one afterwards; any context
         * passed later is ignored.
         */
        fun getInstance(context: Context): MyBillingUtility =
            instance ?: MyBillingUtility(context.applicationContext).also { instance = it }

        /** The premium subscription's product id, the one ActivateActivity checks. */
        fun getYearlyProduct(): String = "com.evnotix.videoplayer.premiumnew"
    }
}

/*
 * Callbacks through which MyBillingUtility returns billing results. onPurchasesUpdated serves both
 * a purchase flow and a purchase query, and onConnectionAborted serves both a failed setup and a
 * lost connection.
 */
package com.evnotix.videoplayer.inAppBilling

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

/** What MyBillingUtility reports from Google Play Billing. */
interface MyInappBillingListener {
    fun onConnectionReady()
    fun onConnectionAborted()
    fun onPurchasesUpdated(billingResult: BillingResult?, purchases: List<Purchase>?)
    fun onSkuDetailsResponse(billingResult: BillingResult?, skuDetailsList: MutableList<SkuDetails>?)
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

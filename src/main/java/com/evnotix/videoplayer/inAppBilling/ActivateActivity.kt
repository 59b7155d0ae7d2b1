/*
 * Shows the premium purchase screen and runs it through the billing listener callbacks. onResume
 * starts the billing connection, and onConnectionReady then queries existing purchases and the
 * product details. The details response stores the SkuDetails and shows its price, and only then
 * does the purchase button launch a billing flow. Purchase updates acknowledge the subscription
 * when needed and save an activation flag in Prefs. onResume reads that flag to switch the screen
 * to its "already premium" state.
 */
package com.evnotix.videoplayer.inAppBilling

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.evnotix.videoplayer.core.MediaBaseActivity
import com.evnotix.videoplayer.core.NixonUtils.Companion.log
import com.evnotix.videoplayer.core.NixonUtils.Companion.showToast
import com.evnotix.videoplayer.databinding.ActivityActivateBinding

class ActivateActivity : MediaBaseActivity(), MyInappBillingListener {

    lateinit var binding: ActivityActivateBinding
    /**
     * Stays null until onSkuDetailsResponse gets a non-empty OK result, and the purchase button
     * depends on it being set.
     */
    private var yearlyDetails: SkuDetails? = null
    lateinit var myBillingUtility: MyBillingUtility


    val UPI_PAYMENT = 0


    companion object {
        const val UPI_PAYMENT_REQUEST = 5545

        fun start(context: Context) {
            context.startActivity(Intent(context, ActivateActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityActivateBinding.inflate(layoutInflater)
        setContentView(binding.getRoot())


        binding.btnBack.setOnClickListener {
            onBackPressed()
        }

        // With no details yet, a tap only asks for them again, and a later tap can launch the flow
        // once the response has stored them.
        binding.btnYearly.setOnClickListener {
            if (yearlyDetails == null) {
                showToast(this, "Conneting to playstore")
                refresh()
            } else {
                val responseCode: Int = myBillingUtility.launchBillingFlow(this,yearlyDetails)
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    showToast(this, "An error occurred. Try again later.")
                }
            }
        }

        // The click handlers above use this lateinit field, but they only run after onCreate
        // returns, so it is set by then.
        myBillingUtility = MyBillingUtility.getInstance(this)
        myBillingUtility.setMyInappBillingListener(this)


    }


    /**
     * The result arrives asynchronously in onSkuDetailsResponse, not as a return value.
     */
    fun refresh() {
        myBillingUtility.querySkuDetailsAsync(MyBillingUtility.getYearlyProduct())
    }


    fun showPrice() {

        yearlyDetails?.getIconUrl()
        val toShow = "Only ${yearlyDetails?.price} / 6 Months"
        // Posting to the view runs the update on the UI thread, whichever thread delivered the
        // billing callback.
        binding.tvHintActivate.post(Runnable { binding.tvHintActivate.setText(toShow) })
    }

    override fun onResume() {
        super.onResume()

        showToast(this, "Connecting to playstore")

        // startConnection may finish later, so when isConnected is still false, the purchase query
        // and refresh run from onConnectionReady instead.
        myBillingUtility.startConnection()
        if (myBillingUtility.isConnected) {
            myBillingUtility.queryPurchasesYearlyAsync()
        }

        // The flag was written by onPurchasesUpdated, so a purchase made earlier switches the
        // screen on the next resume without a network reply.
        val has = Prefs.getActivationYearly(this)
        if (has) {
            binding.tvHintActivate.visibility = View.GONE
            binding.btnYearly.visibility = View.GONE
            binding.get.visibility = View.GONE
            binding.tvPromotionl.visibility = View.GONE
            binding.btnThanks.visibility = View.VISIBLE

            binding.tvPromotion.text =
                "\n\n\n\nNow you're part of the premium club!\n Enjoy an ad-free, fast, and limitless experience.\n\n\n\n- Benefits -\n\n- No distractions\n- No Ads\n- Unlimited playing time\n- full hd videos\n- Support all formats"
        }
    }


    override fun onConnectionReady() {
        log("onConnectionReady")
        myBillingUtility.queryPurchasesYearlyAsync()
        refresh()
    }

    override fun onConnectionAborted() {
        log("onConnectionAborted")
        // Disabling the button stops any further purchase flow from this screen.
        binding.tvNotice.setText("Disconnected from Playstore. Try again!")
        binding.btnYearly.isEnabled = false
    }

    /**
     * Only the premium SKU is handled. A PURCHASED purchase is acknowledged or confirmed, a
     * PENDING one just shows a notice, and every other state is ignored. An empty or null list
     * changes nothing.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult?, purchases: List<Purchase>?) {
        log("onPurchasesUpdated")
        if (purchases == null || purchases.isEmpty()) {
            log("onPurchasesUpdated list is empty")
        } else {
            for (purchase in purchases) {
                for (s in purchase.skus) {
                    if (s == "com.evnotix.videoplayer.premiumnew" && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        val acknowledged = purchase.isAcknowledged
                        // An unacknowledged purchase gets its success message later from
                        // onAcknowledgePurchaseResponse, not here.
                        if (!acknowledged) {
                            myBillingUtility.acknowledgePurchase(purchase)
                        } else {
                            onPurchaseSuccessful()
                        }
                        // The flag is saved as soon as the state is PURCHASED, before the
                        // acknowledgement result is known.
                        Prefs.putActivationYearly(this, true)
                    } else if (s == "com.evnotix.videoplayer.premiumnew" && purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                        onPurhcasePending()
                    }
                }
            }
        }
    }


    private fun onPurchaseSuccessful() {
        log("onPurchaseSuccessful")
        showToast(this, "You are a Premium Member of Zea Player")
    }


    private fun onPurhcasePending() {
        showToast(
            this,
            "Your payment is pending,  you will be a Premium Member once your payment is processed and passed."
        )
    }

    private fun onPurchaseFailure(code: Int) {
        log("onPurchaseFailure")
        var msg = ""
        // A code not listed here leaves msg at its initial value, and that value is what the toast
        // shows.
        when (code) {
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ->
                msg = "Service disconnected, try later."
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED ->
                msg = "Your device does not support this feature"
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT ->
                msg = "Service timeout. Please check your internet connection."
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->
                msg = "Billing unavailable"
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE ->
                msg = "Item unavailable"
            BillingClient.BillingResponseCode.USER_CANCELED ->
                msg = "You cancelled the operation"
            BillingClient.BillingResponseCode.ERROR ->
                msg = "Some error" // Fatal error during the API action
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED ->
                msg = "You do not own this item"
        }
        showToast(this, msg)
    }


    override fun onSkuDetailsResponse(
        billingResult: BillingResult?,
        skuDetailsList: MutableList<SkuDetails>?
    ) {
        if (billingResult?.responseCode == BillingClient.BillingResponseCode.OK) {
            if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                // Only the first entry is kept, because a single product is queried in refresh.
                yearlyDetails = skuDetailsList[0]
                showPrice()
            }
        }
    }

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        val code = billingResult.getResponseCode()
        when (code) {
            // ITEM_ALREADY_OWNED counts as success too, so acknowledging a purchase that is
            // already owned still shows the premium message.
            BillingClient.BillingResponseCode.OK,
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                onPurchaseSuccessful()
                if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    log("item already owned")
                }
            }
            else -> {
                onPurchaseFailure(code)
            }
        }
    }


}

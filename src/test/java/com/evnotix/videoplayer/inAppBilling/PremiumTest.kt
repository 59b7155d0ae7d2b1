/*
 * Robolectric tests of the premium state, which is kept in Prefs as the yearly activation flag.
 * ActivateActivity sets it only for a completed purchase of the yearly product, and AdsUtils and
 * CustomAd read it to decide whether to load ads and the promotion. All tests share the app's
 * preferences within a run, so the unpaid tests depend on the flag starting unset, and the premium
 * test sets it itself.
 */
package com.evnotix.videoplayer.inAppBilling

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.android.billingclient.api.Purchase
import com.evnotix.videoplayer.ads.AdsUtils
import com.evnotix.videoplayer.ads.customAd.CustomAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    /**
     * Runs queued main-looper work, so posted callbacks have landed before anything is asserted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds a Purchase from a minimal JSON body holding the product id and purchase state; the
     * signature argument is left empty.
     */
    private fun purchase(sku: String, state: Int) =
        Purchase("""{"productId":"$sku","purchaseState":$state,"purchaseToken":"t"}""", "")

    @Test
    fun staysUnpaidWithoutPlayStoreUntilAPurchaseComesIn() {
        // With no Play Store in the test environment, billing never connects, so the yearly button
        // stays disabled and the thanks button stays hidden.
        val controller = Robolectric.buildActivity(ActivateActivity::class.java).setup()
        idle()
        val activity = controller.get()
        assertFalse(Prefs.getActivationYearly(activity))
        assertFalse(activity.binding.btnYearly.isEnabled)
        assertEquals(View.GONE, activity.binding.btnThanks.visibility)

        // A pending purchase or another product leaves the app unpaid.
        val premium = MyBillingUtility.getYearlyProduct()
        // A null billing result is passed to both calls, so only the list contents differ between
        // them.
        activity.onPurchasesUpdated(null, listOf(purchase(premium, 4), purchase("other", 0)))
        assertFalse(Prefs.getActivationYearly(activity))

        activity.onPurchasesUpdated(null, listOf(purchase(premium, 0)))
        assertTrue(Prefs.getActivationYearly(activity))
        // The buttons are checked only after a pause and resume, where the activity is expected to
        // read the stored flag again.
        controller.pause().resume()
        assertEquals(View.VISIBLE, activity.binding.btnThanks.visibility)
        assertEquals(View.GONE, activity.binding.btnYearly.visibility)
        assertTrue(activity.binding.tvPromotion.text.contains("premium club"))
    }

    @Test
    fun adsNeverFillAndThePromotionOpensRemoveAds() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val banner = FrameLayout(activity)
        // For an unpaid user nothing fills in tests: the back-press flag stays false and the
        // banner container is hidden.
        AdsUtils.loadBackPressAd(activity)
        AdsUtils.loadApplovinBanner(activity, "unit", banner)
        idle()
        assertFalse(AdsUtils.showBackPressAdOnResume)
        assertEquals(View.GONE, banner.visibility)

        val promotion = FrameLayout(activity)
        CustomAd.addTo(activity, promotion)
        // The view CustomAd adds as the container's first child is clickable, and clicking it
        // starts ActivateActivity.
        promotion.getChildAt(0).performClick()
        assertEquals(ActivateActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun premiumGetsNoAdsAndNoPromotion() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The flag is set before anything loads; with it set, neither container gets a child and
        // the promotion container is hidden.
        Prefs.putActivationYearly(activity, true)
        val banner = FrameLayout(activity)
        val promotion = FrameLayout(activity)
        AdsUtils.loadApplovinBanner(activity, "unit", banner)
        CustomAd.addTo(activity, promotion)
        assertEquals(0, banner.childCount)
        assertEquals(0, promotion.childCount)
        assertEquals(View.GONE, promotion.visibility)
    }
}

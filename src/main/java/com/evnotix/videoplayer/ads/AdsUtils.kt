/*
 * The companion's state is shared across the whole process. loadBackPressAd stores an ad and
 * raises the flag; adBreak takes the ad out and clears both, so each load shows at most once.
 * Banners work on their own: each call replaces the container's children with a new view. A yearly
 * activation skips both kinds.
 */
package com.evnotix.videoplayer.ads

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.evnotix.videoplayer.core.NixonUtils
import com.evnotix.videoplayer.inAppBilling.Prefs

/**
 * The main screen's ads: a rewarded ad break shown when the screen comes back to the front, and a
 * banner. A premium member gets neither.
 */
class AdsUtils {
    companion object {
        /**
         * Holds at most one loaded ad; a newer load overwrites it.
         */
        private var backPressAd: RewardedAd? = null

        /** true while a loaded ad waits for the main screen's next onResume. */
        var showBackPressAdOnResume = false

        fun loadBackPressAd(activity: Activity) {
            // With the yearly activation nothing loads, and the flag keeps its current value.
            if (Prefs.getActivationYearly(activity)) return
            RewardedAd.load(activity, "", AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    backPressAd = rewardedAd
                    showBackPressAdOnResume = true
                }

                // A failure also drops any ad from an earlier load, so adBreak then does nothing.
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    NixonUtils.log("back press ad: " + loadAdError.message)
                    backPressAd = null
                    showBackPressAdOnResume = false
                }
            })
        }

        /** Shows the loaded ad once; the activity is told of the reward. */
        fun <A> adBreak(activity: A) where A : Activity, A : OnUserEarnedRewardListener {
            // Does nothing when no ad is loaded.
            val ad = backPressAd ?: return
            // Cleared before showing, so a second call during the show cannot show the same ad
            // again.
            backPressAd = null
            showBackPressAdOnResume = false
            ad.show(activity, activity)
        }

        /** The container shows only once a banner has loaded. */
        fun loadApplovinBanner(activity: Activity, adUnitId: String, container: ViewGroup) {
            // Hidden first, so a skipped or failed load leaves nothing on screen.
            container.visibility = View.GONE
            if (Prefs.getActivationYearly(activity)) return
            val adView = AdView(activity)
            adView.adUnitId = adUnitId
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    container.visibility = View.VISIBLE
                }
            }
            // Any earlier banner is removed before the new one is added.
            container.removeAllViews()
            container.addView(adView)
            adView.loadAd(AdRequest.Builder().build())
        }
    }
}

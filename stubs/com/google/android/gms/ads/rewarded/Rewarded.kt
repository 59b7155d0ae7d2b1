// Stand-in for Google's mobile ads SDK (rewarded ads): no ad service behind it, so a load always
// reports onAdFailedToLoad and no RewardedAd is ever made.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.noAdService

interface RewardItem {
    fun getAmount(): Int
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(rewardedAd: RewardedAd) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

class RewardedAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        // Reports a failure to show, where the SDK shows the ad and calls the listener when a
        // reward is earned.
        fullScreenContentCallback?.onAdFailedToShowFullScreenContent(AdError("No ad service"))
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            noAdService { callback.onAdFailedToLoad(it) }
        }
    }
}

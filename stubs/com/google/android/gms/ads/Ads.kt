// Stand-in for Google's mobile ads SDK, which no registry here serves: only the members the app
// calls, and no ad service behind them, so every load reports onAdFailedToLoad.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val message: String)

class LoadAdError(message: String) : AdError(message)

abstract class FullScreenContentCallback {
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdDismissedFullScreenContent() {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: com.google.android.gms.ads.rewarded.RewardItem)
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

/** A banner's place; it stays empty. */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId = ""
    var adListener: AdListener? = null

    /**
     * No check here, unlike the SDK, which throws if the ad size or ad unit ID is unset before
     * loadAd.
     */
    fun loadAd(request: AdRequest) {
        noAdService { adListener?.onAdFailedToLoad(it) }
    }
}

/** Answers a load on the main thread, as an ad service would, with no ad. */
internal fun noAdService(fail: (LoadAdError) -> Unit) {
    Handler(Looper.getMainLooper()).post { fail(LoadAdError("No ad service")) }
}

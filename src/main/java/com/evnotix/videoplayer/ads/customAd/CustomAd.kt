/*
 * Refills the container on each call, so repeated calls never stack promotions. The view is
 * inflated against the container but attached by hand, so the container's layout parameters apply.
 * A tap opens ActivateActivity.
 */
package com.evnotix.videoplayer.ads.customAd

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evnotix.videoplayer.R
import com.evnotix.videoplayer.inAppBilling.ActivateActivity
import com.evnotix.videoplayer.inAppBilling.Prefs

/** The app's own promotion of the remove-ads offer; a premium member sees none. */
class CustomAd {
    companion object {
        fun addTo(context: Context, container: ViewGroup) {
            // Cleared first, so the promotion already shown is removed too when the member has
            // activated.
            container.removeAllViews()
            if (Prefs.getActivationYearly(context)) {
                container.visibility = View.GONE
                return
            }
            val ad = LayoutInflater.from(context).inflate(R.layout.custom_ad, container, false)
            ad.setOnClickListener { ActivateActivity.start(context) }
            container.addView(ad)
            container.visibility = View.VISIBLE
        }
    }
}

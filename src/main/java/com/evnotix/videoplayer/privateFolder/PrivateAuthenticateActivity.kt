/*
 * Gates the private folder behind a rewarded ad. On creation it reads a stored expiry time and the
 * yearly activation flag, then either shows the watch-ad screen or forwards straight to
 * NowAuthenticateActivity. Earning the reward writes an expiry 15 minutes ahead into
 * private_permission, which the next onCreate reads. Every ad outcome finishes this activity after
 * opening NowAuthenticateActivity at most once.
 */
package com.evnotix.videoplayer.privateFolder

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.evnotix.videoplayer.R
import com.evnotix.videoplayer.core.MediaBaseActivity
import com.evnotix.videoplayer.core.NixonUtils
import com.evnotix.videoplayer.databinding.ActivityPrivateAuthenticateBinding
import com.evnotix.videoplayer.inAppBilling.ActivateActivity
import com.evnotix.videoplayer.inAppBilling.Prefs

class PrivateAuthenticateActivity : MediaBaseActivity(), OnUserEarnedRewardListener {
    lateinit var binding: ActivityPrivateAuthenticateBinding
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPrivateAuthenticateBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val activity = this
        binding.btnClose.setOnClickListener { v: View? -> activity.onBackPressed() }
        binding.btnWatch.setOnClickListener { v: View? -> activity.watchAd() }
        val button: LinearLayout = findViewById(R.id.btn_watch2)
        binding.btnWatch2.setOnClickListener { v: View? -> startActivity(Intent(activity, ActivateActivity::class.java)) }


        //check if authentication is still valid
        val prefs: SharedPreferences = NixonUtils.getPrefs(this) ?: return
        // -1 is the default when no reward was ever stored, and it is below any current time.
        val permission = prefs.getLong("private_permission", -1L)
        val now = System.currentTimeMillis()
        // A yearly activation makes the condition false and skips the ad screen.
        val yearly = Prefs.getActivationYearly(this)
        // Example: a reward at time T stores T+900000. An onCreate at T+600000 has permission >
        // now, so the else branch forwards without an ad. The ad screen appears only when every
        // term holds.
        if (!yearly && permission <= now && !TextUtils.isEmpty("") && NixonUtils.isOnline(this)) {
            binding.rootView.visibility = View.VISIBLE
            binding.intCheck.visibility = View.GONE
        } else {
            startActivity(Intent(this, NowAuthenticateActivity::class.java))
            finish()
        }

    }

    /**
     * This is the shared fallback for load and show failures. The user is told the ad did not load
     * but is still forwarded, and this screen closes.
     */
    fun adFailedToLoad() {
        NixonUtils.showToast(this, R.string.ad_not_loading)
        startActivity(Intent(this, NowAuthenticateActivity::class.java))
        finish()
    }

    private fun watchAd() {
        // The button is disabled at once so repeated taps cannot start parallel loads. It is not
        // re-enabled because every callback path below ends in finish().
        binding.btnWatch.setEnabled(false)
        val activity = this
        NixonUtils.showToast(this, R.string.loading_ad)
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(
            this,
            "",
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    activity.adFailedToLoad()
                }

                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    rewardedAd.fullScreenContentCallback =
                        object : FullScreenContentCallback() {
                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                super.onAdFailedToShowFullScreenContent(adError)
                                activity.adFailedToLoad()
                            }

                            // This runs after a reward and also when the user closes the ad early.
                            // In the early case no expiry is stored, yet the user is still
                            // forwarded.
                            override fun onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent()
                                if (!activity.isFinishing) startActivity(Intent(activity, NowAuthenticateActivity::class.java))
                                activity.finish()
                            }
                        }
                    // This activity is also the reward listener. Whichever of onUserEarnedReward
                    // and the dismiss callback comes first starts NowAuthenticateActivity once.
                    rewardedAd.show(activity, activity)
                }
            })
    }

    /**
     * Example: a current time of 1000000 stores 1900000. If preferences are null, the editor is
     * null too, so nothing is stored, but the toast and forwarding still happen.
     */
    override fun onUserEarnedReward(rewardItem: RewardItem) {
        val prefs = NixonUtils.getPrefs(this)
        // access stays granted for 15 minutes
        val permission = System.currentTimeMillis() + 900000
        val editor = prefs?.edit()
        editor?.putLong("private_permission", permission)
        editor?.apply()
        NixonUtils.showToast(this, R.string.reward_granted)
        if (!isFinishing) startActivity(Intent(this, NowAuthenticateActivity::class.java))
        finish()
    }
}

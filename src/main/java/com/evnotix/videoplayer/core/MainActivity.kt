/*
 * Runs the main screen: a drawer wraps a layout with a toolbar, a bottom navigation bar and a
 * container that shows one tab fragment at a time. onCreate builds both bindings, registers a
 * receiver that can close the activity, and then calls init. init reads the saved tab settings and
 * either selects a bottom-nav item or shows a fragment directly. Each selection goes through
 * inflate, which swaps the container's fragment and saves video or music as the next default tab.
 * A back press closes the drawer first, then goes to the current fragment, and exits only if
 * pressed again within one second.
 */
package com.evnotix.videoplayer.core

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.annotation.NonNull
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.evnotix.videoplayer.R
import com.evnotix.videoplayer.ads.AdsUtils
import com.evnotix.videoplayer.core.fragments.FragmentMe
import com.evnotix.videoplayer.core.fragments.FragmentMusic
import com.evnotix.videoplayer.core.fragments.FragmentVideo
import com.evnotix.videoplayer.databinding.ActivityMainBinding
import com.evnotix.videoplayer.databinding.ActivityMainNavBinding
import com.evnotix.videoplayer.inAppBilling.ActivateActivity
import com.evnotix.videoplayer.localization.LanguagesActivity
import com.evnotix.videoplayer.privateFolder.PrivateAuthenticateActivity
import com.evnotix.videoplayer.settings.SettingsActivity
import com.evnotix.videoplayer.tabVision.VisionBaseFragment

/**
 * Serves as the click listener for the drawer buttons and as a reward listener whose only effect
 * is a toast.
 */
class MainActivity : MediaBaseActivity(), View.OnClickListener,
    OnUserEarnedRewardListener {
    lateinit var bindingWrapper: ActivityMainNavBinding
    /**
     * Not inflated separately: it is the included layout inside bindingWrapper, and both are set
     * in onCreate before anything reads them.
     */
    lateinit var binding: ActivityMainBinding
    /**
     * Zero means no recent press; otherwise it holds the time in milliseconds of the last back
     * press that showed the "press again" toast.
     */
    private var pressedBackTime: Long = 0
    private var firstCreation = true

    @SuppressLint("UnspecifiedRegisterReceiverFlag", "QueryPermissionsNeeded")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindingWrapper = ActivityMainNavBinding.inflate(layoutInflater)
        binding = bindingWrapper.includedLayout
        setContentView(bindingWrapper.root)
        setSupportActionBar(binding.toolbar)
        binding.btnToggle.setOnClickListener { v: View? -> bindingWrapper.drawerLayout.open() }
        // Registered here and removed only in onDestroy, so this action finishes the activity even
        // while it is not in front. The signature permission keeps other apps' broadcasts out.
        registerReceiver(this.killReceiver, IntentFilter("17"), NixonUtils.CONTROL_PERMISSION, null)
        NixonUtils.checkUpdates(this)

        // A null tint list makes the bar draw its icons in their own colours instead of a tint.
        binding.btmNav.setItemIconTintList(null)

        this.init()

AdsUtils.loadBackPressAd(this)



        AdsUtils.loadApplovinBanner(this, "YOUR_APPLOVIN_BANNER_AD_UNIT_ID", binding.adContainer)
    }

    fun init() {

        // Returning true marks the tapped item as selected. The setSelectedItemId calls later in
        // init also fire this listener, and that is how the default tab's fragment gets shown.
        binding.btmNav.setOnNavigationItemSelectedListener { item: MenuItem ->
            this.inflate(item.getItemId())
            true
        }
        NixonUtils.log("init - > firstCreation")

        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val liveVideoTab: Boolean = pref.getBoolean(getString(R.string.key_video_tab), true)
        val liveMusicTab: Boolean = pref.getBoolean(getString(R.string.key_music_tab), true)
        // Defaults are both tabs on and video first. Any stored value other than "video", such as
        // "audio", counts as music.
        val isDefaultVideo: Boolean = pref.getString(
            getString(R.string.key_default_tab), "video"
        ) == "video"
        // With video on and music off, FragmentVideo is shown directly and the bar is hidden. With
        // both off, nothing is put into the container and the bar keeps its layout visibility.
        if (liveVideoTab && liveMusicTab) {
            binding.btmNav.visibility = View.VISIBLE
            if (isDefaultVideo) {
                NixonUtils.log("init defaultIsVideo")
                binding.btmNav.setSelectedItemId(R.id.item_video)
            } else {
                NixonUtils.log("init defaultIsMusic")
                binding.btmNav.setSelectedItemId(R.id.item_music)
            }
        } else if (liveVideoTab) {
            this.inflate(R.id.item_video)
            binding.btmNav.visibility = View.GONE
        } else if (liveMusicTab) {
            this.inflate(R.id.item_music)
            binding.btmNav.visibility = View.GONE
        }

    }

    /**
     * Each call creates a new fragment and replaces whatever the container holds. Ids with no
     * branch, such as item_status, change nothing. Only the video and music branches save the
     * default tab.
     */
    fun inflate(itemId: Int) {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        var fragment: Fragment? = null
        val tag: String?
        when (itemId) {
            R.id.item_video -> {
                // apply() saves in the background, so the next launch's init picks video.
                pref.edit().putString(
                    getString(
                        R.string.key_default_tab
                    ), "video"
                ).apply()
                fragment = FragmentVideo()
                tag = "video"
                supportFragmentManager.beginTransaction()
                    .replace(R.id.main_container, fragment, tag)
                    .commit()
            }

            R.id.item_music -> {
                pref.edit().putString(
                    getString(
                        R.string.key_default_tab
                    ), "audio"
                ).apply()
                fragment = FragmentMusic()
                tag = "audio"
                supportFragmentManager.beginTransaction()
                    .replace(R.id.main_container, fragment, tag)
                    .commit()
            }

            // Saves no preference, so the next launch still opens the last video or music tab.
            R.id.item_me -> {
                fragment = FragmentMe()
                tag = "me"
                supportFragmentManager.beginTransaction()
                    .replace(R.id.main_container, fragment, tag)
                    .commit()
            }
        }
    }

    /**
     * Registered in onResume for the phone-state action. Each broadcast shows a toast and then
     * sends three broadcasts with plain action strings.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(con: Context, intent: Intent) {
            NixonUtils.showToast(this@MainActivity, "received")
            sendBroadcast(Intent("7"))
            sendBroadcast(Intent("2"))
            sendBroadcast(Intent("51"))
        }
    }

    override fun onResume() {
        val filter = IntentFilter()
        filter.addAction("android.intent.action.PHONE_STATE")
        registerReceiver(this.receiver, filter)
        super.onResume()
        // Shows the interstitial when the flag is true, for example on returning from another
        // screen.
        if (AdsUtils.showBackPressAdOnResume == true){
            AdsUtils.adBreak(this)
        }

    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * finish() is wrapped so that any throwable it raises is swallowed inside the broadcast
     * callback.
     */
    private val killReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(con: Context, intent: Intent) {
            try {
                finish()
            } catch (ignored: Throwable) {
            }
        }
    }

    override fun onDestroy() {

        super.onDestroy()
        // Both receivers are unregistered here, after super.onDestroy(), matching their
        // registrations in onResume and onCreate.
        unregisterReceiver(this.receiver)
        unregisterReceiver(this.killReceiver)
    }


    @Suppress("DEPRECATION")
    override fun onBackPressed() {

        try {
            if (bindingWrapper.drawerLayout.isOpen) {
                bindingWrapper.drawerLayout.close()
                return
            }
            // A container fragment that is not a VisionBaseFragment makes this cast throw. The
            // catch below then runs the same double-press check.
            val curFragment =
                supportFragmentManager.findFragmentById(R.id.main_container) as VisionBaseFragment?
            if (curFragment != null && curFragment.canGoBack()) {
                curFragment.goBack()
            } else {
                // Example: a press at t=5000 shows the toast and stores 5000. A press at 5800 is
                // 800 ms later, which is under 1000, so the activity exits. A press at 6200 would
                // show the toast again and store 6200.
                if (pressedBackTime != 0L && System.currentTimeMillis() - pressedBackTime < 1000) {
                    super.onBackPressed()
                } else {
                    NixonUtils.showToast(this, getString(R.string.press_back_again))
                    pressedBackTime = System.currentTimeMillis()
                }
            }
        } catch (ex: Throwable) {
            if (pressedBackTime != 0L && System.currentTimeMillis() - pressedBackTime < 1000) {
                super.onBackPressed()
            } else {
                NixonUtils.showToast(this, getString(R.string.press_back_again))
            }
            // Unlike the normal path, this path updates the timestamp even when it exits.
            pressedBackTime = System.currentTimeMillis()
        }
    }

    override fun onClick(v: View?) {
        // A null view matches no branch, but the drawer still closes. Selecting item_status
        // reaches inflate, which has no case for it, so the container stays the same.
        when (v?.id) {
            R.id.btn_me -> binding.btmNav.setSelectedItemId(R.id.item_me)
            R.id.btn_status_saver -> binding.btmNav.setSelectedItemId(R.id.item_status)
            R.id.btn_music_player -> binding.btmNav.setSelectedItemId(R.id.item_music)
            R.id.btn_secure_folder -> startActivity(
                Intent(this, PrivateAuthenticateActivity::class.java)
            )

            R.id.btn_equalizer -> NixonUtils.openEqualizer(this, 0)
            R.id.btn_settings -> startActivity(Intent(this, SettingsActivity::class.java))
            R.id.btn_language -> startActivity(Intent(this, LanguagesActivity::class.java))
            // Privacy, follow and about each open the URL from a string resource with an
            // ACTION_VIEW intent.
            R.id.btn_privacy -> {
                val uri = Uri.parse(getString(R.string.privacy_link))
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = uri
                startActivity(intent)
            }

            R.id.btn_rate_us -> NixonUtils.rateNow(this)
            R.id.btn_follow_us -> {
                val uri = Uri.parse(getString(R.string.instafolow))
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = uri
                startActivity(intent)
            }

            R.id.btn_about -> {
                val uri = Uri.parse(getString(R.string.about_link))
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = uri
                startActivity(intent)
            }

            R.id.btn_remove_ads -> startActivity(Intent(this, ActivateActivity::class.java))
            R.id.btn_share_us -> {
                val sendIntent = Intent()
                sendIntent.setAction(Intent.ACTION_SEND)
                sendIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "Hey, Enjoy your Video and Audio files with this Player   https://play.google.com/store/apps/details?id=com.evnotix.videoplayer"
                )
                sendIntent.setType("text/plain")
                // The chooser lets the user pick the app that receives the plain-text share
                // message.
                startActivity(Intent.createChooser(sendIntent, "Share via..."))
            }
        }
        // Runs after every click, including ids that match no branch, so the drawer never stays
        // open after a button press.
        bindingWrapper.drawerLayout.closeDrawers()
    }

    /**
     * The reward only shows the item's amount in a toast. Nothing here stores it.
     */
    override fun onUserEarnedReward(@NonNull rewardItem: RewardItem) {
        NixonUtils.showToast(
            this,
            "You have been rewarded \n" + rewardItem.getAmount() + " COINS\n to use this app for free"
        )
    }
}

/*
 * Static helpers used across the app. Shared lists and fields hold a delete or rename that is
 * waiting for its request's result. Typed accessors read and write the "Files_Records"
 * preferences, the same file SettingsStore caches. The rest are launchers for screens and system
 * intents, and those that catch ActivityNotFoundException fall back to a toast or a second intent.
 * getPrefs is null only for a null context, so the !! in the accessors holds for their non-null
 * parameter.
 */
package com.evnotix.videoplayer.core

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.audiofx.AudioEffect
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.evnotix.videoplayer.R
import com.evnotix.videoplayer.models.ModelMusic
import com.evnotix.videoplayer.models.ModelVideo
import com.evnotix.videoplayer.tabVideo.VideoPlayerActivity
import com.evnotix.videoplayer.privateFolder.PrivateAuthenticateActivity
import com.evnotix.videoplayer.settings.SettingsActivity

class NixonUtils {
    companion object {
        /** Filled before a delete request (101) and emptied by MediaBaseActivity's result. */
        val videosToDelete = ArrayList<ModelVideo>()
        /**
         * The same role as videosToDelete, for music rows.
         */
        val musicsToDelete = ArrayList<ModelMusic>()

        /** The ModelVideo or ModelMusic that a rename request (102) acts on, and its new name. */
        var toBeNamed: Any? = null
        var toBeRenamedNewName: String = ""

        /**
         * The manifest's signature permission: receivers registered with it take only the app's
         * own broadcasts.
         */
        const val CONTROL_PERMISSION = "com.evnotix.videoplayer.permission.CONTROL"

        fun log(message: String) {
            // Every app message goes out at debug level under one tag, so one log filter shows
            // them all.
            Log.d("MY_DEBUG_TAG", message)
        }

        /** Posted to the main thread, so any thread can call it. */
        fun showToast(context: Context?, message: String?) {
            if (context == null || message == null) return
            // A new Handler each call; the toast shows after the main thread's current work, even
            // when called from the main thread.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }

        fun showToast(context: Context?, messageRes: Int) {
            // A null context gives a null message, so nothing is shown.
            showToast(context, context?.getString(messageRes))
        }

        /**
         * Null only for a null context.
         */
        fun getPrefs(context: Context?): SharedPreferences? =
            context?.getSharedPreferences("Files_Records", Context.MODE_PRIVATE)

        /** true shows the lists as rows, false as a grid. */
        fun getListview(context: Context): Boolean = getPrefs(context)!!.getBoolean("listview", true)

        fun storeListview(context: Context, listview: Boolean) {
            // Written in the background with apply(); getListview sees the new value at once.
            getPrefs(context)!!.edit().putBoolean("listview", listview).apply()
        }

        /** -1 means no passcode has been set. */
        fun getPasscode(context: Context): Int = getPrefs(context)!!.getInt("passcode", -1)

        fun storePasscode(context: Context, passcode: Int) {
            // Stored as an Int, so storing -1 reads back as unset.
            getPrefs(context)!!.edit().putInt("passcode", passcode).apply()
        }

        /**
         * Off until it is stored.
         */
        fun getFingerPrintLogin(context: Context): Boolean =
            getPrefs(context)!!.getBoolean("fingerprint_login", false)

        fun storeFingerPrintLogin(context: Context, enabled: Boolean) {
            getPrefs(context)!!.edit().putBoolean("fingerprint_login", enabled).apply()
        }

        @Suppress("DEPRECATION")
        fun isOnline(context: Context): Boolean {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Only a connected active network counts; with no network this is false.
            return manager.activeNetworkInfo?.isConnected == true
        }

        /**
         * True on API 30 and above.
         */
        fun android11(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

        fun launchSettings(context: Context?) {
            // A null context does nothing, as in the other launchers.
            context?.startActivity(Intent(context, SettingsActivity::class.java))
        }

        /** The private folder starts at its gate, PrivateAuthenticateActivity. */
        fun launchPrivateFolder(context: Context?) {
            context?.startActivity(Intent(context, PrivateAuthenticateActivity::class.java))
        }

        fun setNightModeAuto() {
            // Each of these applies app-wide; AppCompat recreates started activities when the mode
            // actually changes.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }

        fun setNightModeYes() {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }

        fun setNightModeNo() {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        /** Opens the system's audio effect control panel for the session, or says no app has it. */
        fun openEqualizer(activity: Activity, sessionId: Int) {
            val intent = Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL)
            // The package name and session id tell the panel which audio session its effects apply
            // to.
            intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, activity.packageName)
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId)
            try {
                activity.startActivityForResult(intent, 0)
            } catch (e: ActivityNotFoundException) {
                // With no panel app, a toast takes the place of the screen.
                showToast(activity, R.string.no_eq)
            }
        }

        /** Opens this app's page in the store app, or in the browser without one. */
        fun rateNow(context: Context) {
            try {
                // The market scheme opens the store app; the catch retries with a web address.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName)))
            } catch (e: ActivityNotFoundException) {
                context.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + context.packageName)))
            }
        }

        /** Opens the player on the queue's current video. */
        fun launchPlayerActivity(context: Context) {
            // Started with no extras.
            context.startActivity(Intent(context, VideoPlayerActivity::class.java))
        }

        /** Asks for the storage read permission when it is missing, and scans the library. */
        fun checkUpdates(activity: Activity) {
            // Request code 1. The scan starts at once and does not wait for the permission answer.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 1)
            }
            Loader.scanLibrary(activity)
        }
    }
}

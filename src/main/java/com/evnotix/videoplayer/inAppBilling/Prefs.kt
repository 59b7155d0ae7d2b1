/*
 * Static helpers that read and write app settings in the default SharedPreferences. Most writes
 * use apply, which saves in the background. The yearly activation flag uses commit, which writes
 * synchronously, so the value is stored before the purchase callback returns.
 */
package com.evnotix.videoplayer.inAppBilling

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class Prefs {
    companion object {
        private const val KEY_ACTIVATED_YEARLY = "yearly_activated"

        private const val KEY_ASPECT_RATIO = "aspect_ratio"

        /**
         * Decoder choices, compared only with each other and with DEC_NATIVE below.
         */
        const val DEC_SW = 3  // software
        const val DEC_HW = 2  // hardware

        const val STREAM_DEFAULT = 1
        const val STREAM_TS = 2
        const val STREAM_HLS = 3

        const val REF_DAYS = 1
        const val REF_WEEKS = 2
        const val REF_MONTHS = 3


        const val DEC_NATIVE = 1


        /**
         * A missing key falls back to "Default", and the Elvis operator turns a null result into
         * the same text.
         */
        fun getAspectRatio(context: Context): String {
            return getPrefs(context).getString(KEY_ASPECT_RATIO, "Default") ?: "Default"
        }

        fun putAspectRatio(context: Context, aspectRatio: String?){
            // A null ratio is ignored, so the stored value stays unchanged.
            if (aspectRatio != null) {
                getPrefs(context).edit().putString(KEY_ASPECT_RATIO, aspectRatio).apply()
            }
        }


        fun getPrefs(context: Context): SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context)

        fun put(context: Context, key: String, value: Long) {
            getPrefs(context).edit().putLong(key, value).apply()
        }


        fun put(context: Context, key: String, value: String) {
            getPrefs(context).edit().putString(key, value).apply()
        }

        fun getString(context: Context, key: String): String {
            return getPrefs(context).getString(key, "") ?: ""
        }

        /**
         * Reads the value as a Long, as written by put(Long), and truncates it to Int. For
         * example, 4294967297 (2^32 + 1) becomes 1. A missing key gives 0.
         */
        fun get(context: Context, key: String): Int {
            return getPrefs(context).getLong(key, 0).toInt()
        }



        @SuppressLint("CommitPrefEdits")
        fun putActivationYearly(context: Context, activated: Boolean) {
            // commit returns only after the write finishes, so a later getActivationYearly in
            // onResume sees the new value.
            getPrefs(context).edit().putBoolean(KEY_ACTIVATED_YEARLY, activated).commit()
        }

        /**
         * Defaults to false, so no stored flag means the account is not activated.
         */
        fun getActivationYearly(context: Context): Boolean {
            return getPrefs(context).getBoolean(KEY_ACTIVATED_YEARLY, false)
        }


    }
}

/*
 * Reads and writes the chosen language code in the default shared preferences.
 */
package com.evnotix.videoplayer.localization

import android.content.Context
import androidx.preference.PreferenceManager

/** The app's language; an empty one means the device's language. */
object Prefs {
    private const val KEY_LANGUAGE = "key_language"

    /**
     * The elvis covers a null stored value, so callers always get a non-null code, which is empty
     * when unset.
     */
    fun getLanguage(context: Context): String =
        PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_LANGUAGE, "") ?: ""

    fun setLanguage(context: Context, language: String) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_LANGUAGE, language).apply()
    }
}

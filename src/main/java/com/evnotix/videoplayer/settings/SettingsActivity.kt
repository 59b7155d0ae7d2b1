/*
 * Hosts a preference screen built from R.xml.preferences and reapplies the theme as soon as its
 * preference changes.
 */
package com.evnotix.videoplayer.settings

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.evnotix.videoplayer.R
import com.evnotix.videoplayer.core.MediaBaseActivity

/** The app's settings: tabs, default tab, theme and the player's orientation. */
class SettingsActivity : MediaBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on first creation. After a configuration change the fragment manager restores
        // the fragment itself, and a new replace would discard that restored instance.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsFragment())
                .commit()
        }
    }

    class SettingsFragment : PreferenceFragmentCompat(),
        SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
        }

        /**
         * The listener is registered only while the screen is resumed, so changes made while it is
         * paused are not seen here.
         */
        override fun onResume() {
            super.onResume()
            preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
        }

        override fun onPause() {
            super.onPause()
            preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        }

        // A new theme applies at once.
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
            if (key == getString(R.string.key_theme)) MediaBaseActivity.setTheme(requireContext())
        }
    }
}

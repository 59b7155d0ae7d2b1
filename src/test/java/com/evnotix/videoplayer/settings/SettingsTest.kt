/*
 * Opens SettingsActivity and checks, through the preference fragment it shows first, the defaults
 * under the keys the app reads: both tab switches on, "video" as the default tab, "sensor"
 * orientation and the "dark" theme.
 */
package com.evnotix.videoplayer.settings

import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.evnotix.videoplayer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun settingsHoldTheKeysTheAppReadsAndATheme() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val screen = activity.supportFragmentManager.fragments[0] as PreferenceFragmentCompat
        // Finds a preference by its string-resource key; the !! makes a missing key fail the test
        // right away.
        fun <T : androidx.preference.Preference> pref(key: Int) = screen.findPreference<T>(activity.getString(key))!!
        assertTrue(pref<SwitchPreferenceCompat>(R.string.key_video_tab).isChecked)
        assertTrue(pref<SwitchPreferenceCompat>(R.string.key_music_tab).isChecked)
        assertEquals("video", pref<ListPreference>(R.string.key_default_tab).value)
        assertEquals("sensor", pref<ListPreference>(R.string.key_orientation).value)
        assertEquals("dark", pref<ListPreference>(R.string.key_theme).value)
    }
}

package com.evnotix.videoplayer.settings

import android.os.Looper
import android.widget.ListView
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.evnotix.videoplayer.R
import com.evnotix.videoplayer.localization.LanguagesActivity
import com.evnotix.videoplayer.localization.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun settingsHoldTheKeysTheAppReadsAndATheme() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val screen = activity.supportFragmentManager.fragments[0] as PreferenceFragmentCompat
        fun <T : androidx.preference.Preference> pref(key: Int) = screen.findPreference<T>(activity.getString(key))!!
        assertTrue(pref<SwitchPreferenceCompat>(R.string.key_video_tab).isChecked)
        assertTrue(pref<SwitchPreferenceCompat>(R.string.key_music_tab).isChecked)
        assertEquals("video", pref<ListPreference>(R.string.key_default_tab).value)
        assertEquals("sensor", pref<ListPreference>(R.string.key_orientation).value)
        val theme = pref<ListPreference>(R.string.key_theme)
        assertEquals("dark", theme.value)
        theme.value = "light"
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun chosenLanguageBecomesTheLocale() {
        val controller = Robolectric.buildActivity(LanguagesActivity::class.java).setup()
        val list = controller.get().findViewById<ListView>(android.R.id.list)!!
        val french = (0 until list.count).first { list.adapter.getItem(it) == "français" }
        list.performItemClick(null, french, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("fr", Prefs.getLanguage(controller.get()))
        assertEquals("fr", controller.get().resources.configuration.locales[0].language)
    }
}

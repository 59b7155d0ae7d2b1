/*
 * Lists the supported language codes as single-choice rows, each named in its own language. On a
 * tap it stores the choice in Prefs and recreates the activity.
 */
package com.evnotix.videoplayer.localization

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.evnotix.videoplayer.core.MediaBaseActivity
import java.util.Locale

/** Picks the app's language among those whose strings the app holds. */
class LanguagesActivity : MediaBaseActivity() {
    private val languages = arrayOf("en", "es")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = ListView(this)
        list.id = android.R.id.list
        setContentView(list)
        // Each name is shown and capitalised in its own locale, so "es" appears as Español and
        // "en" as English.
        val names = languages.map { Locale(it).let { l -> l.getDisplayLanguage(l).replaceFirstChar { c -> c.titlecase(l) } } }
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, names)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        // With no stored language the code is empty, so indexOf gives -1, which matches no row.
        list.setItemChecked(languages.indexOf(Prefs.getLanguage(this)), true)
        // Recreating makes MediaBaseActivity apply the new locale.
        list.setOnItemClickListener { _, _, position, _ ->
            Prefs.setLanguage(this, languages[position])
            recreate()
        }
    }
}

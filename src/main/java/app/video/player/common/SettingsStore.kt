/*
 * Lazily opens and caches the same "Files_Records" file that NixonUtils.getPrefs reads, and keeps
 * the repeat mode in it.
 */
package app.video.player.common

import android.content.Context
import android.content.SharedPreferences

/**
 * Holds the "Files_Records" preferences. Whoever finds sharedPreferences null opens them.
 */
object SettingsStore {
    /**
     * Public and settable, so any code may replace or clear the cache; preferences reopens the
     * file whenever it is null.
     */
    var sharedPreferences: SharedPreferences? = null

    /**
     * Whichever context calls first opens the file; every later call reuses that instance.
     */
    private fun preferences(context: Context): SharedPreferences {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("Files_Records", Context.MODE_PRIVATE)
        }
        return sharedPreferences!!
    }

    /**
     * 1 plays the next video, 2 repeats the current one, 3 plays a random one, 4 stops.
     */
    fun getRepeatMode(context: Context): Int = preferences(context).getInt("repeatmode", 1)

    /**
     * apply() writes to disk in the background, but getRepeatMode sees the new value at once.
     */
    fun setRepeatMode(context: Context, repeatMode: Int) {
        preferences(context).edit().putInt("repeatmode", repeatMode).apply()
    }
}

/*
 * Base activity that applies the saved language and theme on each creation and finishes delete and
 * rename work after MediaStore grants leave. Callers first fill the shared queues (videosToDelete
 * and musicsToDelete, or toBeNamed and toBeRenamedNewName), then call askMediaStore. On Android 11
 * and up that shows the system consent dialog, whose answer reaches onActivityResult. Below
 * Android 11 it calls onActivityResult itself. The delete and rename work runs on an IO coroutine,
 * updating MediaStore first and the local database only after that.
 */
package com.evnotix.videoplayer.core

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.evnotix.videoplayer.R
import com.evnotix.videoplayer.core.database.DatabaseDAO
import com.evnotix.videoplayer.core.database.NixonDatabase
import com.evnotix.videoplayer.localization.Prefs
import com.evnotix.videoplayer.models.ModelMusic
import com.evnotix.videoplayer.models.ModelVideo
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Every subclass gets the locale and theme setup and the shared result handling below.
 */
abstract class MediaBaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The locale is applied before the theme; an empty language code keeps the current locale.
        setLocale(Prefs.getLanguage(this))
        Companion.setTheme(this)
    }

    /**
     * Changes the resources' configuration in place, so string lookups that follow use the chosen
     * language.
     */
    private fun setLocale(lang: String) {
        if (lang == "") return
        val myLocale = Locale(lang)
        val res = resources
        val dm = res.displayMetrics
        val conf = res.configuration
        conf.locale = myLocale
        res.updateConfiguration(conf, dm)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request 43 keeps the returned URI's read and write grant across device restarts; with
        // null data (the pre-Android 11 path) this branch is skipped.
        if (resultCode == RESULT_OK && requestCode == 43 && data != null && data.data != null) {
            contentResolver
                .takePersistableUriPermission(
                    data.data!!,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
        }

        //delete queued media, then rescan the library
        if (requestCode == 101 && resultCode == RESULT_OK) {
            // Content resolver and database calls block, so they run on the IO dispatcher and not
            // on the main thread.
            val coroutineScope = CoroutineScope(Dispatchers.IO)
            coroutineScope.launch {
                // A failing item is skipped and the loop goes on; its database row is removed only
                // when the MediaStore delete did not throw.
                for (video in NixonUtils.videosToDelete) {
                    try {
                        contentResolver.delete(
                            ContentUris.withAppendedId(
                                MediaStore.Video.Media.getContentUri("external"), video.id
                            )
                            , null
                        )
                        NixonDatabase.getInstance(this@MediaBaseActivity).getDAO()
                            .deleteVideo(video)
                    } catch (e: Throwable) {
                    }
                }
                for (music in NixonUtils.musicsToDelete) {
                    try {
                        contentResolver.delete(
                            ContentUris.withAppendedId(
                                MediaStore.Audio.Media.getContentUri("external"), music.id
                            )
                            , null
                        )
                        NixonDatabase.getInstance(this@MediaBaseActivity).getDAO()
                            .deleteMusic(music)
                    } catch (e: Throwable) {
                    }
                }
                // Both queues are emptied so that the next delete starts fresh; the rescan then
                // rebuilds the library without the removed items.
                NixonUtils.videosToDelete.clear()
                NixonUtils.musicsToDelete.clear()
                Loader.scanLibrary(this@MediaBaseActivity)
            }
        }

        //rename the queued media item
        if (requestCode == 102 && resultCode == RESULT_OK) {
            NixonUtils.showToast(this, "Renaming in progress")
            val coroutineScope = CoroutineScope(Dispatchers.IO)
            coroutineScope.launch {
                // With an empty new name the coroutine returns before the reset below, so
                // toBeNamed stays set.
                if (TextUtils.isEmpty(NixonUtils.toBeRenamedNewName)) return@launch
                (NixonUtils.toBeNamed as? ModelMusic)?.let {fileMusic->
                    val uri: Uri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.getContentUri("external"),
                        fileMusic.id
                    )
                    val values = ContentValues()
                    values.put(MediaStore.Video.Media.DISPLAY_NAME, NixonUtils.toBeRenamedNewName)
                    // update returns the number of changed rows; only when it is above zero are
                    // the model and the database changed, e.g. folderPath "/sdcard/Music" and name
                    // "a.mp3" give path "/sdcard/Music/a.mp3".
                    if (contentResolver.update(uri, values, null) > 0) {
                        fileMusic.name = NixonUtils.toBeRenamedNewName
                        fileMusic.path = fileMusic.folderPath + File.separator +
                                NixonUtils.toBeRenamedNewName
                        val dao: DatabaseDAO = NixonDatabase.getInstance(this@MediaBaseActivity).getDAO()
                        dao.update(fileMusic)
                        NixonUtils.showToast(this@MediaBaseActivity, "Successfully renamed")
                    }
                }

                (NixonUtils.toBeNamed as? ModelVideo)?.let {fileModelVideo ->
                    val uri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.getContentUri("external"),
                        fileModelVideo.id
                    )
                    val values = ContentValues()
                    values.put(MediaStore.Video.Media.DISPLAY_NAME, NixonUtils.toBeRenamedNewName)
                    if (contentResolver.update(uri, values, null) > 0) {
                        fileModelVideo.name = NixonUtils.toBeRenamedNewName
                        fileModelVideo.path = fileModelVideo.folderPath + File.separator +
                                NixonUtils.toBeRenamedNewName
                        val dao: DatabaseDAO = NixonDatabase.getInstance(this@MediaBaseActivity).getDAO()
                        dao.update(fileModelVideo)
                        NixonUtils.showToast(this@MediaBaseActivity, "Successfully renamed")
                    }
                }
                // Cleared after either branch, so a later rename request must set both fields
                // again.
                NixonUtils.toBeNamed = null
                NixonUtils.toBeRenamedNewName = ""
            }
            // Sent right after launch, so it can arrive before the coroutine's rename has
            // finished.
            sendBroadcast(Intent("19"))
        }
    }

    /**
     * Asks MediaStore for leave to delete (101) or rename (102) the video or song; its answer comes
     * to onActivityResult. Below Android 11 there is no such request, and the handling runs at once.
     */
    fun askMediaStore(requestCode: Int, item: Any) {
        // Below Android 11 the result handler runs at once with RESULT_OK and null data, so only
        // the 101 and 102 branches act.
        if (!NixonUtils.android11()) return onActivityResult(requestCode, RESULT_OK, null)
        // item must be a ModelMusic or a ModelVideo; any other type fails the cast.
        val uri = if (item is ModelMusic)
            ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri("external"), item.id)
        else ContentUris.withAppendedId(MediaStore.Video.Media.getContentUri("external"), (item as ModelVideo).id)
        // Any code other than 101 builds a write request.
        val request = if (requestCode == 101) MediaStore.createDeleteRequest(contentResolver, listOf(uri))
        else MediaStore.createWriteRequest(contentResolver, listOf(uri))
        // The dialog's answer returns to onActivityResult under the same requestCode.
        startIntentSenderForResult(request.intentSender, requestCode, null, 0, 0, 0)
    }

    companion object {
        /** Sets dark, light or system theme depending on the theme preference  */
        fun setTheme(context: Context) {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            // An unset preference counts as "dark"; a value matching no branch leaves night mode
            // as it is.
            val themePref = sharedPreferences.getString(context.getString(R.string.key_theme), "dark")
            when(themePref){
                "system" ->{
                    NixonUtils.setNightModeAuto()
                }
                "dark" ->{
                    NixonUtils.setNightModeYes()
                }
                "light" ->{
                    NixonUtils.setNightModeNo()
                }
            }

        }
    }
}

/*
 * Rebuilds the database's video and music tables from MediaStore. Each scan reads every row,
 * inserts all of them, then deletes the stored rows whose ids were not seen. Videos carry their
 * favourite, queue and current flags over by id; music rows carry nothing over. The private query
 * helper turns each cursor row into a callback.
 */
package com.evnotix.videoplayer.core

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.evnotix.videoplayer.core.database.NixonDatabase
import com.evnotix.videoplayer.models.ModelMusic
import com.evnotix.videoplayer.models.ModelVideo
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object Loader {

    /**
     * Reads MediaStore's videos and audio into the database, off the main thread. A row that is
     * found again keeps its favourite and queue state; rows whose media is gone are dropped.
     */
    fun scanLibrary(context: Context?): Job? {
        // A null context returns null instead of a job. The application context is kept instead of
        // the caller's context.
        val appContext = context?.applicationContext ?: return null
        // Each call makes a new scope, so overlapping calls scan side by side. The returned job
        // lets the caller wait for the scan or cancel it.
        return CoroutineScope(Dispatchers.IO).launch {
            try {
                val dao = NixonDatabase.getInstance(appContext).getDAO()
                // Keyed by id, so each found video can look up its old flags.
                val oldVideos = dao.getVideosList().associateBy { it.id }
                val videos = ArrayList<ModelVideo>()
                query(appContext, MediaStore.Video.Media.EXTERNAL_CONTENT_URI) { id, name, path, size, date ->
                    val folder = File(path).parentFile
                    // /storage/x/Movies/a.mp4 gives the folder path /storage/x/Movies and the
                    // folder name Movies; a path with no parent gives empty strings for both.
                    val video = ModelVideo(id, name, path, folder?.path ?: "", folder?.name ?: "", size, date)
                    oldVideos[id]?.let {
                        video.isFavourite = it.isFavourite
                        video.queuePosition = it.queuePosition
                        video.isCurrent = it.isCurrent
                    }
                    videos.add(video)
                }
                dao.insertVideos(videos)
                val videoIds = videos.map { it.id }.toSet()
                // Stale rows are the stored ids missing from this scan: stored ids 1, 2 and 3 with
                // found ids 2, 3 and 4 delete only 1.
                dao.deleteVideos(oldVideos.values.filter { it.id !in videoIds })

                val oldMusic = dao.getMusicList()
                val music = ArrayList<ModelMusic>()
                // Size and date are unused for music.
                query(appContext, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) { id, name, path, _, _ ->
                    music.add(ModelMusic(id, name, path, File(path).parent ?: ""))
                }
                dao.insertMusic(music)
                val musicIds = music.map { it.id }.toSet()
                dao.deleteMusics(oldMusic.filter { it.id !in musicIds })
            } catch (e: Exception) {
                // Any failure is logged and ends the scan; tables already written stay as they
                // are.
                NixonUtils.log("scanLibrary failed: $e")
            }
        }
    }

    private fun query(
        context: Context,
        uri: Uri,
        row: (id: Long, name: String, path: String, size: Long, date: Long) -> Unit
    ) {
        @Suppress("DEPRECATION")
        val projection = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED
        )
        // A null cursor counts as no rows, and use closes the cursor even on failure.
        context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                // Rows without a file path are skipped.
                val path = cursor.getString(2) ?: continue
                // The column indexes follow the projection's order. A missing display name falls
                // back to the path's last segment.
                row(cursor.getLong(0), cursor.getString(1) ?: File(path).name, path, cursor.getLong(3), cursor.getLong(4))
            }
        }
    }
}

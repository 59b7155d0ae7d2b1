package com.evnotix.videoplayer

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.os.Looper
import androidx.room.Room
import com.evnotix.videoplayer.core.database.NixonDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Test stand-in for the phone's MediaStore ("media" authority): serves the files it is given as
 * video and audio rows (ids unique across both, names, paths, sizes, dates), and deletes and
 * renames them as the real provider does.
 */
class FakeMediaStore : ContentProvider() {

    class Row(val id: Long, val video: Boolean, var file: File, var name: String = file.name)

    companion object {
        val rows = ArrayList<Row>()
        private var nextId = 1L

        /** Registers the provider and empties it, and gives the app a fresh database. */
        fun install() {
            rows.clear()
            Robolectric.buildContentProvider(FakeMediaStore::class.java).create("media")
            NixonDatabase.instance =
                Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), NixonDatabase::class.java).build()
        }

        /** Runs database work off the main thread, as Room requires. */
        fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

        fun add(file: File, video: Boolean = true): Long {
            rows.add(Row(nextId, video, file))
            return nextId++
        }

        /** Adds each video and audio file of the folder and its subfolders. */
        fun addFolder(folder: File) {
            folder.walk().filter { it.isFile }.sortedBy { it.path }.forEach {
                when (it.extension.lowercase()) {
                    "mp4", "mkv", "webm", "3gp", "avi", "mov" -> add(it, true)
                    "mp3", "m4a", "ogg", "wav", "flac", "aac" -> add(it, false)
                }
            }
        }

        /** Lets the main looper and the background scan run until cond holds (at most 5 s). */
        fun waitFor(cond: () -> Boolean) {
            val end = System.currentTimeMillis() + 5000
            while (!cond() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun find(uri: Uri): Row? {
        val id = ContentUris.parseId(uri)
        return rows.firstOrNull { it.id == id && it.video == isVideo(uri) }
    }

    private fun isVideo(uri: Uri) = uri.pathSegments.contains("video")

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID)
        val cursor = MatrixCursor(columns)
        for (row in rows.filter { it.video == isVideo(uri) }) {
            cursor.addRow(columns.map {
                when (it) {
                    MediaStore.MediaColumns._ID -> row.id
                    MediaStore.MediaColumns.DISPLAY_NAME -> row.name
                    MediaStore.MediaColumns.DATA -> row.file.path
                    MediaStore.MediaColumns.SIZE -> row.file.length()
                    MediaStore.MediaColumns.DATE_ADDED -> row.file.lastModified() / 1000
                    else -> null
                }
            })
        }
        return cursor
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val row = find(uri) ?: return 0
        rows.remove(row)
        return 1
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val row = find(uri) ?: return 0
        values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)?.let {
            row.name = it
            val renamed = File(row.file.parentFile, it)
            row.file.renameTo(renamed)
            row.file = renamed
        }
        return 1
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun getType(uri: Uri): String? = null
}

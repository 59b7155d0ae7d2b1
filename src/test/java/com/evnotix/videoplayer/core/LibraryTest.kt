/*
 * Tests the library scan against the MediaStore provider, and the DAO's queue, current and
 * favourite fields. Each test starts from install, writes files into a temporary folder, runs
 * Loader.scanLibrary to completion, and reads the database on the IO dispatcher through io.
 * LiveData results are read by observing them and driving the main looper until a value arrives.
 */
package com.evnotix.videoplayer.core

import android.content.Context
import androidx.lifecycle.LiveData
import org.robolectric.RuntimeEnvironment
import com.evnotix.videoplayer.FakeMediaStore
import com.evnotix.videoplayer.FakeMediaStore.Companion.io
import com.evnotix.videoplayer.core.database.NixonDatabase
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use picks up the database that install has just replaced.
     */
    private val dao get() = NixonDatabase.instance.getDAO()

    @Before
    fun setUp() {
        FakeMediaStore.install()
    }

    /**
     * Each file gets one byte of content, with its parent folders created first.
     */
    private fun file(path: String) = File(tmp.root, path).apply { parentFile!!.mkdirs(); writeText("x") }

    /**
     * The scan job is joined so assertions see its results; the !! fails the test if no job is
     * returned.
     */
    private fun scan() = runBlocking { Loader.scanLibrary(context)!!.join() }

    private fun <T> valueOf(data: LiveData<T>): T? {
        // An observer keeps the LiveData active; without one, Room's LiveData never loads a value.
        data.observeForever { }
        FakeMediaStore.waitFor { data.value != null }
        return data.value
    }

    @Test
    fun scanFillsUpdatesAndPrunesKeepingFavourites() {
        val a = FakeMediaStore.add(file("Movies/a.mp4"))
        val b = FakeMediaStore.add(file("Camera/b.mp4"))
        FakeMediaStore.add(file("Music/song.mp3"), false)
        scan()
        // Sorted by id, so a.mp4, added first, comes first.
        val videos = io { dao.getVideosList() }.sortedBy { it.id }
        assertEquals(listOf("a.mp4", "b.mp4"), videos.map { it.name })
        assertEquals("Movies", videos[0].folderName)
        assertEquals(File(tmp.root, "Movies").path, videos[0].folderPath)
        assertEquals(listOf("song.mp3"), io { dao.getMusicList() }.map { it.name })

        io { dao.addFavourite(a) }
        io { dao.setQueue(videos, videos[0]) }
        // Only the row's name changes, not the file, so the rescan must take the name from
        // MediaStore.
        FakeMediaStore.rows.first { it.id == a }.name = "renamed.mp4"
        // Removes b.mp4 and the song, so the second scan has to prune both from the database.
        FakeMediaStore.rows.removeAll { it.id == b || !it.video }
        scan()
        val kept = io { dao.getVideosList() }.single()
        assertEquals("renamed.mp4", kept.name)
        // The kept video survives the rescan with its favourite flag, current flag and queue
        // position 0, although b.mp4, second in the queue, is gone.
        assertTrue(kept.isFavourite && kept.isCurrent)
        assertEquals(0, kept.queuePosition)
        assertTrue(io { dao.getMusicList() }.isEmpty())
    }

    @Test
    fun queueCurrentAndFavourites() {
        // Ids are handed out in list order, so ids[0] is c.mp4, ids[1] is a.mp4 and ids[2] is
        // b.mp4.
        val ids = listOf("c.mp4", "a.mp4", "b.mp4").map { FakeMediaStore.add(file("V/$it")) }
        scan()
        val byId = io { dao.getVideosList() }.associateBy { it.id }
        val queue = listOf(byId[ids[2]]!!, byId[ids[0]]!!)
        io { dao.setQueue(queue, queue[1]) }
        // The queue [b, c] comes back in queue order, not by name or id.
        assertEquals(listOf("b.mp4", "c.mp4"), valueOf(dao.getQueue())!!.map { it.name })
        assertEquals(ids[0], valueOf(dao.getCurrentVideo())!!.id)

        // A second setQueue replaces the first, so only a.mp4 keeps a queue position and the
        // current flag.
        io { dao.setQueue(listOf(byId[ids[1]]!!), byId[ids[1]]!!) }
        assertEquals(listOf(ids[1]), io { dao.getVideosList() }.filter { it.queuePosition >= 0 }.map { it.id })
        assertEquals(listOf(ids[1]), io { dao.getVideosList() }.filter { it.isCurrent }.map { it.id })

        io { dao.addFavourite(ids[2]) }
        assertEquals(listOf(ids[2]), valueOf(dao.getFavourites())!!.map { it.id })
        io { dao.removeFavourite(ids[2]) }
        assertFalse(io { dao.getVideosList() }.any { it.isFavourite })
    }
}

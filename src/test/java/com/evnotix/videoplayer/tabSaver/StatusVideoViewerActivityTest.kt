/*
 * Robolectric tests of the status video viewer. Each test launches StatusVideoViewerActivity with
 * a VIEW intent for a small cache file, plus the tag_key, name and path extras, and then drives
 * its buttons. The player plays the intent's uri. Save copies the file into the tag's folder under
 * Movies and asks the media scanner to index the copy. Repost and share wrap a video share intent
 * in a chooser. Results are read from snackbar text, files on disk, sent broadcasts and started
 * intents.
 */
package com.evnotix.videoplayer.tabSaver

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.evnotix.videoplayer.R
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StatusVideoViewerActivityTest {
    /**
     * The file holds the text "video", so a copy can be recognised by its contents.
     */
    private val src = File(RuntimeEnvironment.getApplication().cacheDir, "s.mp4")
        .apply { writeText("video") }

    private fun launch(tag: String, name: String) = Robolectric.buildActivity(
        StatusVideoViewerActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.fromFile(src)).putExtra("tag_key", tag)
            .putExtra("name", name).putExtra("path", src.path)
    ).setup()

    /**
     * Clicks the button, lets posted work run, and returns the text of the snackbar it showed; the
     * !! fails the test if no snackbar appeared.
     */
    private fun StatusVideoViewerActivity.click(id: Int): String {
        findViewById<ImageView>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)!!.text.toString()
    }

    @Test
    fun playsTheIntentsVideoAndPausesOnPause() {
        val controller = launch("wa", "a.mp4")
        val player = controller.get().findViewById<PlayerView>(R.id.player_view)!!.player!!
        // The media item is the intent's uri, and playback starts without any click; pausing the
        // activity turns playWhenReady off.
        assertEquals(Uri.fromFile(src), player.currentMediaItem!!.playbackProperties!!.uri)
        assertTrue(player.playWhenReady)
        controller.pause()
        assertFalse(player.playWhenReady)
    }

    @Test
    fun saveCopiesToTheTagsFolderAndScansIt() {
        val movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        // Each tag maps to its own folder, so "wa" and "wb" land in different places; the last
        // broadcast must be a scan of exactly the saved file.
        for ((tag, folder) in listOf("wa" to "Zea Status Saver", "wb" to "Zea Status Saver B")) {
            val activity = launch(tag, "$tag.mp4").get()
            assertEquals("File sent to gallery", activity.click(R.id.btn_save))
            val saved = File(movies, "$folder/$tag.mp4")
            assertEquals("video", saved.readText())
            val scan = shadowOf(activity.application).broadcastIntents.last()
            assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.action)
            assertEquals(Uri.fromFile(saved), scan.data)
        }
    }

    @Test
    fun nameLeadingOutsideTheFolderIsRefused() {
        // A name that climbs out of the tag folder gets the error snackbar, and no file appears
        // beside the folder in Movies.
        val activity = launch("wa", "../x.mp4").get()
        assertEquals("error saving the status/ already saved", activity.click(R.id.btn_save))
        assertFalse(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "x.mp4").exists())
    }

    @Test
    fun repostAndShareOpenAChooserWithTheVideo() {
        val activity = launch("wa", "a.mp4").get()
        for (id in listOf(R.id.btn_repost, R.id.btn_share)) {
            activity.findViewById<ImageView>(id)!!.performClick()
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals("Share via...", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
            val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("video/*", share.type)
            assertEquals(Uri.fromFile(src), share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        }
    }
}

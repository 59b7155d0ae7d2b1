/*
 * Plays the video given as the launching intent's data Uri with ExoPlayer and offers save, repost
 * and share buttons. onCreate builds the player, binds it to the PlayerView, pads the custom
 * controller by the window insets, and wires the click handlers. Save copies the file named by the
 * "path" extra into a folder under the public Movies directory, picked by the "tag_key" extra,
 * then asks the media scanner to index it. Lifecycle callbacks stop playback, and only onDestroy
 * releases the player.
 */
package com.evnotix.videoplayer.tabSaver

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.snackbar.Snackbar
import com.evnotix.videoplayer.R
import java.io.File
import java.io.IOException

@Suppress("NAME_SHADOWING")
class StatusVideoViewerActivity : AppCompatActivity() {
    /**
     * Mode value handed to the repost button's ActionClickListener; the share button passes 1.
     */
    companion object { const val DEFAULT_INDEX = 0 }
    /**
     * Assigned once in onCreate and read by the lifecycle callbacks below, each of which wraps its
     * access in a try that swallows any exception.
     */
    private var player: SimpleExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_viewer_status)

        val data = intent.data
        val tag = intent.getStringExtra("tag_key")
        val name = intent.getStringExtra("name")
        val path = intent.getStringExtra("path")

        Log.d("MY_DEBUG_TAG", "Type $tag path $path")


        val exoPlayer = SimpleExoPlayer.Builder(this).build()
        player = exoPlayer
        val dataSourceFactory = DefaultDataSourceFactory(this, "exoplayer")
        // The intent must carry a data Uri; if it is null, the !! throws here, before any view or
        // button is set up.
        val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(data!!)
        // Preparing the source and then setting playWhenReady starts playback as soon as enough
        // has buffered.
        exoPlayer.prepare(videoSource)
        exoPlayer.playWhenReady = true

        val playerView = findViewById<PlayerView>(R.id.player_view)
        playerView.player = player

        val customController = findViewById<RelativeLayout>(R.id.custom_controller)
        // The insets listener is installed only once the controller is attached to a window, and
        // any exception while doing so is ignored.
        customController.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                try {
                    val layout = findViewById<RelativeLayout>(R.id.custom_controller)
                    layout?.setOnApplyWindowInsetsListener { view, insets ->
                        // Keep the controls clear of the system bars
                        view.setPadding(
                            insets.systemWindowInsetLeft,
                            insets.systemWindowInsetTop,
                            insets.systemWindowInsetRight,
                            insets.systemWindowInsetBottom
                        )
                        // Returning the insets unconsumed lets other views still receive them.
                        insets
                    }
                } catch (e: Exception) {
                    // Ignore safely
                }
            }
            override fun onViewDetachedFromWindow(v: View) {}
        })

        findViewById<ImageView>(R.id.btn_save).setOnClickListener {
            val storage = getExternalFilesDir(null)!!

            try {
                val storagePath = storage.absolutePath
                val androidIndex = storagePath.indexOf("/Android")
                val basePath = storagePath.substring(0, androidIndex)

                // A tag of exactly "wa" picks the first Movies subfolder; any other value,
                // including a missing extra, picks the one ending in " B".
                val dest: File = if (tag == "wa") {
                    File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Zea Status Saver")
                } else {
                    File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Zea Status Saver B")
                }
                if (!dest.exists()) {
                    // If the folder cannot be created, the copy below fails with an IOException
                    // and the catch reports it.
                    dest.mkdirs()
                }
                val source = File(path)
                val destination = File(dest, name!!)
                // Rejects names that resolve outside dest: with dest ".../Movies/X" and name
                // "../a.mp4", the canonical path ".../Movies/a.mp4" lacks the ".../Movies/X/"
                // prefix.
                if (!destination.canonicalPath.startsWith(dest.canonicalPath + File.separator)) {
                    throw IOException("Invalid file name: $name")
                }
                // copyTo does not overwrite, so a second save of the same name throws
                // FileAlreadyExistsException, an IOException, which gives the "already saved"
                // message.
                source.copyTo(destination)

                // The scan broadcast makes gallery apps pick up the copied file.
                val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                intent.data = Uri.fromFile(destination)
                sendBroadcast(intent)

                Snackbar.make(it,"File sent to gallery",Snackbar.LENGTH_LONG).show()

            } catch (e: IOException) {
                e.printStackTrace()
                Snackbar.make(it, "error saving the status/ already saved", Snackbar.LENGTH_LONG).show()
            }
        }

        // Repost and share both pass the same intent Uri; only the mode differs.
        findViewById<ImageView>(R.id.btn_repost).setOnClickListener(ActionClickListener(DEFAULT_INDEX, this, data))
        findViewById<ImageView>(R.id.btn_share).setOnClickListener(ActionClickListener(1, this, data))
    }

    private class ActionClickListener(
        private val mode: Int,
        private val activity: StatusVideoViewerActivity,
        private val uri: Uri?
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            when (mode) {
                0 -> {
                    val intent = ShareCompat.IntentBuilder(activity)
                    intent.setStream(uri)
                    intent.setType("video/*")
                    intent.setChooserTitle("Share via...")
                    intent.startChooser()
                }
                1 -> {
                    val intent = ShareCompat.IntentBuilder(activity)
                    intent.setStream(uri)
                    intent.setType("video/*")
                    intent.setChooserTitle("Share via...")
                    intent.startChooser()
                }
                else -> throw NullPointerException()
            }
        }

    }

    override fun onDestroy() {
        try {
            // If player is null, the !! throws and the catch skips the release.
            player!!.playWhenReady = false
            player!!.release()
        } catch (_: Exception) {
        }
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        try {
            // Playback pauses without releasing the player, so it stays attached to the view.
            player!!.playWhenReady = false
        } catch (_: Exception) {
        }
    }

    override fun onStop() {
        super.onStop()
        try {
            // Same pause as onPause, repeated for when the activity stops.
            player!!.playWhenReady = false
        } catch (_: Exception) {
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        try {
            // Pauses as soon as the user navigates away, for example with the Home button.
            player!!.playWhenReady = false
        } catch (_: Exception) {
        }
    }
}

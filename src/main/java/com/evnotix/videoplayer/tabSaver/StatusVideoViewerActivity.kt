package com.evnotix.videoplayer.tabSaver

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import b.f.b.b.i2.h0
import b.f.b.b.m2.r
import b.f.b.b.p0
import b.f.b.b.u1
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.snackbar.Snackbar
import com.evnotix.videoplayer.R
import java.io.File
import java.io.IOException
import k.b.c.j_2
import k.w.m_2

@Suppress("NAME_SHADOWING")
class StatusVideoViewerActivity : j_2() {
    companion object { const val DEFAULT_INDEX = 0 }
    private var player: p0? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_viewer_status)

        val data = intent.data
        val tag = intent.getStringExtra("tag_key")
        val name = intent.getStringExtra("name")
        val path = intent.getStringExtra("path")

        Log.d("MY_DEBUG_TAG", "Type $tag path $path")


        val exoPlayer = m_2.G(this)
        player = exoPlayer
        val dataSourceFactory = r(this, "exoplayer")
        // A launch intent without data throws here, before any view is wired.
        val videoSource = h0.b_2(dataSourceFactory).a(data!!)
        exoPlayer.c(videoSource)
        (player as u1).g(true)

        val playerView = findViewById<PlayerView>(R.id.player_view)
        playerView.player = player

        val customController = findViewById<RelativeLayout>(R.id.custom_controller)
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
                        // The insets are returned unconsumed, so child views still receive them.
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
                val abapa = storage.absolutePath
                val abap = abapa.indexOf("/Android")
                val bspath = abapa.substring(0, abap)

                // Only the tag "wa" selects the first folder. Every other tag, including a missing
                // one, goes to the "B" folder.
                val dest: File = if (tag == "wa") {
                    File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Zea Status Saver")
                } else {
                    File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Zea Status Saver B")
                }
                // The mkdirs result is not checked; a failed create surfaces as an IOException
                // from the copy.
                if (!dest.exists()) {
                    dest.mkdirs()
                }
                val source = File(path)
                // A missing "name" extra throws NullPointerException, which the IOException
                // handler below does not catch.
                val destination = File(dest, name!!)
                // The separator is appended so a sibling folder sharing the prefix cannot pass.
                // For example, "Zea Status Saver B/x" does not start with "Zea Status Saver/".
                // Names containing ".." or a separator that lead outside dest are rejected as an
                // IOException.
                if (!destination.canonicalPath.startsWith(dest.canonicalPath + File.separator)) {
                    throw IOException("Invalid file name: $name")
                }
                p.a.a.a.a.a(source, destination)

                // The scan broadcast makes the copied file appear in gallery apps.
                val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                intent.data = Uri.fromFile(destination)
                sendBroadcast(intent)

                Snackbar.make(it,"File sent to gallery",Snackbar.LENGTH_LONG).show()

            } catch (e: IOException) {
                e.printStackTrace()
                // The same message covers every IOException, including a rejected file name.
                Snackbar.make(it, "error saving the status/ already saved", Snackbar.LENGTH_LONG).show()
            }
        }

        // Modes 0 and 1 build the same chooser. Any other mode throws when clicked.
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
                    val intent = k.j.c.r.a(activity)
                    intent.c(uri)
                    intent.b.setType("video/image/*")
                    intent.c = "Share via..."
                    intent.d()
                }
                1 -> {
                    val re = k.j.c.r.a(activity)
                    re.c(uri)
                    re.b.setType("video/image/*")
                    re.c = "Share via..."
                    re.d()
                }
                else -> throw NullPointerException()
            }
        }

    }

    /**
     * Each lifecycle call is wrapped so that a player that was never created, or a failing call,
     * is ignored rather than crashing teardown.
     */
    override fun onDestroy() {
        try {
            player!!.g(false)
            player!!.a()
        } catch (_: Exception) {
        }
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        try {
            player!!.g(false)
        } catch (_: Exception) {
        }
    }

    override fun onStop() {
        super.onStop()
        try {
            player!!.g(false)
        } catch (_: Exception) {
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        try {
            player!!.g(false)
        } catch (_: Exception) {
        }
    }
}

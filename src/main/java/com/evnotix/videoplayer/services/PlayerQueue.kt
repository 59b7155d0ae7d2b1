/*
 * Queue helpers for VideoService that act through the database rather than the player: choosing an
 * item only marks it current, and the service's current-video observer does the loading.
 * startTrackingProgress runs once per loaded video, restoring and saving its position under a
 * preference key built from the video id.
 */
package com.evnotix.videoplayer.services

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import com.evnotix.videoplayer.core.NixonUtils
import com.evnotix.videoplayer.core.database.NixonDatabase
import com.evnotix.videoplayer.models.ModelVideo
import com.google.android.exoplayer2.Player
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Makes the item the current video; VideoService's observer then loads it. The service's own
 * video, which the observer would not reload, plays again from the start.
 */
fun playQueueItem(context: Context, item: ModelVideo) {
    // Room runs this write synchronously, and NixonDatabase's builder does not allow main-thread
    // queries. The player calls below therefore go through the service's handler.
    NixonDatabase.getInstance(context).getDAO().setCurrent(item.id)
    val service = context as? VideoService ?: return
    // The comparison is by path, so a different id with the same file also restarts.
    if (item.path == service.currentPath) service.handler?.post {
        service.player?.seekTo(0L)
        service.player?.playWhenReady = true
    }
}

/**
 * Plays the item before the current one. At the first item, or with no current video, nothing
 * happens.
 */
fun playPrevious(service: VideoService) {
    val queue = service.queue?.value ?: return
    // A current video outside the queue also gives -1, which the guard skips. With the current
    // video at index 2, index 1 plays.
    val index = queue.indexOfFirst { it.id == service.currentVideo?.value?.id }
    if (index > 0) playQueueItem(service, queue[index - 1])
}

/**
 * Plays a random item of the queue, which may be the current one.
 */
fun playFileRandomly(service: VideoService) {
    val queue = service.queue?.value ?: return
    if (queue.isNotEmpty()) playQueueItem(service, queue.random())
}

/**
 * Restores the video's saved position as soon as it is ready, unless that leaves 8 s or less to
 * the end (95000 saved of 100000 starts from 0). Then saves the position every second while it
 * plays, until another video loads or the service ends.
 */
suspend fun startTrackingProgress(service: VideoService, video: ModelVideo) = withContext(Dispatchers.Main) {
    val preferences = NixonUtils.getPrefs(service) ?: return@withContext
    val player = service.player ?: return@withContext
    // For example, id 42 gives the key "42_time".
    val key = "${video.id}_time"
    var resumed = false
    val restore = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            // Acts once, and only when this same video becomes ready, so a later video's ready
            // state does not seek.
            if (state != Player.STATE_READY || resumed || service.currentPath != video.path) return
            resumed = true
            val lastPosition = preferences.getLong(key, 0L)
            if (lastPosition + 8000 < player.duration) player.seekTo(lastPosition)
        }
    }
    player.addListener(restore)
    // The player may already be ready before the listener is added, so the present state is
    // checked directly too.
    restore.onPlaybackStateChanged(player.playbackState)
    // The loop ends when the service's path changes or the service is destroyed. Saving waits for
    // the restore, so the playback start at 0 cannot overwrite the stored position.
    while (service.currentPath == video.path && service.lifecycle.currentState != Lifecycle.State.DESTROYED) {
        if (resumed && player.isPlaying) preferences.edit().putLong(key, player.currentPosition).apply()
        delay(1000)
    }
    player.removeListener(restore)
}

/**
 * Logs the message and shows it as a toast; callers are on the main thread.
 */
fun logEvent(context: Context, message: String) {
    Log.d("MY_DEBUG_TAG", message)
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

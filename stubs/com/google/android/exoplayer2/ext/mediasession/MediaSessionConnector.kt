// Stand-in for ExoPlayer's mediasession extension (MediaSessionConnector), which is not served
// for ExoPlayer 2.14.2: only the constructor and setPlayer that the app calls. The session's
// play, pause and play/pause reach the player, and the session shows whether it plays. Like the
// extension's connector without a queue navigator, it offers no skip to next or previous.
package com.google.android.exoplayer2.ext.mediasession

import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.Player

class MediaSessionConnector(val mediaSession: MediaSessionCompat) {

    private var player: Player? = null

    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            updateState()
        }
    }

    fun setPlayer(player: Player?) {
        this.player?.removeListener(listener)
        this.player = player
        player?.addListener(listener)
        mediaSession.setCallback(if (player == null) null else object : MediaSessionCompat.Callback() {
            // Only calls play; the extension's connector first prepares an idle player.
            override fun onPlay() = player.play()
            override fun onPause() = player.pause()
        })
        updateState()
    }

    private fun updateState() {
        val player = player ?: return
        // Only playing or paused; the extension's connector also reports buffering, stopped once
        // ended and none while idle.
        val state = if (player.playWhenReady) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE
                )
                .setState(state, player.currentPosition, player.playbackParameters.speed)
                .build()
        )
    }
}

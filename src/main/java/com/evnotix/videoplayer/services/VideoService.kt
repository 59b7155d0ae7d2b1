/*
 * Plays the current video from the database in one ExoPlayer inside a bound, foreground-capable
 * service, with subtitle merging, A-B looping, queue advance and audio-focus handling. onCreate
 * builds the player and observes the queue and current-video LiveData, and it reloads the source
 * when the path changes. A player listener then drives the media notification, the foreground
 * state, the audio-track list and the end-of-media repeat mode. Commands from notification
 * buttons, onAudioFocusChange and the receiver itself arrive as broadcasts with short string
 * actions at ControlReceiver, so every play or pause goes through one place where audio focus is
 * requested or abandoned. onDestroy tears down the handler, media session, receiver and player.
 */
package com.evnotix.videoplayer.services

import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import androidx.media.app.NotificationCompat.MediaStyle

import app.video.player.common.SettingsStore
import app.video.player.listeners.LoopRangeListener
import app.video.player.tracks.AudioTrackItem

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.video.VideoListener

import com.evnotix.videoplayer.R
import com.evnotix.videoplayer.core.NixonUtils
import com.evnotix.videoplayer.core.database.NixonDatabase
import com.evnotix.videoplayer.models.ModelVideo
import com.evnotix.videoplayer.tabVideo.VideoPlayerActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Implements OnAudioFocusChangeListener so the focus request built for action "1" can call
 * onAudioFocusChange back on the main looper.
 */
class VideoService : LifecycleService(), AudioManager.OnAudioFocusChangeListener {

    /**
     * The DAO supplies these in onCreate, and playNext reads their current values. LiveData only
     * keeps value up to date while it has an active observer.
     */
    var currentVideo: LiveData<ModelVideo>? = null
    var queue: LiveData<List<ModelVideo>>? = null
    /**
     * This handler runs on the main looper, so loopRunnable and its player calls stay on the
     * thread the player was built on.
     */
    var handler: Handler? = null
    var notificationManager: NotificationManagerCompat? = null
    var mediaSession: MediaSessionCompat? = null
    var player: ExoPlayer? = null
    /**
     * This is the last path loaded into the player. The current-video observer compares against it
     * so that a re-emitted row for the same file does not reload and restart playback.
     */
    var currentPath: String? = null
    /**
     * Both width and height stay -1 until onVideoSizeChanged reports the first decoded size.
     */
    var videoWidth = -1
    var videoHeight = -1
    /**
     * These are loop bounds in milliseconds, where -1 means unset. loopRunnable only seeks when
     * both bounds are set.
     */
    var loopStart = -1L
    var loopEnd = -1L

    /**
     * This is true after a transient focus loss. Action "2" then keeps the focus request, and
     * AUDIOFOCUS_GAIN resumes playback. A permanent loss clears it.
     */
    var resumeOnFocus = false

    var audioManager: AudioManager? = null
    var audioAttributes: AudioAttributesCompat? = null
    var audioFocusRequest: AudioFocusRequestCompat? = null

    var progressListener: LoopRangeListener? = null

    /**
     * Only the seek actions in ControlReceiver update this value. It is not a continuous position
     * feed.
     */
    val positionLiveData = MutableLiveData<Long>(0L)
    val loopEnabled = MutableLiveData<Boolean>(false)
    var videoWidthLiveData = MutableLiveData<Int>(0)

    /**
     * The list is cleared and refilled each time the player reaches STATE_READY.
     */
    var audioTracks: ArrayList<AudioTrackItem>? = null

    val binder = LocalBinder()
    /**
     * This selector is shared with the player. Its currentMappedTrackInfo is read when the player
     * becomes ready to list audio tracks.
     */
    var trackSelector = DefaultTrackSelector()

    /**
     * This mirrors playWhenReady. It can be true while the player is still buffering.
     */
    val isPlaying = MutableLiveData<Boolean>(false)

    /**
     * Reloads the current video merged with a side-loaded subtitle at uri, whose format is given
     * by mimeType. It then seeks back to the previous position so that adding subtitles does not
     * restart the video.
     */
    fun playUri(uri: Uri?, mimeType: String) {

        var startFrom: Long? = 0L
        if (player?.currentPosition != null) {
            // An unknown position (C.TIME_UNSET) is treated as 0 so the later seek lands at the
            // start.
            startFrom = if (player?.currentPosition == C.TIME_UNSET) {
                0L
            } else {
                player?.currentPosition
            }
        }

        // The video sample is rebuilt from the database's current video path, not from
        // currentPath.
        val sample = buildMediaSource(currentVideo?.value?.path)


        player?.let {

            val dataSourceFactory = DefaultDataSourceFactory(this, "exoplayer-codelab")
            // The subtitle is flagged forced so the track selector treats it as a forced text
            // track.
            val subtitle = MediaItem.Subtitle(uri!!, mimeType, null, C.SELECTION_FLAG_FORCED)
            // Treating load errors as end of stream means a broken subtitle file ends only that
            // stream, and the video keeps playing.
            val mediaSource = SingleSampleMediaSource.Factory(dataSourceFactory)
                .setTreatLoadErrorsAsEndOfStream(true)
                .createMediaSource(subtitle, C.TIME_UNSET)

            // Merging plays the video and the subtitle in parallel on one timeline.
            val mergedSource = MergingMediaSource(sample, mediaSource)
            it.setMediaSource(mergedSource)
        }

        // Setting a new source resets the position, so the seek has to come after setMediaSource.
        player?.seekTo(startFrom ?: 0L)
    }

    /**
     * Polls once a second while looping is on. With loopStart 5000 and loopEnd 12000, a check at
     * position 12400 seeks back to 5000. Because checks are one second apart, playback can run up
     * to about a second past loopEnd.
     */
    val loopRunnable = object : Runnable {

        override fun run() {

            // Only an explicit false disables the loop. The bounds are cleared, the listener is
            // told both are -1, and the runnable stops reposting itself.
            if (loopEnabled.value == false) {
                loopStart = -1L
                loopEnd = -1L
                progressListener?.onLoopStartChanged(-1L)
                progressListener?.onLoopEndChanged(loopEnd)
                return
            }

            if (loopStart != -1L && loopEnd != -1L) {
                if ((player?.currentPosition ?: 0L) >= loopEnd) {
                    player?.seekTo(loopStart)
                }
            }

            // The runnable reposts itself even when the bounds are unset, so polling continues as
            // long as loopEnabled is not false.
            handler?.postDelayed(this, 1000L)
        }
    }

    /**
     * Starts polling only when both bounds are set. Otherwise it removes every pending callback
     * and message on the handler, not just loopRunnable.
     */
    fun scheduleLoopCheck() {
        if (loopStart != -1L && loopEnd != -1L) {
            handler?.postDelayed(loopRunnable, 1000L)
        } else {
            handler?.removeCallbacksAndMessages(null)
        }
    }



    fun buildMediaSource(path: String?): MediaSource {

        val dataSourceFactory = DefaultDataSourceFactory(this, "Nixon")
        // Constant-bitrate seeking lets files that have no seek index be seeked by estimating byte
        // offsets.
        val extractorsFactory = DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true)

        val uri = Uri.parse(if (path?.contains("://") == true) path else "file://$path")
        return ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
            .createMediaSource(MediaItem.fromUri(uri))
    }


    /**
     * Finds the current video in the queue by id and plays the next item, wrapping around at the
     * end. With 3 items and the current one at index 2, it plays index 0. If the current video is
     * not in the queue (index -1), nothing happens.
     */
    fun playNext() {

        CoroutineScope(Dispatchers.IO).launch {

            // Returns silently when either LiveData has not loaded a value yet.
            if (currentVideo == null || currentVideo?.value == null) return@launch

            if (queue == null || queue?.value == null) return@launch
            val index = queue!!.value!!.indexOfFirst { currentVideo!!.value!!.id == it.id }

            try {
                if (index != -1 && index + 1 < queue!!.value!!.size) {

                    val item = queue!!.value!![index + 1]
                    // playQueueItem receives the service and the chosen item on an IO coroutine.
                    CoroutineScope(Dispatchers.IO).launch { playQueueItem(this@VideoService, item) }

                } else if (index != -1 && (index + 1) == queue!!.value!!.size) {
                    val item = queue!!.value!![0]
                    CoroutineScope(Dispatchers.IO).launch { playQueueItem(this@VideoService, item) }
                }

            } catch (e: Exception) {
            }


        }
    }

    /**
     * Returns the service instance itself, so a binder from this service is only useful to clients
     * in the same process.
     */
    inner class LocalBinder : Binder() {
        fun getService(): VideoService = this@VideoService
    }

    /**
     * super.onBind lets LifecycleService move its lifecycle to started, which activates the
     * LiveData observers that use this service as owner.
     */
    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return binder
    }

    /**
     * The player is built before the observers and listeners, because the current-video observer
     * may fire and use it as soon as it is active.
     */
    override fun onCreate() {
        super.onCreate()
        handler = Handler(this.mainLooper)
        Log.d("MY_DEBUG_TAG", "VIDEO SERVICE onCreate")
        audioTracks = ArrayList()
        notificationManager = NotificationManagerCompat.from(this)
        // The channel id and its name are the same string. Both notification builders below post
        // to this id, and IMPORTANCE_LOW keeps the channel silent.
        notificationManager?.createNotificationChannel(
            NotificationChannelCompat.Builder("Background playing", NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Background playing").build()
        )

        // English audio tracks are preferred when a file offers several languages.
        trackSelector.setParameters(
            DefaultTrackSelector.ParametersBuilder().setPreferredAudioLanguages(
                "en"
            )
        )
        // EXTENSION_RENDERER_MODE_ON adds any bundled extension decoders but still prefers the
        // platform decoders.
        val renderersFactory =
            DefaultRenderersFactory(this).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        player = SimpleExoPlayer.Builder(this, renderersFactory)
            .setTrackSelector(trackSelector)
            .build()
        queue = NixonDatabase.getInstance(this).getDAO().getQueue()
        currentVideo = NixonDatabase.getInstance(this).getDAO().getCurrentVideo()
        // This observer does nothing, but it keeps queue active so queue.value stays current for
        // playNext.
        queue?.observe(this, Observer { })
        // When the path changes, the observer loads and prepares the new file and starts progress
        // tracking. It does not set playWhenReady, so playback starts only through other calls.
        currentVideo?.observe(this, object : Observer<ModelVideo?> {
            override fun onChanged(video: ModelVideo?) {
                Log.d("MY_DEBUG_TAG", "current VIDEO changed " + video?.path)
                if (video != null && video.path != null) {
                    if (video.path != currentPath) {
                        player?.setMediaSource(buildMediaSource(video.path))
                        player?.prepare()

                        CoroutineScope(Dispatchers.IO).launch { startTrackingProgress(this@VideoService, video) }

                    }

                    // currentPath is updated only after the comparison, so the next emission of
                    // the same path is skipped.
                    currentPath = video.path

                }

            }
        })


        // This callback receives playWhenReady and the playback state together. The notification
        // branch and the state checks below both run on every change.
        player?.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {

                isPlaying.value = playWhenReady

                if (playWhenReady) {

                    // ControlReceiver's filter does not list action "11", so this receiver ignores
                    // it.
                    sendBroadcast(Intent("11"))

                    //build notification

                    val video = currentVideo?.value
                    if (video != null) {
                        // The playing notification has Previous, Pause and Next buttons, which
                        // broadcast actions "4", "2" and "5". The compact view shows all three.
                        val builder = NotificationCompat.Builder(this@VideoService, "Background playing")
                        builder.setSmallIcon(R.drawable.ic_play)
                        builder.setContentTitle(video.name)
                        builder.setContentText(video.folderName)
                        builder.addAction(
                            R.drawable.ic_previous, "Previous",
                            PendingIntent.getBroadcast(this@VideoService, 1, Intent().setAction("4"), 0)
                        )
                        builder.addAction(
                            R.drawable.ic_pause, "Pause",
                            PendingIntent.getBroadcast(this@VideoService, 1, Intent().setAction("2"), 0)
                        )
                        builder.addAction(
                            R.drawable.ic_next, "Next",
                            PendingIntent.getBroadcast(this@VideoService, 1, Intent().setAction("5"), 0)
                        )
                        val style = MediaStyle()
                        style.setShowActionsInCompactView(0, 1, 2)
                        // Attaching the session token links the notification to the media session
                        // that MediaSessionConnector drives.
                        style.setMediaSession(mediaSession?.sessionToken)
                        builder.setStyle(style)
                        val activityIntent = Intent(this@VideoService, VideoPlayerActivity::class.java)
                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        builder.setContentIntent(PendingIntent.getActivity(this@VideoService, 1, activityIntent, 0))
                        builder.setPriority(NotificationCompat.PRIORITY_MIN)
                        builder.setSound(null)
                        val notification: Notification = builder.build()
                        // The notification is posted and updated as id 2, and id 1 is cancelled.
                        // startForeground with the same id keeps the service running while the app
                        // is in the background.
                        notificationManager?.notify(2, notification)
                        notificationManager?.cancel(1)
                        startForeground(2, notification)
                    }

                } else {
                    // The paused notification has the same layout, but its middle button
                    // broadcasts "1" to play.
                    val video = currentVideo?.value
                    if (video != null) {
                        val builder = NotificationCompat.Builder(this@VideoService, "Background playing")
                        builder.setSmallIcon(R.drawable.ic_pause)
                        builder.setContentTitle(video.name)
                        builder.setContentText(video.folderName)
                        builder.addAction(
                            R.drawable.ic_previous, "Previous",
                            PendingIntent.getBroadcast(this@VideoService, 1, Intent().setAction("4"), 0)
                        )
                        builder.addAction(
                            R.drawable.ic_play, "Play",
                            PendingIntent.getBroadcast(this@VideoService, 1, Intent().setAction("1"), 0)
                        )
                        builder.addAction(
                            R.drawable.ic_next, "Next",
                            PendingIntent.getBroadcast(this@VideoService, 1, Intent().setAction("5"), 0)
                        )
                        val activityIntent = Intent(this@VideoService, VideoPlayerActivity::class.java)
                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        builder.setContentIntent(PendingIntent.getActivity(this@VideoService, 1, activityIntent, 0))
                        val style = MediaStyle()
                        style.setShowActionsInCompactView(0, 1, 2)
                        style.setMediaSession(mediaSession?.sessionToken)
                        builder.setStyle(style)
                        builder.setSubText(video.folderName)
                        builder.setPriority(NotificationCompat.PRIORITY_MIN)
                        builder.setSound(null)
                        val notification: Notification = builder.build()
                        // Posting with the same id 2 replaces the playing notification in place.
                        notificationManager?.notify(2, notification)

                        // The preferences are opened lazily and shared through SettingsStore. The
                        // file name must match wherever "bg" and "repeatmode" are written.
                        if (SettingsStore.sharedPreferences == null) {
                            SettingsStore.sharedPreferences = getSharedPreferences("Files_Records", Context.MODE_PRIVATE)
                        }
                        val preferences = SettingsStore.sharedPreferences
                        // keep the notification when background playing is enabled
                        stopForeground(!(preferences?.getBoolean("bg", false) ?: false))
                    }
                }

                // Rebuilds the audio-track list from the mapped tracks once the media is ready,
                // since track info is only available after preparation.
                if (playbackState == Player.STATE_READY) {


                    try {
                        audioTracks?.clear()

                        val trackInfo = trackSelector.currentMappedTrackInfo
                        if (trackInfo != null) {
                            // the renderer's track type
                            for (rendererIndex in 0 until trackInfo.rendererCount) {
                                val trackType = trackInfo.getRendererType(rendererIndex)
                                val trackGroupArray = trackInfo.getTrackGroups(rendererIndex)

                                // each track group of the renderer
                                for (groupIndex in 0 until trackGroupArray.length) {
                                    val group = trackGroupArray[groupIndex]
                                    for (trackIndex in 0 until group.length) {
                                        // DefaultTrackNameProvider builds a readable label from
                                        // the track's format, such as language and channel count.
                                        val trackName = DefaultTrackNameProvider(resources).getTrackName(
                                            group.getFormat(
                                                trackIndex
                                            )
                                        )

                                        // Each audio track becomes an item holding its renderer
                                        // index, label and group index. Other track types are
                                        // named but dropped.
                                        if (trackType == C.TRACK_TYPE_AUDIO) audioTracks?.add(
                                            AudioTrackItem(
                                                rendererIndex,
                                                trackName,
                                                groupIndex
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
                // Repeat mode is read when the media ends, and it defaults to 1 (play next) when
                // the key is missing.
                if (playbackState == Player.STATE_ENDED) {

                    if (SettingsStore.sharedPreferences == null) {
                        SettingsStore.sharedPreferences = getSharedPreferences("Files_Records", Context.MODE_PRIVATE)
                    }
                    val repeatMode = SettingsStore.sharedPreferences?.getInt("repeatmode", 1)
                    when (repeatMode) {
                        1 -> {
                            playNext()
                        }

                        2 -> {
                            // Repeating the current file seeks to the start and sets playWhenReady
                            // directly, rather than broadcasting action "1".
                            player?.seekTo(0L)
                            player?.playWhenReady = true
                        }

                        3 -> {
                            // playFileRandomly receives the service on an IO coroutine.
                            CoroutineScope(Dispatchers.IO).launch { playFileRandomly(this@VideoService) }

                        }
                        //decide audiofile actions after media ends
                        //1. auto play next if available
                        //2. repeat current file
                        //3. play random file


                    }


                }
            }
        })



        (player as SimpleExoPlayer).addVideoListener(object : VideoListener {
            // Caches the decoded size and publishes the width. Rotation and the pixel aspect ratio
            // are ignored.
            override fun onVideoSizeChanged(
                width: Int,
                height: Int,
                unappliedRotationDegrees: Int,
                pixelWidthHeightRatio: Float,
            ) {
                videoHeight = height
                videoWidth = width
                videoWidthLiveData.value = width
            }
        })


        // Every action handled in ControlReceiver must be listed here, or its broadcast never
        // arrives. The signature permission keeps other apps' broadcasts of these actions out.
        val filter = IntentFilter()
        filter.addAction("1")
        filter.addAction("2")
        filter.addAction("3")
        filter.addAction("4")
        filter.addAction("5")
        filter.addAction("14")
        filter.addAction("15")
        filter.addAction("12")
        filter.addAction("16")
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        filter.addAction("24")
        filter.addAction("25")

        controlReceiver = ControlReceiver()
        // With no scheduler given, onReceive runs on the main thread, which is the same thread as
        // the player.
        registerReceiver(controlReceiver, filter, NixonUtils.CONTROL_PERMISSION, null)

        // Through the connector, system media controls and the notification's session token act on
        // the same player.
        mediaSession = MediaSessionCompat(this, "Nixon")

        val sessionConnector = MediaSessionConnector(mediaSession!!)

        sessionConnector.setPlayer(player)
    }

    /**
     * The receiver is created and registered in onCreate and unregistered in onDestroy.
     */
    var controlReceiver: ControlReceiver? = null

    override fun onDestroy() {
        super.onDestroy()
        Log.d("MY_DEBUG_TAG", "VIDEO service ONDESTROY")

        // Pending loop checks are removed first, so loopRunnable cannot run against a released
        // player.
        handler?.removeCallbacksAndMessages(null)
        mediaSession?.release()
        try {
            unregisterReceiver(controlReceiver)
            player?.playWhenReady = false
            player?.release()
        } catch (e: Exception) {
        }
    }

    /**
     * Every focus loss pauses through action "2". For example, a phone call brings LOSS_TRANSIENT,
     * which sets resumeOnFocus so the pause keeps focus. When the call ends, GAIN broadcasts "1"
     * to resume.
     */
    override fun onAudioFocusChange(focusChange: Int) {

        when (focusChange) {
            // Ducking is treated as a pause, which matches setWillPauseWhenDucked(true) on the
            // request.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                resumeOnFocus = true
                sendBroadcast(Intent("2"))
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                resumeOnFocus = true
                sendBroadcast(Intent("2"))
            }

            AudioManager.AUDIOFOCUS_LOSS -> {
                resumeOnFocus = false
                sendBroadcast(Intent("2"))
            }

            AudioManager.AUDIOFOCUS_GAIN -> {
                if (resumeOnFocus) sendBroadcast(Intent("1"))
                // The flag is cleared after a gain, so a later gain does not resume playback
                // unexpectedly.
                resumeOnFocus = false
            }
        }
    }

    /**
     * This is the single dispatcher for playback actions. It is registered for exactly the actions
     * listed in onCreate.
     */
    inner class ControlReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {

            when (intent?.action) {

                "1" -> {


                    // Play requests audio focus every time and only starts the player when focus
                    // is granted. Focus changes are delivered on the main looper.
                    audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

                    audioAttributes = AudioAttributesCompat.Builder()
                        .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                        .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                        .build()

                    if (audioAttributes != null) {
                        audioFocusRequest = AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
                            .setOnAudioFocusChangeListener(this@VideoService, Handler(Looper.getMainLooper()))
                            .setAudioAttributes(audioAttributes!!)
                            .setWillPauseWhenDucked(true)
                            .build()

                        val result = AudioManagerCompat.requestAudioFocus(audioManager!!, audioFocusRequest!!)

                        // When focus is denied, the event is only logged and the player stays
                        // paused.
                        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            CoroutineScope(Dispatchers.Main).launch {
                                logEvent(
                                    this@VideoService,
                                    "audio focus not granted"
                                )
                            }
                        } else {
                            player?.playWhenReady = true
                        }


                    }

                }

                "2" -> {


                    // Focus is abandoned only when the pause is not from a transient loss. That
                    // keeps the request alive so onAudioFocusChange can receive the later GAIN.
                    player?.playWhenReady = false
                    if (!resumeOnFocus) {

                        // abandon the audio focus
                        if (audioManager != null && audioFocusRequest != null) {
                            AudioManagerCompat.abandonAudioFocusRequest(
                                audioManager!!,
                                audioFocusRequest!!
                            )
                        }

                    }
                }

                "3" -> try {
                    // The toggle re-broadcasts "1" or "2" so that playing still goes through the
                    // focus request.
                    player?.let {
                        if (it.playWhenReady) {
                            sendBroadcast(Intent("2"))
                        } else {
                            sendBroadcast(Intent("1"))
                        }
                    }
                } catch (e: Exception) {
                }

                "4" -> {
                    //prev
                    Log.d("MY_DEBUG_TAG", "action previous")
                    // playPrevious receives the service on an IO coroutine.
                    CoroutineScope(Dispatchers.IO).launch { playPrevious(this@VideoService) }

                }

                "5" -> {

                    Log.d("MY_DEBUG_TAG", "action next")
                    playNext()

                }

                "14" -> {

                    // Nudges playback 500 ms forward when both duration and position are known.
                    // For example, 3200 becomes 3700, which is also published to positionLiveData.
                    if (player == null) return
                    if (player?.duration == C.TIME_UNSET) return
                    if (player?.currentPosition == C.TIME_UNSET) return
                    val position = (player?.currentPosition ?: return) + 500
                    player?.seekTo(position)
                    positionLiveData.value = position

                }


                "15" -> {
                    if (player == null) return
                    if (player?.duration == C.TIME_UNSET) return
                    if (player?.currentPosition == C.TIME_UNSET) return
                    // Steps back 500 ms under the same guards. For example, 3200 becomes 2700.
                    val position = (player?.currentPosition ?: return) - 500
                    player?.seekTo(position)
                    positionLiveData.value = position

                }

                "24" -> {
                    if (player == null) return
                    if (player?.duration == C.TIME_UNSET) return
                    if (player?.currentPosition == C.TIME_UNSET) return
                    // Jumps 10 seconds forward. For example, 42000 becomes 52000.
                    val position = (player?.currentPosition ?: return) + 10000
                    player?.seekTo(position)
                    positionLiveData.value = position

                }


                "25" -> {
                    if (player == null) return
                    if (player?.duration == C.TIME_UNSET) return
                    if (player?.currentPosition == C.TIME_UNSET) return
                    // Jumps 10 seconds back. For example, 42000 becomes 32000.
                    val position = (player?.currentPosition ?: return) - 10000
                    player?.seekTo(position)
                    positionLiveData.value = position

                }

                "12" -> {

                    // Stops playback, releases the player and the foreground notification, and
                    // asks the system to stop the service. onDestroy then runs its own cleanup.
                    Log.d("MY_DEBUG_TAG", "VIDEO SERVICE killing service")
                    player?.playWhenReady = false
                    player?.release()
                    stopForeground(true)
                    stopSelf()


                }

                // The system sends this broadcast when audio output is about to switch to the
                // speaker, for example when headphones are unplugged. Playback is paused through
                // "2".
                AudioManager.ACTION_AUDIO_BECOMING_NOISY -> {

                    CoroutineScope(Dispatchers.Main).launch {
                        logEvent(
                            this@VideoService,
                            "Handset detached"
                        )
                    }
                    sendBroadcast(Intent("2"))

                }

                "16" -> {
                    // Pauses only when background playing is off. With "bg" true, the action
                    // returns and leaves playback running.
                    Log.d("MY_DEBUG_TAG", "stop background playing")

                    if (SettingsStore.sharedPreferences == null) {
                        SettingsStore.sharedPreferences = getSharedPreferences("Files_Records", Context.MODE_PRIVATE)
                    }
                    val bgPlay = SettingsStore.sharedPreferences?.getBoolean(
                        "bg",
                        false
                    )


                    if (bgPlay == true) {

                        return

                    } else {
                        sendBroadcast(Intent("2"))
                    }
                }
            }
        }
    }
}

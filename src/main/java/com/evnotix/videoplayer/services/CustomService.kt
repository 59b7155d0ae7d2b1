/*
 * Plays the video that the database marks as current through a libVLC player, and keeps playback
 * state in LiveData that bound clients read through VideoBinder. Play, pause, skip and stop all
 * arrive as string-action broadcasts handled by MyBroadcastReceiver. Notification buttons,
 * phone-state changes and headphone unplugging are all turned into these same broadcasts, so play
 * and pause always pass through one audio-focus path. The player's event listener copies libVLC
 * state into isPlaying, position, duration and isSeekable, saves a resume point for each video,
 * and applies the repeat mode at the end of a video. Queue navigation writes through QueueUpdater,
 * and the change comes back through the currentVideo observer, which loads the new media.
 */
package com.evnotix.videoplayer.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.app.PendingIntent
import android.media.AudioManager
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import android.telephony.TelephonyManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat

import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.evnotix.videoplayer.R
import com.evnotix.videoplayer.ABRepeat.ABListener
import com.evnotix.videoplayer.core.NixonUtils
import com.evnotix.videoplayer.core.database.NixonDatabase
import com.evnotix.videoplayer.core.database.QueueUpdater
import com.evnotix.videoplayer.models.ModelVideo
import com.evnotix.videoplayer.tabVideo.CustomPlayerActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

class CustomService : LifecycleService(), AudioManager.OnAudioFocusChangeListener {
    /**
     * Read through .value from IO coroutines by gotoNext, gotoPrevious and selectShuffled. These
     * reads are only current because onCreate keeps the LiveData observed.
     */
    var queue: LiveData<List<ModelVideo>>? = null
    var handler: Handler? = null
    /**
     * The row whose path decides which media the player holds. A new emission reloads the player
     * only when its path differs from previousPath.
     */
    var currentVideo: LiveData<ModelVideo?>? = null
    /**
     * -1 means the point is unset. The A/B runner keeps going only while both aTime and bTime are
     * set.
     */
    var aTime: Long = -1
    var bTime: Long = -1
    /**
     * Receives the target time after each skip forward or back in the receiver.
     */
    val timeSeeked = MutableLiveData<Long>(0L)
    val duration = MutableLiveData<Long?>(0L)
    val position = MutableLiveData<Long?>(0L)
    val abRepeat = MutableLiveData<Boolean>(false)
    /**
     * Told about every change to A and B, including the reset to -1 when A/B repeat is switched
     * off.
     */
    private var abListener: ABListener? = null

    private val binder = VideoBinder()

    val isSeekable = MutableLiveData<Boolean>(true)
    val isPlaying = MutableLiveData<Boolean>(false)

    var mediaPlayer: MediaPlayer? = null

    private var notificationManager: NotificationManagerCompat? = null
    private var broadcast: MyBroadcastReceiver? = null

    private var mediaSession: MediaSessionCompat? = null

    /**
     * Updated even when loading fails, so a failing path is not tried again until a different path
     * is emitted.
     */
    private var previousPath: String? = null
    internal var audioManager: AudioManager? = null
    private var playbackAttributes: AudioAttributesCompat? = null
    private var focusRequest: AudioFocusRequestCompat? = null
    /**
     * Set on a transient focus loss and cleared by an explicit play or pause. Regaining focus
     * therefore resumes only playback that focus loss paused.
     */
    private var playOnFocus: Boolean = false


    val playerPosition = MutableLiveData<Long?>(0L)
    var videoWidth = -1
    var videoHeight = -1
    var vidWidth = MutableLiveData<Int?>(0)

    var prefs: SharedPreferences? = null
    var libV: LibVLC? = null
    private var eventListener: MediaPlayer.EventListener? = null

    override fun onCreate() {
        super.onCreate()
        // Built on the main looper. It also drives the A/B runnable, and disableABRunner clears
        // every callback posted to it.
        handler = Handler(mainLooper)
        prefs = NixonUtils.getPrefs(this)
        notificationManager = NotificationManagerCompat.from(this)
        var args = arrayListOf<String>()
        args.add("-vvv")
        try {
            libV = LibVLC(this, args)
            mediaPlayer = MediaPlayer(libV)
        } catch (e: Throwable) {
            // The retry runs a second later, after the receiver and the event listener at the end
            // of onCreate are set, so the "12" sent on a second failure reaches killService and a
            // new player gets the listener.
            Handler().postDelayed({
                try {
                    libV = LibVLC(this, args)
                    mediaPlayer = MediaPlayer(libV)
                    mediaPlayer?.setEventListener(eventListener)
                } catch (e: Throwable) {
                    sendBroadcast(Intent("12"))
                }
            }, 1000)
        }

        // Both values come from the DAO as LiveData and update only while observed. The service is
        // the lifecycle owner, so observation ends when the service is destroyed.
        queue = NixonDatabase.getInstance(this).getDAO().getVideoQueue()
        currentVideo = NixonDatabase.getInstance(this).getDAO().getCurrentVideo()


        // observed so that the queue value stays up to date
        queue?.observe(this) {
        }

        // Resets resumed so the next Playing event restores this video's saved position once. The
        // local Media is released after it is handed to the player. Broadcasting "1" sends
        // playback through the receiver, which requests audio focus before playing.
        currentVideo?.observe(this) { video ->
            if (video != null) {
                val path = video.path
                if (path != null) {
                    if (path != previousPath) {
                        resumed = false
                        try {
                            val media = getMedia(path)
                            mediaPlayer?.media = media
                            media.release()
                            sendBroadcast(Intent("1"))
                            CoroutineScope(Dispatchers.IO).launch {
                                // mark the video as no longer new
                                NixonDatabase.getInstance(this@CustomService).getDAO().setNotNew(video.id)
                            }
                        } catch (e: Throwable) {
                            NixonUtils.showToast(this, "Sorry, Can't play this video !")
                        }
                    }
                    previousPath = path
                }

            }
        }


        // Chooses a notification from the play state: playing promotes the service to the
        // foreground, and paused may drop it.
        isPlaying.observe(this) {
            if (it) {
                mediaSession?.isActive = true
                showPlayingNotification()
            } else {
                mediaSession?.isActive = true
                showPausedNotification()
            }
        }




        // Every event first brings isPlaying in line with the player's real state. postValue is
        // used because it is allowed from any thread.
        eventListener = MediaPlayer.EventListener { event ->
            if (mediaPlayer?.isPlaying == true && isPlaying.value == false) {
                isPlaying.postValue(true)
                sendBroadcast(Intent("11"))
                sendBroadcast(Intent("53"))
            } else if (isPlaying.value == true && mediaPlayer?.isPlaying == false) {
                isPlaying.postValue(false)
            }
            when (event.type) {
                // The mode comes from NixonUtils.getRepeat. Any value other than 1 to 4 leaves
                // playback stopped at the end.
                MediaPlayer.Event.EndReached -> {
                    val repeatState = NixonUtils.getRepeat(this)
                    when (repeatState) {
                        1 -> { //repeat all
                            gotoNext()
                        }
                        2 -> { //repeat one
                            // Setting the same media again rewinds the player to the start before
                            // play() is called.
                            mediaPlayer?.media = mediaPlayer?.media
                            mediaPlayer?.play()
                        }
                        3 -> { //shuffle
                            selectShuffled()
                        }
                        4 -> { //reload the current media without playing
                            mediaPlayer?.media = mediaPlayer?.media
                        }
                    }
                }

                // Restores the saved position only if more than 8 seconds would remain. Example: a
                // saved time of 60000 with a length of 65000 gives 68000, which is not below
                // 65000, so playback starts from 0. With a length of 120000 it seeks to 60000.
                // resumed becomes true once the null checks pass, even when the seek is skipped.
                MediaPlayer.Event.Playing -> {
                    if (!resumed) {
                        if (currentVideo?.value?.id != null && prefs != null && mediaPlayer?.time != null) {
                            try {
                                val lastPosition =
                                    prefs?.getLong("${currentVideo!!.value!!.id}_time", 0L)
                                if ((lastPosition ?: 0L) + 8000 < (mediaPlayer?.length
                                        ?: 0) && lastPosition != null
                                )
                                    mediaPlayer?.time = lastPosition
                            } catch (e: Throwable) {
                            }
                            resumed = true
                        }
                    }
                }
                // Publishes the position and saves it under "<id>_time". Saving waits until
                // resumed is true, so the early times of a new video cannot overwrite its stored
                // position before it is restored.
                MediaPlayer.Event.TimeChanged -> {
                    position.postValue(mediaPlayer?.time)
                    val id = currentVideo?.value?.id ?: return@EventListener
                    if (prefs == null || mediaPlayer?.time == null) {
                        return@EventListener
                    }
                    try {
                        if (resumed) {
                            prefs!!.edit()
                                .putLong("${currentVideo!!.value!!.id}_time", mediaPlayer!!.time)
                                .apply()
                        }
                    } catch (e: Throwable) {
                    }
                }
                // "12" reaches killService through the receiver, which releases the player and
                // stops the service.
                MediaPlayer.Event.EncounteredError -> {
                    NixonUtils.showToast(
                        this,
                        "Sorry, Can't play this video !"
                    )
                    sendBroadcast(Intent("12"))
                }
                MediaPlayer.Event.LengthChanged -> {
                    duration.postValue(mediaPlayer?.length)
                }
                MediaPlayer.Event.SeekableChanged -> {
                    if (mediaPlayer?.isSeekable == false)
                        isSeekable.postValue(false)
                    else
                        isSeekable.postValue(true)
                }

            }

        }
        mediaPlayer?.setEventListener(eventListener)

        // Registered with NixonUtils.CONTROL_PERMISSION, so only broadcasters holding that
        // permission are delivered. The noisy-audio and phone-state actions come from the system.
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
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        broadcast = MyBroadcastReceiver()
        registerReceiver(broadcast, filter, NixonUtils.CONTROL_PERMISSION, null)

        // The connector is created around the session but not kept in a field. The session is
        // released in onDestroy.
        mediaSession = MediaSessionCompat(this, "Nixon")
        MediaSessionConnector(mediaSession!!)
    }

    private fun getMedia(path: String): Media = Media(libV, path)

    /**
     * Picks any queue index, the current one included. A one-item queue always gets index 0, and
     * an empty queue returns because randomOrNull yields null.
     */
    fun selectShuffled() {
        CoroutineScope(Dispatchers.IO).launch {
            val list = queue?.value ?: return@launch
            val random = (0 until list.size).randomOrNull() ?: return@launch
            try {
                if (currentVideo == null || currentVideo?.value == null || queue == null
                    || queue?.value == null
                )
                    return@launch
                QueueUpdater.setIsPlaying(this@CustomService, queue!!.value!![random])
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Returns the service object itself, so bound clients in the same process call its methods and
     * observe its LiveData directly.
     */
    inner class VideoBinder : Binder() {
        fun getService(): CustomService =
            this@CustomService

    }

    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        return binder
    }

    /**
     * Pause and release each have their own try, so a failed pause still lets the release run.
     * stopSelf then leads to onDestroy.
     */
    fun killService() {
        try {
            mediaPlayer?.pause()
        } catch (e: Throwable) { }
        try {
            mediaPlayer?.release()
        } catch (e: Throwable) { }
        stopForeground(true)
        stopSelf()
    }

    /**
     * Unregistering and pausing share one try, so a failure there skips the pause. The player and
     * LibVLC are then released in a second try.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            unregisterReceiver(broadcast)
            mediaPlayer?.pause()
        } catch (e: Exception) {
        }
        try {
            mediaPlayer?.release()
            libV?.release()
        } catch (e: Throwable) {
        }
        mediaSession?.release()
    }


    /**
     * Sends a broadcast instead of calling play or pause directly, so playing always goes through
     * the focus request in the receiver.
     */
    fun toggle() {
        try {
            mediaPlayer?.apply {
                if (isPlaying)
                    sendBroadcast(Intent("2"))
                else
                    sendBroadcast(Intent("1"))
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Finds the current video by id and moves one step forward, wrapping from the last item to the
     * first. Example: in a queue of 3 at index 2, index + 1 equals the size, so item 0 is chosen.
     * If the current id is not in the queue, the index is -1 and nothing happens.
     */
    fun gotoNext() {
        CoroutineScope(Dispatchers.IO).launch {
            if (currentVideo == null || currentVideo?.value == null || queue == null
                || queue?.value == null
            )
                return@launch
            val index = queue!!.value!!.map { it.id }.indexOf(currentVideo!!.value!!.id)
            if (index != -1 && index + 1 < queue!!.value!!.size) {
                try {
                    QueueUpdater.setIsPlaying(this@CustomService, queue!!.value!![index + 1])
                } catch (e: Exception) {
                }
            }
            //if it's the last
            if (index != -1 && index + 1 == queue!!.value!!.size) {
                try {
                    QueueUpdater.setIsPlaying(this@CustomService, queue!!.value!![0])
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Takes the last index whose id matches the current video and steps back one. There is no
     * wrap, so at index 0 nothing happens.
     */
    fun gotoPrevious() {
        CoroutineScope(Dispatchers.IO).launch {
            if (currentVideo == null || currentVideo?.value == null || queue == null
                || queue?.value == null
            )
                return@launch

            var index = -1
            queue!!.value!!.forEachIndexed { i: Int, modelVideo: ModelVideo ->
                if (modelVideo.id == currentVideo!!.value!!.id)
                    index = i
            }

            if (index != -1 && index - 1 > -1) {
                try {
                    QueueUpdater.setIsPlaying(this@CustomService, queue!!.value!![index - 1])
                } catch (e: Exception) {
                }
            }

        }
    }

    /**
     * Shared by the Playing and TimeChanged branches: false until the saved position has been
     * handled for the current video.
     */
    private var resumed = false
    /**
     * Reached through action "16". It stops the service only when the background-play setting is
     * off.
     */
    private fun stopBackgroundPlaying() {
        if (!NixonUtils.getBackgroundPlay(this)) {
            stopForeground(true)
            killService()
        }
    }

    /**
     * Attaches the uri to the playing media as a slave track. The final true asks the player to
     * select it.
     */
    fun addSubtitles(uri: Uri?) {
        if (uri != null)
            mediaPlayer?.addSlave(0, uri, true)
    }

    /**
     * Maps each registered action to one operation. Other parts of the service send these same
     * actions to themselves instead of calling the operations directly.
     */
    inner class MyBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                // Any phone-state change pauses playback by sending "2" back through this
                // receiver.
                TelephonyManager.ACTION_PHONE_STATE_CHANGED -> {
                    sendBroadcast(Intent("2"))
                }

                "1" -> {
                    // Builds and stores a new focus request on each play, so "2" can abandon the
                    // same request later. Playback starts only if focus is granted, and otherwise
                    // a toast is shown.
                    playOnFocus = false
                    audioManager =
                        this@CustomService.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    playbackAttributes = AudioAttributesCompat.Builder()
                        .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                        .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                        .build()
                    focusRequest =
                        AudioFocusRequestCompat.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(playbackAttributes ?: return)
                            .setWillPauseWhenDucked(true)
                            .setOnAudioFocusChangeListener(this@CustomService)
                            .build()
                    val result = AudioManagerCompat.requestAudioFocus(audioManager!!, focusRequest!!)

                    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        mediaPlayer?.play()
                    } else {
                        NixonUtils.showToast(this@CustomService, "audio focus not granted")
                    }

                }
                "2" -> {
                    // Clears playOnFocus and gives up focus, so a later focus gain does not resume
                    // playback.
                    playOnFocus = false
                    try {
                        mediaPlayer?.pause()
                    } catch (e: Throwable) { }
                    if (audioManager != null && focusRequest != null) {
                        AudioManagerCompat.abandonAudioFocusRequest(audioManager!!, focusRequest!!)
                    }
                }
                "3" -> {
                    toggle()
                }
                "4" -> {
                    gotoPrevious()
                }
                "5" -> {
                    gotoNext()
                }
                "12" -> {
                    killService()
                }
                "16" -> {
                    stopBackgroundPlaying()
                }
                // Sent by the system when audio output is about to switch to the speaker, such as
                // when a headset is unplugged. It pauses through "2".
                AudioManager.ACTION_AUDIO_BECOMING_NOISY -> {
                    NixonUtils.showToast(this@CustomService, "Handset detached")
                    sendBroadcast(Intent("2"))
                }
                "24" -> {
                    // Skips 15 seconds ahead when the media is longer than 500 ms and past 1 ms.
                    // Example: a time of 30000 becomes 45000, which is also posted to timeSeeked.
                    // The three branches below work the same way with -15000, +1000 and -1000.
                    if (mediaPlayer != null && mediaPlayer!!.length > 500 && mediaPlayer?.time ?: 0L > 1) {
                        val time = (mediaPlayer?.time?.plus(15000))
                        if (time != null) {
                            mediaPlayer?.time = time
                            timeSeeked.postValue(time)
                        }
                    }
                }
                "25" -> {
                    if (mediaPlayer != null && mediaPlayer!!.length > 500 && mediaPlayer?.time ?: 0 > 1) {
                        val time =
                            mediaPlayer?.time?.minus(15000)
                        if (time != null) {
                            mediaPlayer?.time = time
                            timeSeeked.postValue(time)
                        }
                    }
                }
                "14" -> {
                    if (mediaPlayer != null && mediaPlayer!!.length > 500 && mediaPlayer?.time ?: 0 > 1) {
                        val time =
                            mediaPlayer?.time?.plus(1000)
                        if (time != null) {
                            mediaPlayer?.time = time
                            timeSeeked.postValue(time)
                        }
                    }
                }
                "15" -> {
                    if (mediaPlayer != null && mediaPlayer!!.length > 500 && mediaPlayer?.time ?: 0 > 1) {
                        val time =
                            mediaPlayer?.time?.minus(1000)
                        if (time != null) {
                            mediaPlayer?.time = time
                            timeSeeked.postValue(time)
                        }
                    }
                }


            }
        }
    }

    /**
     * Uses notification id 2, the same id as the foreground notification, so it replaces the
     * playing one. stopForeground removes the notification only when background play is off, and
     * otherwise keeps it while leaving the foreground state.
     */
    private fun showPausedNotification() {
        if (currentVideo == null || currentVideo!!.value == null) {
            return
        }
        val name = currentVideo!!.value!!.name
        val folderName = currentVideo!!.value!!.folderName
        val notification = NotificationCompat.Builder(this, "Background playing")
            .setSmallIcon(R.drawable.ic_pause)
            .setContentTitle(name)
            .setContentText(folderName)
            .addAction(R.drawable.ic_previous, "Previous", getPreviousIntent(this))
            .addAction(R.drawable.ic_play, "Play", getPlayIntent(this))
            .addAction(R.drawable.ic_next, "Next", getNextIntent(this))
            .setStyle(
                androidx.media.app.NotificationCompat.DecoratedMediaCustomViewStyle()
            )
            .setContentIntent(getContentIntent())
            .setSubText(currentVideo!!.value!!.folderName)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSound(null)

            .build()
        try {
            notificationManager?.notify(2, notification)
        } catch (e: SecurityException) {

        }
        stopForeground(!NixonUtils.getBackgroundPlay(this))

    }

    /**
     * Opens the player activity from the notification body, in a new task.
     */
    private fun getContentIntent(): PendingIntent? {
        val intent = Intent(this, CustomPlayerActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(this, 1, intent, NixonUtils.getImmutable())
    }

    /**
     * Cancels notification 1 and promotes the service to the foreground with id 2, so the service
     * keeps running while playing.
     */
    private fun showPlayingNotification() {
        if (currentVideo == null || currentVideo!!.value == null) {
            return
        }
        val name = currentVideo!!.value!!.name
        val folderName = currentVideo!!.value!!.folderName
        val notification = NotificationCompat.Builder(this, "Background playing")
            .setSmallIcon(R.drawable.ic_play)
            .setContentTitle(name)
            .setContentText(folderName)
            .addAction(R.drawable.ic_previous, "Previous", getPreviousIntent(this))
            .addAction(R.drawable.ic_pause, "Pause", getPauseIntent(this))
            .addAction(R.drawable.ic_next, "Next", getNextIntent(this))
            .setStyle(
                androidx.media.app.NotificationCompat.DecoratedMediaCustomViewStyle()
            )
            .setContentIntent(getContentIntent())
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSound(null)


            .build()
        try {
            notificationManager?.notify(2, notification)
        } catch (e: SecurityException) {

        }
        notificationManager?.cancel(1)
        startForeground(2, notification)
    }

    /**
     * Every PendingIntent uses request code 1. They still stay separate because their intents
     * differ by action.
     */
    companion object {
        fun getPauseIntent(context: Context): PendingIntent {
            val intent = Intent()
            intent.action = "2"
            return PendingIntent.getBroadcast(context, 1, intent, NixonUtils.getImmutable())
        }

        fun getPlayIntent(context: Context): PendingIntent {
            val intent = Intent()
            intent.action = "1"
            return PendingIntent.getBroadcast(context, 1, intent, NixonUtils.getImmutable())
        }

        fun getToggleIntent(context: Context): PendingIntent {
            val intent = Intent()
            intent.action = "3"
            return PendingIntent.getBroadcast(context, 1, intent, NixonUtils.getImmutable())
        }

        fun getPreviousIntent(context: Context): PendingIntent {
            val intent = Intent()
            intent.action = "4"
            return PendingIntent.getBroadcast(context, 1, intent, NixonUtils.getImmutable())
        }

        fun getNextIntent(context: Context): PendingIntent {
            val intent = Intent()
            intent.action = "5"
            return PendingIntent.getBroadcast(context, 1, intent, NixonUtils.getImmutable())
        }

        fun getKillServiceIntent(context: Context): PendingIntent {
            val intent = Intent()
            intent.action = "12"
            return PendingIntent.getBroadcast(context, 1, intent, NixonUtils.getImmutable())
        }
    }

    /**
     * With setWillPauseWhenDucked(true), ducking reaches this listener instead of being applied by
     * the system. So a duck, like a transient loss, pauses and marks playback to resume when focus
     * is gained again.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        // The requests are built with this service as the listener, so every focus change for the
        // requests made in action "1" arrives here.
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (playOnFocus) {
                    sendBroadcast(Intent("1"))
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                playOnFocus = true
                try {
                    mediaPlayer?.pause()
                } catch (e: Throwable) { }
            }
            // A permanent loss pauses through "2", which also clears playOnFocus and abandons the
            // request, so a later gain does not resume playback.
            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_NONE -> {
                sendBroadcast(Intent("2"))
            }
        }

    }

    fun setABListener(abListener: ABListener) {
        this.abListener = abListener
    }

    /**
     * Example: with A unset, B at 10000 and a current time of 20000, A becomes 10000 and B becomes
     * 20000. In all other cases A is simply the current time, or -1 with no player.
     */
    fun setANow() {
        val time = mediaPlayer?.time
        if (time != null && time > bTime && bTime != -1L) {
            // A set after B: B becomes A and the current time becomes B
            aTime = bTime
            bTime = time
        } else
            aTime = mediaPlayer?.time ?: -1L

        abListener?.setATime(aTime)
        enableABRunner()
    }

    /**
     * When A is unset (-1), no current time is below it, so B simply takes the current time.
     */
    fun setBNow() {
        val time = mediaPlayer?.time
        if (time != null && time < aTime) {
            // B set before A: A becomes B and the current time becomes A
            bTime = aTime
            aTime = time
        } else
            bTime = mediaPlayer?.time ?: -1L
        abListener?.setBTime(bTime)
        enableABRunner()
    }

    /**
     * Starts polling one second later once both points are set. If either point is missing, it
     * clears the handler instead.
     */
    fun enableABRunner() {
        if (aTime == -1L || bTime == -1L) {
            disableABRunner()
        } else {
            handler?.postDelayed(ab, 1000)
        }
    }

    fun disableABRunner() {
        handler?.removeCallbacksAndMessages(null)
    }

    /**
     * Polls once a second, so playback can run up to about a second past B before it jumps back to
     * A. When abRepeat is false, both points are reset, the listener is told, and the loop stops
     * by not posting again.
     */
    val ab = object : Runnable {
        override fun run() {
            if (abRepeat.value == false) {
                aTime = -1L
                bTime = -1L
                abListener?.setATime(aTime)
                abListener?.setBTime(bTime)
                return
            }
            if (aTime != -1L && bTime != -1L && (mediaPlayer?.time ?: 0L) >= bTime)
                mediaPlayer?.time = aTime
            handler?.postDelayed(this, 1000)
        }

    }

}

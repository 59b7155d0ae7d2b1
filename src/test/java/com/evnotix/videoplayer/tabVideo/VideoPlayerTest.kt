/*
 * Drives the whole player stack end to end. setUp fills the database queue through FakeMediaStore.
 * start() creates VideoService, registers its binder so the activity's bindService reaches it,
 * launches VideoPlayerActivity and waits until playback runs. Tests act the way the app does
 * (broadcasts, clicks, menu items, gestures, dialogs and database writes), then poll with until(),
 * because the player and the LiveData it feeds change asynchronously on the looper. Results are
 * read from the service's player and LiveData, the Files_Records preferences and the views, and
 * tearDown destroys the service so the next test starts afresh.
 */
package com.evnotix.videoplayer.tabVideo

import android.app.Dialog
import android.content.ComponentName
import android.content.Context.AUDIO_SERVICE
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.DialogFragment
import app.video.player.common.SettingsStore
import app.video.player.common.SleepTimerDialog
import app.video.player.filepicker.view.SubtitleDialog
import app.video.player.ui.adapters.AudioTracksAdapter
import com.evnotix.videoplayer.FakeMediaStore
import com.evnotix.videoplayer.FakeMediaStore.Companion.io
import com.evnotix.videoplayer.R
import com.evnotix.videoplayer.core.SleepTimer
import com.evnotix.videoplayer.core.database.NixonDatabase
import com.evnotix.videoplayer.models.ModelVideo
import com.evnotix.videoplayer.services.VideoService
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

/**
 * The player as the app starts it: VideoPlayerActivity bound to the real VideoService, playing a
 * queue of three silent 20 s WAV files. The audio renderer is off, so playback follows
 * Robolectric's clock.
 */
@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {
    /**
     * A fresh folder per test holds the generated WAV files and is deleted afterwards.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These getters are read again on each use, so they follow the controllers that start()
     * creates; player's !! fails if the service holds no player.
     */
    private val dao get() = NixonDatabase.instance.getDAO()
    private lateinit var videos: List<ModelVideo>
    private lateinit var serviceController: ServiceController<VideoService>
    private lateinit var controller: ActivityController<VideoPlayerActivity>
    private val service get() = serviceController.get()
    private val activity get() = controller.get()
    private val player get() = service.player!!
    /**
     * The preferences file where the tests find per-video positions under "<id>_time", the repeat
     * mode and the "bg" flag; mode 0 is MODE_PRIVATE.
     */
    private val prefs get() = app.getSharedPreferences("Files_Records", 0)

    /**
     * Writes a RIFF WAVE file: a 44-byte header for 8-bit mono PCM at 8000 samples per second,
     * then n = 8000 × 20 = 160000 data bytes. The RIFF size field, 36 + n, counts everything after
     * the first 8 bytes. Unsigned 8-bit samples of 128 sit at the midpoint, which is silence.
     */
    private fun wav(name: String): String {
        val n = 8000 * 20
        val b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1)
            .putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(n)
        repeat(n) { b.put(128.toByte()) }
        return File(tmp.root, name).apply { writeBytes(b.array()) }.path
    }

    @Before
    fun setUp() {
        FakeMediaStore.install()
        // Resets the preferences SettingsStore holds, so values from an earlier test do not carry
        // over.
        SettingsStore.sharedPreferences = null
        // Fixes the night mode so every test runs under the same theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        // The ids 1 to 3 matter: positions are saved per id, and current() is compared against
        // them.
        videos = (1..3).map { ModelVideo(it.toLong(), "v$it.wav", wav("v$it.wav"), tmp.root.path, "tmp") }
        // The queue holds all three videos with video 1 current, so playback begins on v1.wav.
        io { dao.insertVideos(videos); dao.setQueue(videos, videos[0]) }
    }

    private fun start() {
        // The service is created and started before the activity exists, so the player is ready
        // when the activity binds.
        serviceController = Robolectric.buildService(VideoService::class.java).create().startCommand(0, 0)
        service.trackSelector.setParameters(service.trackSelector.buildUponParameters().setRendererDisabled(1, true))
        // Robolectric does not route bindService by itself; registering the binder for this
        // component hands the activity the service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VideoService::class.java), service.binder)
        controller = Robolectric.buildActivity(VideoPlayerActivity::class.java).setup()
        // Setup returns only once playback is both ready and running, so every test begins
        // mid-play on video 1.
        until { player.playbackState == Player.STATE_READY && player.isPlaying }
    }

    @After
    fun tearDown() {
        // Guarded because a test that fails before start() leaves the field unset.
        if (this::serviceController.isInitialized) serviceController.destroy()
    }

    /** Advances Robolectric's clock in 10 ms steps until cond holds (at most 10 s of real time). */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("condition not reached")
            // Each pass advances the looper clock by 10 ms; the short real sleep lets work on
            // other threads move along between passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    /**
     * Lets the given real time pass while the looper keeps running; used to show that something
     * did not happen.
     */
    private fun step(ms: Long) {
        val end = System.currentTimeMillis() + ms
        until { System.currentTimeMillis() > end }
    }

    /**
     * Sends the broadcast from the app's own package; the other-app test shows the same action
     * from another package is ignored.
     */
    private fun send(action: String) = app.sendBroadcast(Intent(action))
    private fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!
    private fun click(id: Int) = view<View>(id).performClick()
    /**
     * current() is the id the service treats as current, while playing() is the file the player
     * has loaded; the two can differ briefly after a change, so tests wait for both.
     */
    private fun current() = service.currentVideo?.value?.id
    private fun playing() = player.currentMediaItem?.playbackProperties?.uri?.path
    /**
     * Clicks a toolbar menu item and runs whatever it posted.
     */
    private fun menu(id: Int) {
        shadowOf(activity).clickMenuItem(id)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Action "2" pauses, as the wait on playWhenReady shows; seeking only afterwards leaves the
     * paused player at an exact position for the gesture and loop checks.
     */
    private fun pausedAt(position: Long) {
        send("2")
        until { !player.playWhenReady }
        player.seekTo(position)
    }

    @Test
    fun currentVideoLoadsPlaysAndResumes() {
        // Saved positions: 5 s for video 1 and 15 s for video 2.
        prefs.edit().putLong("1_time", 5000).putLong("2_time", 15000).apply()
        start()
        assertEquals(videos[0].path, playing())
        assertSame(player, view<PlayerView>(R.id.player_view).player)
        // Starting playback also creates the "Background playing" channel and posts notification
        // id 2.
        assertTrue(NotificationManagerCompat.from(app).getNotificationChannel("Background playing") != null)
        assertTrue(shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).getNotification(2) != null)
        // the saved 5 s is restored and the position keeps being saved while it plays
        until { player.currentPosition >= 5000 && prefs.getLong("1_time", 0) > 5000 }
        // 15 s of 20 s leaves too little to resume: video 2 starts from 0
        send("5")
        // Waiting for READY on video 2 first means the 300 ms step measures play from whatever
        // start position was applied.
        until { playing() == videos[1].path && player.playbackState == Player.STATE_READY }
        step(300)
        assertTrue(player.currentPosition < 5000)
    }

    @Test
    fun nextWrapsAndPreviousStopsAtTheFirst() {
        start()
        // Action "4" on the first video keeps it current after 300 ms; "5" moves to video 2, and
        // "4" goes back to 1.
        send("4")
        step(300)
        assertEquals(1L, current())
        send("5")
        until { current() == 2L && playing() == videos[1].path }
        send("4")
        until { current() == 1L }
        // The next button moves forward just as action "5" does.
        view<View>(R.id.btn_next).performClick()
        until { current() == 2L }
        // Changing the current row in the database alone moves the service to video 3, so it
        // follows the stored queue; "5" from that last video wraps to video 1.
        io { dao.setCurrent(3) }
        until { current() == 3L }
        send("5")
        until { current() == 1L && playing() == videos[0].path }
    }

    @Test
    fun repeatModesCycleAndDecideTheEnd() {
        start()
        // Four presses of the shuffle button store 4, 3, 2 and 1, in that order.
        val modes = (1..4).map { click(R.id.btn_shuffle); prefs.getInt("repeatmode", 0) }
        assertEquals(listOf(4, 3, 2, 1), modes)

        // Sets the mode through SettingsStore, then seeks to the end so the current video
        // completes under that mode.
        fun end(mode: Int) {
            SettingsStore.setRepeatMode(app, mode)
            player.seekTo(player.duration)
        }
        // Mode 4 stops at the end on video 1, mode 2 replays video 1 from near 0, and mode 1 goes
        // on to video 2.
        end(4)
        until { player.playbackState == Player.STATE_ENDED }
        assertEquals(1L, current())
        end(2)
        until { player.playbackState == Player.STATE_READY && player.currentPosition < 1000 }
        assertEquals(1L, current())
        end(1)
        until { current() == 2L }
        // The new queue holds only video 3 while video 2 stays current; under mode 3, the end of
        // video 2 then moves to video 3.
        io { dao.setQueue(listOf(videos[2]), videos[1]) }
        until { service.queue?.value?.size == 1 }
        end(3)
        until { current() == 3L }
    }

    @Test
    fun oneVideoQueuePlaysAgainInRepeatModeOne() {
        // A one-item queue in mode 1 plays the same video again rather than stopping.
        io { dao.setQueue(listOf(videos[0]), videos[0]) }
        start()
        SettingsStore.setRepeatMode(app, 1)
        player.seekTo(player.duration)
        until { player.playbackState == Player.STATE_READY && player.isPlaying && player.currentPosition < 1000 }
    }

    @Test
    fun anotherAppsBroadcastsReachNeitherTheServiceNorTheScreen() {
        start()
        // Installs a second package so a context for it can be created; its "2" and "12"
        // broadcasts neither pause the player nor finish the activity, while the app's own "2"
        // still pauses.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "other.app" })
        val other = app.createPackageContext("other.app", 0)
        other.sendBroadcast(Intent("2"))
        other.sendBroadcast(Intent("12"))
        step(300)
        assertTrue(player.playWhenReady)
        assertFalse(activity.isFinishing)
        send("2")
        until { !player.playWhenReady }
    }

    @Test
    fun closingThePlayerUnbindsTheService() {
        start()
        controller.pause().stop().destroy()
        // After destroy, the activity's connection is no longer among the bound ones.
        assertFalse(shadowOf(app).boundServiceConnections.contains(activity.serviceConnection))
    }

    @Test
    fun favouriteTogglesTheRow() {
        start()
        val button = view<View>(R.id.btn_favourite)
        button.performClick()
        // Both the button state and row 1's favourite column, read back through the DAO, must
        // change.
        until { button.isActivated && io { dao.getVideosList() }.first { it.id == 1L }.isFavourite }
        button.performClick()
        until { !button.isActivated && !io { dao.getVideosList() }.first { it.id == 1L }.isFavourite }
    }

    @Test
    fun backgroundPlayKeepsPlayingWhenTheScreenStops() {
        start()
        // Turning background play on stores "bg" as true and checks the menu item; with it on,
        // stopping the screen leaves playWhenReady true after 200 ms, and with it off, stopping
        // pauses.
        menu(R.id.item_background)
        assertTrue(prefs.getBoolean("bg", false))
        assertTrue(view<Toolbar>(R.id.toolbar).menu.findItem(R.id.item_background).isChecked)
        controller.pause().stop()
        step(200)
        assertTrue(player.playWhenReady)
        // restart and resume bring the activity back to the foreground before the item is toggled
        // off.
        controller.restart().resume()
        menu(R.id.item_background)
        assertFalse(prefs.getBoolean("bg", true))
        controller.pause().stop()
        until { !player.playWhenReady }
    }

    @Test
    fun lockSwallowsTouchesAndBack() {
        start()
        click(R.id.btn_lock)
        val unlock = view<View>(R.id.btn_unlock)
        assertEquals(View.VISIBLE, unlock.visibility)
        // A down event at (10, 10): onTouch returns false while locked and true once unlocked, and
        // back finishes the activity only when unlocked.
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0)
        assertFalse(activity.onTouch(view(R.id.player_view), down))
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        unlock.performClick()
        assertEquals(View.GONE, unlock.visibility)
        assertTrue(activity.onTouch(view(R.id.player_view), down))
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun scaleModesCycle() {
        start()
        // The size is set on the service directly because the WAV files have no video track; after
        // the fourth press, Stretched, the surface must match the player view.
        service.videoWidth = 640
        service.videoHeight = 480
        val label = view<TextView>(R.id.tv_seeking)
        val texts = (1..4).map { click(R.id.btn_crop); label.text.toString().trim() }
        assertEquals(listOf("Cropped", "100%", "Fit", "Stretched"), texts)
        val view = view<PlayerView>(R.id.player_view)
        val surface = view.videoSurfaceView!!.layoutParams
        assertEquals(view.width to view.height, surface.width to surface.height)
    }

    @Test
    fun seekGesturesMoveThePosition() {
        start()
        pausedAt(5000)
        val seeking = view<TextView>(R.id.tv_seeking)
        // Double taps near the right edge and then the left edge: from 5000 ms the right tap gives
        // 15000 with the label 0:15, and the left tap returns to 5000, so each tap jumps 10 s.
        val width = activity.resources.displayMetrics.widthPixels.toFloat()
        activity.onDoubleTap(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, width - 1, 10f, 0), null)
        until { player.currentPosition == 15000L && service.positionLiveData.value == 15000L }
        assertEquals("0:15", seeking.text.toString())
        activity.onDoubleTap(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 10f, 0), null)
        until { player.currentPosition == 5000L }
        val first = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 100f, 0)
        // A horizontal scroll with distanceX 40 (finger moving 40 px left) moves back 500 ms to
        // 4500, and -40 moves forward again to 5000.
        activity.onScroll(first, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 60f, 100f, 0), 40f, 0f)
        until { player.currentPosition == 4500L }
        activity.onScroll(first, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 140f, 100f, 0), -40f, 0f)
        until { player.currentPosition == 5000L }
    }

    @Test
    fun abLoopJumpsBackToA() {
        start()
        pausedAt(1000)
        // With A-B repeat on, A is set at 1000 ms and B at 3000 ms, shown as 0:01 and 0:03; a seek
        // to 5000, past B, sends the player back to A.
        click(R.id.btn_ab_repeat)
        click(R.id.btn_set_a)
        player.seekTo(3000)
        click(R.id.btn_set_b)
        assertEquals("A 0:01", view<TextView>(R.id.tv_loop_start).text.toString())
        assertEquals("B 0:03", view<TextView>(R.id.tv_loop_end).text.toString())
        player.seekTo(5000)
        until { player.currentPosition == 1000L }
        click(R.id.btn_ab_repeat)
        // Turning repeat off resets both points to -1, and the A label goes back to --:--.
        until { service.loopStart == -1L && service.loopEnd == -1L }
        assertEquals("A --:--", view<TextView>(R.id.tv_loop_start).text.toString())
    }

    @Test
    fun subtitleFileReachesPlayUri() {
        start()
        // The picker lists File items, so picking Subs opens that folder and picking movie.srt
        // loads the file.
        val dir = File(Environment.getExternalStorageDirectory(), "Subs").apply { mkdirs() }
        File(dir, "movie.srt").writeText("1\n00:00:01,000 --> 00:00:02,000\nHello\n")
        menu(R.id.item_open_subtitle)
        val picker = activity.supportFragmentManager.fragments.filterIsInstance<SubtitleDialog>().single()
        val list = picker.dialog!!.window!!.decorView.find(ListView::class.java)!!
        fun pick(name: String) {
            val i = (0 until list.adapter.count).first { (list.adapter.getItem(it) as File).name == name }
            list.performItemClick(null, i, 0)
        }
        pick("Subs")
        pick("movie.srt")
        // The pick counts once a SubRip track appears among the player's current track groups.
        until {
            (0 until player.currentTrackGroups.length).any {
                player.currentTrackGroups[it].getFormat(0).sampleMimeType == "application/x-subrip"
            }
        }
    }

    @Test
    fun audioTrackPickSetsTheOverride() {
        start()
        // Waits until the service has listed audio tracks, so the sheet has rows to show.
        until { service.audioTracks!!.isNotEmpty() }
        menu(R.id.item_audio_tracks)
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<AudioTracksAdapter>().single()
        // Picking the first row must set a selection override for that track's renderer and its
        // track groups, and leave the renderer enabled.
        val track = service.audioTracks!![0]
        (sheet.view as ListView).performItemClick(null, 0, 0)
        val parameters = service.trackSelector.parameters
        val groups = service.trackSelector.currentMappedTrackInfo!!.getTrackGroups(track.rendererIndex)
        assertTrue(parameters.hasSelectionOverride(track.rendererIndex, groups))
        assertFalse(parameters.getRendererDisabled(track.rendererIndex))
    }

    @Test
    fun speedDialogSetsThePlayerSpeed() {
        start()
        click(R.id.btn_speed)
        val dialog = ShadowDialog.getLatestDialog()
        // Setting progress fires the SeekBar listener; progress 7 is expected to give speed 2.
        dialog.window!!.decorView.find(SeekBar::class.java)!!.progress = 7
        assertEquals(2f, player.playbackParameters.speed)
    }

    @Test
    fun brightnessAndVolumeDialogsSetTheWindowAndTheStream() {
        start()
        click(R.id.btn_brightness)
        // Brightness progress 40 gives a window brightness of 0.4; a long press on volume opens a
        // dialog where progress 3 sets the music stream to 3.
        ShadowDialog.getLatestDialog().window!!.decorView.find(SeekBar::class.java)!!.progress = 40
        assertEquals(0.4f, activity.window.attributes.screenBrightness)
        view<View>(R.id.btn_volume).performLongClick()
        ShadowDialog.getLatestDialog().window!!.decorView.find(SeekBar::class.java)!!.progress = 3
        assertEquals(3, (app.getSystemService(AUDIO_SERVICE) as AudioManager).getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun verticalDragsSetBrightnessAndVolume() {
        start()
        val audio = app.getSystemService(AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        val width = activity.resources.displayMetrics.widthPixels.toFloat()
        // Each drag moves up 300 px, from y 400 to y 100, at a fixed x; near the left edge it
        // raises brightness above 0, and near the right edge it raises volume above 5.
        fun drag(x: Float) = activity.onScroll(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 400f, 0),
            MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 100f, 0), 0f, 300f)
        drag(10f)
        assertTrue(activity.window.attributes.screenBrightness > 0f)
        drag(width - 10f)
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 5)
    }

    @Test
    fun muteNightCoverAndRotate() {
        start()
        val audio = app.getSystemService(AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        // One click on volume mutes, and a second restores the earlier level of 5.
        click(R.id.btn_volume)
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        click(R.id.btn_volume)
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        click(R.id.btn_night)
        assertEquals(View.VISIBLE, view<View>(R.id.player_night_cover).visibility)
        click(R.id.btn_night)
        assertEquals(View.GONE, view<View>(R.id.player_night_cover).visibility)
        click(R.id.btn_rotate)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
    }

    @Test
    fun onlineSubtitleSearchesTheVideoName() {
        start()
        menu(R.id.item_online_subtitle)
        // Confirming starts a view intent whose q parameter is the video name without its
        // extension, followed by "subtitles".
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        (dialog.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("v1 subtitles", shadowOf(activity).nextStartedActivity.data!!.getQueryParameter("q"))
    }

    @Test
    fun sleepTimerClosesThePlayerAndTheApp() {
        start()
        fun dialog(): AlertDialog {
            menu(R.id.item_sleeptimer)
            return activity.supportFragmentManager.fragments.filterIsInstance<SleepTimerDialog>().last().dialog as AlertDialog
        }
        // Picking the first item sets a timer; pressing the positive button of the reopened dialog
        // cancels it, leaving no instance and willRunOn at -1.
        dialog().listView.performItemClick(null, 0, 0)
        // A pending timer can be cancelled, and a new one set.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(SleepTimer.isInstanceEmpty && SleepTimer.willRunOn == -1L)
        dialog().listView.performItemClick(null, 0, 0)
        // The first item is 15 minutes, so willRunOn minus scheduledOn is 900000 ms; cancelling
        // the task and calling run fires it at once, so the activity finishes, the service stops
        // itself and a "17" broadcast is sent.
        val task = SleepTimer.instance!!
        assertEquals(15 * 60000L, SleepTimer.willRunOn - SleepTimer.scheduledOn)
        task.cancel()
        task.run()
        until { activity.isFinishing && shadowOf(service).isStoppedBySelf }
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "17" })
    }
}

/**
 * Depth-first search of a view and its descendants for the first view of the given type, or null
 * if there is none; the dialog SeekBar and ListView are found this way without ids.
 */
private fun <T : View> View.find(type: Class<T>): T? =
    if (type.isInstance(this)) type.cast(this)
    else (0 until ((this as? android.view.ViewGroup)?.childCount ?: 0)).firstNotNullOfOrNull { (this as android.view.ViewGroup).getChildAt(it).find(type) }

/*
 * Runs the full-screen video player screen. It binds to VideoService for playback, and it turns
 * taps, swipes, buttons and menu items into changes to that service, the music-stream volume, the
 * window brightness and the layout of the video surface. Playback state comes back through the
 * service's LiveData, which is observed in onServiceConnected. Commands go out either as
 * broadcasts with numeric action strings or as direct calls on the bound service. Views are looked
 * up once and kept by findViewCached, and one main-thread Handler schedules hideOverlayRunnable.
 * The service is started and bound in onResume, the finish receiver is registered in onStart, and
 * both are released in onDestroy.
 */
package com.evnotix.videoplayer.tabVideo

import android.app.Dialog
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.media.AudioManager
import android.media.audiofx.AudioEffect
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.util.Rational
import android.view.GestureDetector
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager
import androidx.room.Room

import app.speed.ui.dialog.SpeedDialog
import app.video.player.BrightnessDialog
import app.video.player.abrepeat.AbRepeatController
import app.video.player.common.SettingsStore
import app.video.player.common.SleepTimerDialog
import app.video.player.common.VolumeDialog
import app.video.player.dialogs.AudioTracksDialog
import app.video.player.filepicker.model.PickerConfig
import app.video.player.filepicker.model.SubtitleType
import app.video.player.filepicker.view.SubtitleDialog
import app.video.player.ui.SubtitleListener
import app.video.player.ui.VideoSizeObserver
import app.video.player.ui.adapters.AudioTracksAdapter
import app.video.player.ui.gesture.AspectTouchListener
import app.video.player.ui.subtitle.OnlineSubtitleDialog

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.snackbar.Snackbar
import com.evnotix.videoplayer.R
import com.evnotix.videoplayer.core.NixonUtils
import com.evnotix.videoplayer.core.database.NixonDatabase
import com.evnotix.videoplayer.models.ModelVideo
import com.evnotix.videoplayer.services.VideoService

import java.util.Collections

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Acts as its own click, gesture, touch and scale-mode listener, so every input path on this
 * screen ends in a method of this class and shares the state fields below.
 */
class VideoPlayerActivity : AppCompatActivity(), View.OnClickListener, GestureDetector.OnGestureListener,
    View.OnTouchListener, AspectTouchListener.ScaleModeListener {
    /**
     * Set only by the currentVideo observer in onServiceConnected. It stays null until the service
     * reports a video, and it is read by the favourite button and the online subtitle dialog.
     */
    var currentVideo: ModelVideo? = null
    /**
     * True from onStop until the next onResume. onPictureInPictureModeChanged reads it to decide
     * between finishing and unlocking when PiP ends.
     */
    var stopped = false
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. Most callers use ?. on
     * it, but showScaleMode uses !!, and its catch turns the resulting exception into an error
     * snackbar.
     */
    var videoService: VideoService? = null
    /**
     * Built in onCreate, registered in onStart and unregistered in onDestroy. When it receives
     * either of its actions it simply finishes the activity.
     */
    var finishReceiver: BroadcastReceiver? = null
    /**
     * Created in onCreate with this activity as the listener. onTouch feeds it only after the lock
     * check and the multi-touch checks have passed.
     */
    var gestureDetector: GestureDetector? = null
    /**
     * Screen size in pixels. onScroll and onDoubleTap re-read it from the display metrics on every
     * call, so a rotation is picked up before halfScreenWidth splits the screen into a left half
     * and a right half.
     */
    var screenWidth = 0
    var screenHeight = 0
    var halfScreenWidth = 0
    /**
     * Main-looper handler for delayed UI work. Several callers clear all of its callbacks and
     * messages at once, which cancels every pending hide and also the delayed scale reset posted
     * by onConfigurationChanged.
     */
    var handler: Handler? = null
    /**
     * Maximum of the music stream. It is refreshed on each volume swipe and serves both as the
     * volume seek bar's max and as the upper clamp.
     */
    var maxVolume = 0
    /**
     * Built in onCreate on the player's TextureView. It stays null if the surface is not a
     * TextureView, and onTouch then skips forwarding events to it.
     */
    var surfaceTouchListener: AspectTouchListener? = null
    /**
     * Created lazily by findViewCached and maps each view id to the view found for it.
     */
    var viewCache: HashMap<Int, View?>? = null

    /**
     * Margin in pixels by which one scroll axis must beat the other. With distanceX 10 and
     * distanceY 6, 10 > 6 + 3, so the move is horizontal; with distanceX 8 and distanceY 6,
     * neither branch runs.
     */
    val touchSlop = 3

    /**
     * While locked, onTouch ignores every touch and onBackPressed shows a toast instead of leaving
     * the screen.
     */
    var lockMode = LockMode.modeUnlocked

    enum class LockMode {
        modeLocked, modeUnlocked
    }

    /**
     * Recomputed on every touch event from that event's pointer count.
     */
    var touchMode = TouchMode.singleFinger

    enum class TouchMode {
        singleFinger, multiFinger
    }

    /**
     * Window brightness captured at the first brightness step of a swipe. -1 means it has not been
     * captured for the current gesture; onTouch resets it to -1 on ACTION_UP.
     */
    var brightness = -1f
    /**
     * Music-stream volume captured at the first volume step of a swipe. -1 means it has not been
     * captured yet; onTouch resets it to -1 on ACTION_UP.
     */
    var startVolume = -1
    /**
     * Time in milliseconds of the last event with more than one pointer. It is -1 until the first
     * multi-touch and is never set back to -1 afterwards.
     */
    var lastMultiTouchTime = -1L
    /**
     * Current surface scale mode. showScaleMode reads it and then advances it, so from the initial
     * Stretch the first crop press applies Cropped.
     */
    var scaleMode = ScaleMode.Stretch

    enum class ScaleMode {
        Fit, Stretch, HundredPercent, Cropped
    }

    /**
     * Music-stream volume saved when muting and restored when unmuting. 3 is only the starting
     * value.
     */
    var savedVolume = 3
    /**
     * Starts unmuted, so the first press on the volume button mutes. A volume swipe above 0 also
     * flips it back to unmuted.
     */
    var volumeState = VolumeState.unmuted

    enum class VolumeState {
        muted, unmuted
    }

    /**
     * Connects the bound service to this screen. The player goes into the PlayerView, an
     * AbRepeatController is built on the A-B layout, and LiveData observers keep the A-B button,
     * the favourite button, the PiP actions, the video size and the seek text in step. Each
     * observe call has its own try, so one failure does not skip the rest.
     */
    val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast requires the binder returned by VideoService to be its LocalBinder.
            val binder = service as VideoService.LocalBinder
            val boundService = binder.getService()
            videoService = boundService
            val abRepeatLayout = findViewById<View>(R.id.layout_ab_repeat)
            // Constructed only for the work its constructor does; no reference to it is kept here.
            AbRepeatController(this@VideoPlayerActivity, boundService, abRepeatLayout)
            try {
                // The A-B button's activated state mirrors loopEnabled, and a null value counts as
                // off.
                videoService?.loopEnabled?.observe(this@VideoPlayerActivity, Observer<Boolean> { enabled ->
                    (findViewCached(R.id.btn_ab_repeat) as ImageView).isActivated = enabled == true
                })
            } catch (ignored: Throwable) {
            }
            val playerView = findViewCached(R.id.player_view) as PlayerView
            playerView.player = videoService?.player
            try {
                // Each new video updates currentVideo and the favourite icon. The favourite button
                // writes only to the database, so its icon changes only when this LiveData emits
                // again.
                videoService?.currentVideo?.observe(this@VideoPlayerActivity, Observer<ModelVideo?> { video ->
                    currentVideo = video
                    (findViewCached(R.id.btn_favourite) as ImageView).isActivated = video?.isFavourite == true
                })
            } catch (e: Exception) {
                // Only logged, so the remaining observers are still registered.
                e.printStackTrace()
            }
            try {
                videoService?.isPlaying?.observe(this@VideoPlayerActivity, Observer<Boolean> {
                    // Each play or pause refreshes the PiP toggle icon.
                    // updatePictureInPictureActions does nothing outside PiP or above API 29.
                    updatePictureInPictureActions()
                })
            } catch (ignored: Throwable) {
            }
            try {
                // VideoSizeObserver is given this activity and is called on each change of the
                // video width.
                videoService?.videoWidthLiveData?.observe(this@VideoPlayerActivity, VideoSizeObserver(this@VideoPlayerActivity))
            } catch (ignored: Exception) {
            }
            try {
                // Each position update is written into tv_seeking through formatTime. The text is
                // visible only while a gesture overlay shows it.
                videoService?.positionLiveData?.observe(this@VideoPlayerActivity, Observer<Long> { position ->
                    (findViewCached(R.id.tv_seeking) as TextView).text = formatTime(position)
                })
            } catch (ignored: Throwable) {
            }
            // Sent once the player and all observers are attached.
            sendBroadcast(Intent("1"))
        }

        override fun onServiceDisconnected(componentName: ComponentName?) {
            // Only the reference is dropped. The observers stay registered until the activity's
            // lifecycle ends them.
            videoService = null
        }
    }

    /**
     * Hides every gesture overlay and clears the seek text. Callers post it after showing an
     * overlay and clear pending runs first, so a new gesture keeps its overlay up.
     */
    val hideOverlayRunnable: Runnable = Runnable {
        // A view missing from the layout would make a cast fail; that exception is swallowed.
        try {
            (findViewCached(R.id.seekbar_volume) as SeekBar).visibility = View.GONE
            (findViewCached(R.id.seekbar_brightness) as SeekBar).visibility = View.GONE
            (findViewCached(R.id.tv_seeking) as TextView).visibility = View.GONE
            (findViewCached(R.id.tv_brightness) as TextView).visibility = View.GONE
            (findViewCached(R.id.tv_volume) as TextView).visibility = View.GONE
            (findViewCached(R.id.tv_seeking) as TextView).text = ""
        } catch (ignored: Exception) {
        }
    }

    /**
     * Sets up the layout, the listeners and the touch handling. The service is bound only later,
     * in onResume, so videoService is still null throughout this method.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forces the night theme at app level, not just for this screen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        setContentView(R.layout.activity_video_player)
        // An empty title, so the toolbar shows only its own views once it becomes the action bar.
        this.setTitle("")
        val myToolbar = findViewCached(R.id.toolbar) as Toolbar
        this.setSupportActionBar(myToolbar)
        (findViewCached(R.id.btn_rotate) as ImageView).setOnClickListener(this)
        (findViewCached(R.id.btn_pip) as ImageView).setOnClickListener(this)
        // enterPictureInPictureMode needs API 26, so the PiP button is hidden on older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            (findViewCached(R.id.btn_pip) as ImageView).visibility = View.GONE
        }
        (findViewCached(R.id.btn_speed) as ImageView).setOnClickListener(this)
        (findViewCached(R.id.tv_name) as TextView).setOnClickListener(this)
        (findViewCached(R.id.btn_lock) as ImageView).setOnClickListener(this)
        (findViewCached(R.id.btn_prev) as ImageButton).setOnClickListener(this)
        (findViewCached(R.id.btn_next) as ImageButton).setOnClickListener(this)
        (findViewCached(R.id.btn_crop) as ImageView).setOnClickListener(this)
        (findViewCached(R.id.btn_unlock) as ImageView).setOnClickListener(this)
        (findViewCached(R.id.btn_shuffle) as ImageView).setOnClickListener(this)
        (findViewCached(R.id.btn_volume) as ImageView).setOnClickListener(this)
        (findViewCached(R.id.btn_night) as ImageView).setOnClickListener(this)
        (findViewCached(R.id.btn_ab_repeat) as ImageView).setOnClickListener(this)
        (findViewCached(R.id.btn_brightness) as ImageView).setOnClickListener(this)
        (findViewCached(R.id.btn_volume) as ImageView).setOnLongClickListener {
            // A long press opens the volume dialog instead of toggling mute. Returning true keeps
            // the normal click from firing as well.
            VolumeDialog(this, windowManager).show()
            true
        }
        // GestureDetector calls back into this activity's OnGestureListener methods, for example
        // onScroll.
        this.gestureDetector = GestureDetector(this, this)
        (findViewCached(R.id.player_view) as PlayerView).setOnTouchListener(this)
        // Every delayed overlay hide and the scale reset run on this main-thread handler.
        this.handler = Handler(Looper.getMainLooper())
        val customController = findViewCached(R.id.custom_controller) as RelativeLayout
        // Window insets can only be handled once the controller is in a window, so the listener is
        // installed when it is attached.
        customController.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View?) {
                setupInsetsListener()
            }

            override fun onViewDetachedFromWindow(v: View?) {
            }
        })
        (findViewCached(R.id.player_view) as PlayerView).setControllerVisibilityListener(
            PlayerControlView.VisibilityListener { visibility ->
                if (visibility == View.GONE) {
                    // Hiding the controller hides the system bars, and showing it clears the flags
                    // so the bars come back.
                    try {
                        // Immersive full screen: the status and navigation bars are hidden, and
                        // the layout is kept stable behind them.
                        findViewCached(R.id.player_view)?.systemUiVisibility =
                            View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN or
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    } catch (ignored: Exception) {
                    }
                } else {
                    // Zero clears every flag set in the branch above.
                    findViewCached(R.id.player_view)?.systemUiVisibility = 0
                }
            })
        try {
            // The cast fails if the player's surface is not a TextureView. The empty catch then
            // leaves surfaceTouchListener null.
            val surfaceView = (findViewCached(R.id.player_view) as PlayerView).videoSurfaceView as TextureView
            this.surfaceTouchListener =
                AspectTouchListener(surfaceView, false, true).also { it.listener = this }
        } catch (e: Exception) {
        }

        // SettingsStore.sharedPreferences may still be unset. Every reader in this class fills it
        // with the same file before using it.
        if (SettingsStore.sharedPreferences == null) {
            SettingsStore.sharedPreferences = getSharedPreferences("Files_Records", MODE_PRIVATE)
        }
        val preferences = SettingsStore.sharedPreferences
        // Reads the stored repeat mode with a default of 1. The value 4 is used only if the
        // preferences object is still null.
        showRepeatMode(preferences?.getInt("repeatmode", 1) ?: 4)
        // Created here so it exists before onStart registers it and before onDestroy unregisters
        // it with !!.
        finishReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                try {
                    this@VideoPlayerActivity.finish()
                } catch (ignored: Throwable) {
                }
            }
        }
        (findViewCached(R.id.btn_close_ad) as ImageView).setOnClickListener {
            if (SettingsStore.sharedPreferences == null) {
                SettingsStore.sharedPreferences = getSharedPreferences("Files_Records", MODE_PRIVATE)
            }
            // Records when the pause cover was closed, as epoch milliseconds, then hides the
            // cover.
            SettingsStore.sharedPreferences?.edit()?.putLong("key_ad_closed", System.currentTimeMillis())?.apply()
            (findViewCached(R.id.player_pause_ad_cover) as RelativeLayout).visibility = View.GONE
        }
        (findViewCached(R.id.btn_ab_repeat) as ImageView).setOnLongClickListener {
            // A long press shows the A-B repeat layout; a short press toggles looping through
            // onClick.
            val abRepeatLayout = findViewById<View>(R.id.layout_ab_repeat)
            abRepeatLayout.visibility = View.VISIBLE
            true
        }

        val loopRepeatLayout = findViewById<View>(R.id.layout_ab_repeat)
        // No ScaleModeListener is assigned to this listener here, unlike the surface listener.
        val layoutTouchListener = AspectTouchListener(loopRepeatLayout, false, true)
        loopRepeatLayout.setOnTouchListener(layoutTouchListener)

        (findViewCached(R.id.btn_back) as ImageView).setOnClickListener {
            // Goes through the dispatcher, so the locked check in onBackPressed also applies to
            // this button.
            onBackPressedDispatcher.onBackPressed()
        }
        (findViewCached(R.id.btn_favourite) as ImageView).setOnClickListener {
            // A favourite video is removed from favourites; otherwise it is added. A null
            // currentVideo writes nothing. The writes run on the IO dispatcher in a new scope that
            // is not tied to the activity.
            val video = currentVideo
            if (video != null && video.isFavourite) {
                CoroutineScope(Dispatchers.IO).launch {
                    obtainDatabase(this@VideoPlayerActivity).getDAO().removeFavourite(video.id)
                }
            } else {
                CoroutineScope(Dispatchers.IO).launch {
                    if (video != null) {
                        obtainDatabase(this@VideoPlayerActivity).getDAO().addFavourite(video.id)
                    }
                }
            }
        }

        // Apply the orientation chosen in the settings
        val defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Defaults to "sensor" when no orientation has been chosen.
        val orientation = defaultPreferences.getString(
            getString(R.string.key_orientation),
            "sensor"
        )

        // "system" and any unknown value leave the requested orientation as it is.
        if (orientation != null) {
            when (orientation) {
                "portrait" -> setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                "landscape" -> setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                "sensor" -> setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR)
                "system" -> {}
                else -> {}
            }
        }
    }

    /**
     * Inflates the player menu and checks the background item from the bg preference. The
     * background item calls invalidateOptionsMenu so that this runs again with the new value.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.menuInflater.inflate(R.menu.player_menu, menu)
        if (menu != null) {
            val menuItem = menu.findItem(R.id.item_background)
            if (menuItem != null) {
                if (SettingsStore.sharedPreferences == null) {
                    SettingsStore.sharedPreferences = getSharedPreferences("Files_Records", MODE_PRIVATE)
                }
                val isChecked = SettingsStore.sharedPreferences?.getBoolean("bg", false) ?: false
                menuItem.setChecked(isChecked)
            }
        }
        return true
    }

    /**
     * Items that open a plain dialog fragment set f and fall through to the show call at the end.
     * Every other branch returns on its own, so f is non-null when that call runs.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        var f: DialogFragment? = null
        when (id) {
            R.id.item_audio_tracks -> {
                // Null when the service is not bound; the dialog is then given null tracks.
                val audioTracks = videoService?.audioTracks
                val tracksDialog = AudioTracksDialog()
                tracksDialog.tracks = audioTracks
                tracksDialog.listener = object : AudioTracksDialog.Listener {
                    // Replaces any override on the chosen renderer with one that selects track 0
                    // of the chosen group. For groupIndex 2 this is SelectionOverride(2, 0). The
                    // id argument is not used.
                    override fun onTrackSelected(id: String?, rendererIndex: Int, groupIndex: Int) {
                        // Without a bound service nothing changes.
                        val service = videoService ?: return
                        val mappedTrackInfo = service.trackSelector?.currentMappedTrackInfo
                        val parameters = service.trackSelector?.parameters
                        val builder = parameters?.buildUpon()
                        if (builder != null) {
                            // Clearing first removes overrides on every group of this renderer,
                            // and re-enabling undoes any earlier disable.
                            builder.clearSelectionOverrides(rendererIndex)
                            builder.setRendererDisabled(rendererIndex, false)
                        }

                        val tracks = intArrayOf(0)
                        val selectionOverride = SelectionOverride(groupIndex, *tracks)
                        if (mappedTrackInfo != null) {
                            val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                            if (trackGroups != null && builder != null) {
                                builder.setSelectionOverride(rendererIndex, trackGroups, selectionOverride)
                            }
                        }

                        if (builder != null) {
                            // A change to the builder takes effect only when the built parameters
                            // are set back on the selector.
                            videoService?.trackSelector?.setParameters(builder.build())
                        }
                    }
                }
                // The adapter receives the dialog and is the object that gets shown.
                val sheet = AudioTracksAdapter(tracksDialog)
                tracksDialog.sheet = sheet
                sheet.show(this.supportFragmentManager, "Audio tracks")
                return true
            }

            R.id.item_background -> {
                if (SettingsStore.sharedPreferences == null) {
                    SettingsStore.sharedPreferences = getSharedPreferences("Files_Records", MODE_PRIVATE)
                }
                val backgroundPlay = !(SettingsStore.sharedPreferences?.getBoolean("bg", false) ?: false)

                SettingsStore.sharedPreferences?.edit()?.putBoolean("bg", backgroundPlay)?.apply()
                invalidateOptionsMenu()
                return true
            }

            R.id.item_equilizer -> {
                // 0 when the service, the player or its audio component is missing.
                val sessionId: Int = videoService?.player?.audioComponent?.audioSessionId ?: 0
                // Only ERROR_BAD_VALUE shows the cannot-open toast. Any other id, 0 included, goes
                // into the panel intent.
                if (sessionId == AudioEffect.ERROR_BAD_VALUE) {
                    showToast(this, R.string.cant_open_eq)
                } else {
                    try {
                        val intent = Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL)
                        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, packageName)
                        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId)
                        intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC)
                        // The request code 0 result is not handled anywhere in this class.
                        this.startActivityForResult(intent, 0)
                        return true
                    } catch (e: ActivityNotFoundException) {
                        // No installed activity answers the effect panel intent.
                        showToast(this, R.string.no_eq)
                    }
                }
                return true
            }

            R.id.item_online_subtitle -> f = OnlineSubtitleDialog(currentVideo)
            R.id.item_open_subtitle -> {
                // The subtitle picker starts browsing at the root of external storage.
                val rootPath = Environment.getExternalStorageDirectory().absolutePath
                val filter = PickerConfig.SubtitleFilter()
                filter.rootPath = rootPath
                val types = arrayOf(
                    SubtitleType(".srt", R.drawable.ic_cc),
                    SubtitleType(".ssa", R.drawable.ic_cc),
                    SubtitleType(".ass", R.drawable.ic_cc),
                    SubtitleType(".xml", R.drawable.ic_cc),
                    SubtitleType(".ttml", R.drawable.ic_cc),
                    SubtitleType(".dfxp", R.drawable.ic_cc),
                    SubtitleType(".sub", R.drawable.ic_cc),
                    SubtitleType(".vtt", R.drawable.ic_cc)
                )
                // fileTypes may start out null. It is created here so the eight subtitle
                // extensions can be appended to it.
                if (filter.fileTypes == null) {
                    filter.fileTypes = ArrayList()
                }
                Collections.addAll(filter.fileTypes, *types)
                val config = filter.build()
                // Given this activity and set as the dialog's listener.
                val listener = SubtitleListener(this)
                val dialog = SubtitleDialog()
                dialog.listener = listener
                dialog.config = config
                dialog.show(this.supportFragmentManager, null)
                return true
            }

            R.id.item_setting_subtitle -> {
                val intent = Intent(Settings.ACTION_CAPTIONING_SETTINGS)
                // The player finishes once the settings open, and stays open if they cannot be
                // opened.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                try {
                    this.startActivity(intent)
                    this.finish()
                } catch (e: Exception) {
                    showToast(this, R.string.setting_not_found)
                }
                return true
            }

            // Shown by the shared call at the end of the method.
            R.id.item_sleeptimer -> f = SleepTimerDialog()
            else -> return true
        }

        // Reached only from the online subtitle and sleep timer branches, both of which set f.
        f!!.show(this.supportFragmentManager, "")
        return true
    }

    /**
     * Starts the service before binding to it, so the service keeps running under its own start
     * and not only through the binding.
     */
    override fun onResume() {
        super.onResume()
        // Cleared here and set again in onStop.
        this.stopped = false
        this.startService(Intent(this, VideoService::class.java))
        this.bindService(
            Intent(this, VideoService::class.java),
            this.serviceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    override fun onStart() {
        super.onStart()
        // The filter holds exactly the two actions that finish this screen.
        val filter = IntentFilter()
        filter.addAction("17")
        filter.addAction("12")
        // Either action finishes the activity. The receiver is registered here and removed only in
        // onDestroy. The signature permission keeps other apps' broadcasts out.
        this.registerReceiver(this.finishReceiver, filter, NixonUtils.CONTROL_PERMISSION, null)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onStart. finishReceiver was assigned in onCreate.
        unregisterReceiver(this.finishReceiver!!)
        // One unbind releases every bind that onResume made with this connection.
        unbindService(this.serviceConnection)
    }

    /**
     * Below API 24 the background check runs here. From API 24 it moves to onStop, since a paused
     * activity can still be visible in multi-window mode. Broadcast "16" is sent unless background
     * play (bg) is on.
     */
    override fun onPause() {
        super.onPause()
        Log.d("MY_DEBUG_TAG", "onPause player acitivity")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (SettingsStore.sharedPreferences == null) {
                SettingsStore.sharedPreferences = getSharedPreferences("Files_Records", MODE_PRIVATE)
            }

            if (!(SettingsStore.sharedPreferences?.getBoolean("bg", false) ?: false)) {
                this.sendBroadcast(Intent("16"))
            }
        }
    }

    /**
     * Marks the screen stopped, then runs the API 24+ version of onPause's background check.
     */
    override fun onStop() {
        super.onStop()
        Log.d("MY_DEBUG_TAG", "onStop player acitivity")
        this.stopped = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (SettingsStore.sharedPreferences == null) {
                SettingsStore.sharedPreferences = getSharedPreferences("Files_Records", MODE_PRIVATE)
            }

            if (!(SettingsStore.sharedPreferences?.getBoolean("bg", false) ?: false)) {
                this.sendBroadcast(Intent("16"))
            }
        }
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        // Reapply the insets once the activity leaves multi-window mode
        if (!isInMultiWindowMode) {
            setupInsetsListener()
        }
    }

    /**
     * Hides the controller and asks for a new layout. One second later it sets scaleMode to
     * HundredPercent, and showScaleMode advances that to Fit, which sizes the surface for the new
     * dimensions without showing the label.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        (findViewCached(R.id.player_view) as PlayerView).hideController()

        findViewCached(R.id.player_view)?.requestLayout()

        // Re-apply the scale mode once the new layout is in place
        handler?.postDelayed({
            // Rebuilds the menu, so the background item is re-checked from the preference.
            this.invalidateOptionsMenu()
            this.scaleMode = ScaleMode.HundredPercent
            this.showScaleMode(false)
        }, 1000)
    }

    /**
     * Installs an insets listener on the custom controller. It is skipped in PiP, where the small
     * window should not be padded.
     */
    fun setupInsetsListener() {
        // Only apply margins if NOT in PiP
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && this.isInPictureInPictureMode) {
            return
        }

        try {
            val customController = findViewCached(R.id.custom_controller)
            // Setting the listener again replaces the previous one, so repeated calls from attach
            // and multi-window changes do not stack.
            customController?.setOnApplyWindowInsetsListener { _, insets ->
                // Pad the controller by the system window insets
                val controller = findViewCached(R.id.custom_controller)
                controller?.setPadding(
                    insets?.systemWindowInsetLeft ?: 0,
                    insets?.systemWindowInsetTop ?: 0,
                    insets?.systemWindowInsetRight ?: 0,
                    insets?.systemWindowInsetBottom ?: 0
                )

                // Apply the same insets as margins to the unlock button
                val unlockBtn = findViewCached(R.id.btn_unlock) as ImageView
                val unlockParams = unlockBtn.layoutParams as ConstraintLayout.LayoutParams
                unlockParams.setMargins(
                    insets?.systemWindowInsetLeft ?: 0,
                    insets?.systemWindowInsetTop ?: 0,
                    insets?.systemWindowInsetRight ?: 0,
                    insets?.systemWindowInsetBottom ?: 0
                )
                unlockBtn.layoutParams = unlockParams

                // The insets are consumed once the controller's padding and the unlock button's
                // margins have been set from them.
                insets?.consumeSystemWindowInsets()!!
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Entering PiP locks the screen and installs the PiP actions. Leaving it finishes a stopped
     * activity and unlocks a visible one.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        if (isInPictureInPictureMode) {
            // lock the controls while in pip; the mode is now active, so the actions can be set
            this.onClick(this.findViewById<View?>(R.id.btn_lock))
            this.updatePictureInPictureActions()
            (findViewCached(R.id.btn_unlock) as ImageView).visibility = View.GONE
        } else {
            // Leaving PiP while stopped finishes the screen; leaving it while visible restores the
            // controls.
            if (this.stopped) {
                this.finish()
            } else {
                this.onClick(findViewCached(R.id.btn_unlock))
            }
        }
    }

    // Switches to the next scale mode: Fit -> Stretch -> Cropped -> 100% -> Fit
    fun showScaleMode(updateText: Boolean) {
        try {
            // Clears every pending handler task first, including a scheduled overlay hide and the
            // delayed reset from onConfigurationChanged.
            this.handler?.removeCallbacksAndMessages(null)
            if (updateText) {
                (findViewCached(R.id.tv_seeking) as TextView).visibility = View.VISIBLE
            }

            val playerView = findViewCached(R.id.player_view) as PlayerView
            // Only the surface's layout params change. The PlayerView keeps its own size, and the
            // surface is centred inside it further down.
            val layoutParams = playerView.videoSurfaceView!!.layoutParams

            when (scaleMode) {
                // Fit becomes Stretch: the surface takes the player view's full size whatever the
                // video's aspect ratio.
                ScaleMode.Fit -> {
                    (findViewCached(R.id.tv_seeking) as TextView).text = "  Stretched  "
                    layoutParams.height = playerView.height
                    layoutParams.width = playerView.width
                    scaleMode = ScaleMode.Stretch
                    Log.d("MY_DEBUG_TAG", "Stretched")
                }

                // Stretch becomes Cropped, which fills the longer side of the view and lets the
                // other side overflow. In a 1920x1080 landscape view a 640x480 video gets width
                // 1920 and height 1920 * 0.75 = 1440, so the centred surface is cut off at the top
                // and bottom.
                ScaleMode.Stretch -> {
                    (findViewCached(R.id.tv_seeking) as TextView).text = "  Cropped  "
                    if (playerView.width > playerView.height) {
                        val videoHeight = videoService!!.videoHeight
                        val videoWidth = videoService!!.videoWidth
                        val width = playerView.width.toFloat()
                        val ratio = videoHeight.toFloat() / videoWidth
                        val height = ratio * width
                        layoutParams.height = height.toInt()
                        layoutParams.width = width.toInt()
                        Log.d(
                            "MY_DEBUG_TAG",
                            "height " + height + "    and width  " + width +
                                "       R " + ratio + "   videoWidth " + videoWidth
                        )
                    } else {
                        // Portrait: the height is filled instead. In a 1080x2200 view a 1920x1080
                        // video gets width 2200 * 1.777 = 3911.
                        layoutParams.height = playerView.height
                        val ratio = videoService!!.videoWidth.toFloat() / videoService!!.videoHeight
                        layoutParams.width = (ratio * playerView.height).toInt()
                    }
                    scaleMode = ScaleMode.Cropped
                    Log.d("MY_DEBUG_TAG", "Cropped")
                }

                // HundredPercent becomes Fit, which keeps the aspect ratio inside the view. In a
                // 1920x1080 landscape view a 640x480 video gets height 1080 and width 1080 * 1.333
                // = 1440.
                ScaleMode.HundredPercent -> {
                    (findViewCached(R.id.tv_seeking) as TextView).text = "  Fit  "
                    if (playerView.width > playerView.height) {
                        layoutParams.height = playerView.height
                        val ratio = videoService!!.videoWidth.toFloat() / videoService!!.videoHeight
                        layoutParams.width = (playerView.height * ratio).toInt()
                    } else {
                        // Portrait: in a 1080x2200 view a 1920x1080 video gets width 1080 and
                        // height 1080 * 0.5625 = 607.
                        layoutParams.width = playerView.width
                        val ratio = videoService!!.videoHeight.toFloat() / videoService!!.videoWidth
                        layoutParams.height = (playerView.width * ratio).toInt()
                    }
                    scaleMode = ScaleMode.Fit
                }

                ScaleMode.Cropped -> {
                    (findViewCached(R.id.tv_seeking) as TextView).text = "  100%  "
                    // Cropped becomes HundredPercent. Each axis takes the smaller of the video
                    // size and the view size, so a 640x480 video in a 1920x1080 view is shown at
                    // 640x480.
                    layoutParams.height = if (videoService!!.videoHeight < playerView.height) {
                        videoService!!.videoHeight
                    } else {
                        playerView.height
                    }
                    layoutParams.width = if (videoService!!.videoWidth < playerView.width) {
                        videoService!!.videoWidth
                    } else {
                        playerView.width
                    }
                    scaleMode = ScaleMode.HundredPercent
                    Log.d("MY_DEBUG_TAG", "100%")
                }
            }

            (layoutParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER
            (findViewCached(R.id.player_view) as PlayerView).videoSurfaceView!!.layoutParams = layoutParams
            (findViewCached(R.id.player_view) as PlayerView).videoSurfaceView?.scaleX = 1f
            (findViewCached(R.id.player_view) as PlayerView).videoSurfaceView?.scaleY = 1f
            // Hides the label after 300 ms. The label is shown only when updateText is true.
            handler!!.postDelayed(hideOverlayRunnable, 300)
        } catch (e: Exception) {
            // Any failure ends up here, including the exception from videoService!! when the
            // service is not bound.
            Snackbar.make(
                findViewCached(R.id.player_view) as PlayerView,
                "error occurred " + e.message,
                Snackbar.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Part of the ScaleModeListener interface that this activity registers on the surface's
     * AspectTouchListener. The half of the screen under the tap decides which broadcast is sent,
     * and the seek text is kept up for 700 ms.
     */
    override fun onDoubleTap(event: MotionEvent?, view: View?) {
        val metrics: DisplayMetrics = resources.displayMetrics
        screenHeight = metrics.heightPixels
        screenWidth = metrics.widthPixels
        halfScreenWidth = screenWidth / 2
        if (event != null) {
            // A tap exactly on the centre line matches neither branch and does nothing.
            if (event.x < halfScreenWidth.toFloat()) {
                this.handler?.removeCallbacksAndMessages(null)
                (findViewCached(R.id.tv_seeking) as TextView).visibility = View.VISIBLE
                this.sendBroadcast(Intent("25"))
                this.handler?.postDelayed(this.hideOverlayRunnable, 700)
            } else if (event.x > halfScreenWidth.toFloat()) {
                this.handler?.removeCallbacksAndMessages(null)
                (findViewCached(R.id.tv_seeking) as TextView).visibility = View.VISIBLE
                this.sendBroadcast(Intent("24"))
                this.handler?.postDelayed(this.hideOverlayRunnable, 700)
            }
        }
    }

    /**
     * Long taps reported by the surface listener are ignored.
     */
    override fun onLongTap(event: MotionEvent?, view: View?) {
    }

    /**
     * Toggles the controller. The controller visibility listener in onCreate then hides or
     * restores the system bars.
     */
    override fun onSingleTap(event: MotionEvent?, view: View?) {
        if ((findViewCached(R.id.player_view) as PlayerView).isControllerVisible) {
            (findViewCached(R.id.player_view) as PlayerView).hideController()
        } else {
            (findViewCached(R.id.player_view) as PlayerView).showController()
        }
    }

    /**
     * Returning true from ACTION_DOWN is what lets GestureDetector go on to report scrolls for the
     * gesture.
     */
    override fun onDown(motionEvent: MotionEvent?): Boolean {
        return true
    }

    override fun onShowPress(motionEvent: MotionEvent?) {
    }

    override fun onLongPress(motionEvent: MotionEvent?) {
    }

    /**
     * Horizontal moves send one of two broadcasts, chosen by direction. Vertical moves change
     * brightness on the left half and volume on the right half. Any exception makes the method
     * return false.
     */
    override fun onScroll(
        firstEvent: MotionEvent?,
        moveEvent: MotionEvent?,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        try {
            val displayMetrics = resources.displayMetrics
            screenHeight = displayMetrics.heightPixels
            screenWidth = displayMetrics.widthPixels
            halfScreenWidth = screenWidth / 2
            // Measured from the gesture's first event, so it is the total vertical travel,
            // positive when the finger has moved up. It is not the step since the last callback.
            val deltaY = firstEvent!!.rawY - moveEvent!!.rawY
            if (abs(distanceX) > abs(distanceY) + touchSlop) {
                // distanceX is the previous x minus the current x, so it is positive while the
                // finger moves left.
                if (distanceX > 0.0f) {
                    this.handler?.removeCallbacksAndMessages(null)
                    (findViewCached(R.id.tv_seeking) as TextView).visibility = View.VISIBLE
                    this.sendBroadcast(Intent("15"))
                    this.handler?.postDelayed(this.hideOverlayRunnable, 700)
                } else {
                    this.handler?.removeCallbacksAndMessages(null)
                    (findViewCached(R.id.tv_seeking) as TextView).visibility = View.VISIBLE
                    this.sendBroadcast(Intent("14"))
                    this.handler?.postDelayed(this.hideOverlayRunnable, 700)
                }
            } else if (abs(distanceY) > abs(distanceX) + touchSlop) {
                // The starting point decides the target, so a swipe that crosses the centre keeps
                // its side.
                if (firstEvent.x < halfScreenWidth.toFloat()) {
                    this.adjustBrightnessOrVolume(deltaY / screenHeight, 1)
                } else if (firstEvent.x > halfScreenWidth.toFloat()) {
                    this.adjustBrightnessOrVolume(deltaY / screenHeight, 2)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            return false
        }

        return true
    }

    override fun onFling(
        firstEvent: MotionEvent?,
        moveEvent: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        return true
    }

    override fun onSingleTapUp(motionEvent: MotionEvent?): Boolean {
        return true
    }

    /**
     * Returns false on a locked screen or a null event. Multi-finger events go only to the surface
     * listener. Single-finger events go to the surface listener and then to the gesture detector,
     * except within 300 ms of the last multi-touch.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (lockMode == LockMode.modeLocked) {
            // No action allowed when locked so return false from here
            return false
        } else if (event == null) {
            return false
        }
        // Detect multi-touch
        val pointerCount = event.pointerCount
        // Any event carrying two or more pointers counts as multi-finger and refreshes
        // lastMultiTouchTime.
        if (pointerCount > 1) {
            touchMode = TouchMode.multiFinger
            lastMultiTouchTime = System.currentTimeMillis()
        } else {
            touchMode = TouchMode.singleFinger
        }

        // The end of a gesture resets both swipe baselines, so the next swipe captures fresh ones,
        // and hides the overlays after one second.
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            this.startVolume = -1
            this.brightness = -1f
            this.handler?.postDelayed(this.hideOverlayRunnable, 1000)
        }

        // Pinch gestures go to the surface listener only and never reach the gesture detector.
        if (touchMode == TouchMode.multiFinger && (findViewCached(R.id.player_view) as PlayerView).videoSurfaceView != null) {
            // Multi-touch goes to the surface touch listener
            if (surfaceTouchListener != null) {
                surfaceTouchListener!!.onTouch((findViewCached(R.id.player_view) as PlayerView).videoSurfaceView, event)
                return true
            }
            return false
        } else {
            // A single-finger event more than 300 ms after the last multi-touch is handled
            // normally.
            if (lastMultiTouchTime != -1L && System.currentTimeMillis() - lastMultiTouchTime > 300) {
                if (surfaceTouchListener != null) surfaceTouchListener!!.onTouch(
                    (findViewCached(R.id.player_view) as PlayerView).videoSurfaceView,
                    event
                )
            } else {
                // Within 300 ms of a multi-touch the event is dropped, so lifting the fingers
                // after a pinch does not turn into a scroll or a tap.
                if (lastMultiTouchTime < 0) {
                    if (surfaceTouchListener != null) surfaceTouchListener!!.onTouch(
                        (findViewCached(R.id.player_view) as PlayerView).videoSurfaceView,
                        event
                    )
                } else return false
            }
        }
        // Gesture detector handles seeking and volume/brightness
        return gestureDetector!!.onTouchEvent(event)
    }

    // Adjust volume or brightness depending on finger position
    fun adjustBrightnessOrVolume(distanceY: Float, type: Int) {
        // The fraction of the screen height travelled is doubled. A swipe up by a quarter of the
        // screen gives changeAmount 0.5.
        val changeAmount = distanceY * 2.0f
        if (type == 1) { // Brightness
            (findViewCached(R.id.seekbar_volume) as SeekBar).visibility = View.GONE
            (findViewCached(R.id.tv_volume) as TextView).visibility = View.GONE

            (findViewCached(R.id.seekbar_brightness) as SeekBar).visibility = View.VISIBLE
            (findViewCached(R.id.tv_brightness) as TextView).visibility = View.VISIBLE
            (findViewCached(R.id.seekbar_brightness) as SeekBar).max = 100

            // Brightness is captured once per gesture. A window brightness of 0.01 or less, such
            // as the -1 that means no override, starts from 0.01.
            if (this.brightness == -1.0f) {
                this.brightness = window.attributes.screenBrightness
                if (this.brightness <= 0.01f) {
                    this.brightness = 0.01f
                }
            }

            val attributes = window.attributes
            // Absolute and not incremental: baseline 0.3 plus 0.5 gives 0.8, which is clamped to
            // the range 0.01 to 1.0.
            attributes.screenBrightness = this.brightness + changeAmount
            if (attributes.screenBrightness >= 1.0f) {
                attributes.screenBrightness = 1.0f
            } else if (attributes.screenBrightness <= 0.01f) {
                attributes.screenBrightness = 0.01f
            }

            this.window.attributes = attributes
            // The brightness is shown as a percentage from 1 to 100.
            val bright = attributes.screenBrightness * 100.0f
            (findViewCached(R.id.seekbar_brightness) as SeekBar).progress = bright.toInt()
            (findViewCached(R.id.tv_brightness) as TextView).text = bright.toInt().toString()
        } else {
            // Volume
            val audio = getSystemService(AUDIO_SERVICE) as AudioManager
            // The music stream, the same stream the mute button acts on.
            this.maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            (findViewCached(R.id.tv_brightness) as TextView).visibility = View.GONE
            (findViewCached(R.id.seekbar_brightness) as SeekBar).visibility = View.GONE

            (findViewCached(R.id.seekbar_volume) as SeekBar).visibility = View.VISIBLE
            (findViewCached(R.id.tv_volume) as TextView).visibility = View.VISIBLE
            (findViewCached(R.id.seekbar_volume) as SeekBar).max = this.maxVolume
            // The volume is captured once per gesture. The int is compared with 0.01f, so any
            // reading of 0 or below becomes 0.
            if (this.startVolume == -1) {
                this.startVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                if (this.startVolume < 0.01f) {
                    this.startVolume = 0
                }
            }

            // With max 15, start 5 and changeAmount 0.4, the result is 5 + (15 * 0.4 = 6) = 11. It
            // is then clamped to the range 0 to max.
            var newVolume = this.startVolume + (this.maxVolume.toFloat() * changeAmount).toInt()
            if (newVolume > this.maxVolume) {
                newVolume = this.maxVolume
            }

            if (newVolume < 0.01f) {
                newVolume = 0
            }
            // Raising the volume by swipe also clears the mute state and the mute icon.
            if (newVolume > 0 && this.volumeState == VolumeState.muted) {
                this.volumeState = VolumeState.unmuted
                (findViewCached(R.id.btn_volume) as ImageView).isActivated = false
            }

            // Flags 0 show no system volume UI; only this screen's seek bar and text change.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0)
            (findViewCached(R.id.seekbar_volume) as SeekBar).progress = newVolume
            (findViewCached(R.id.tv_volume) as TextView).text = newVolume.toString()
        }
    }

    /**
     * Passes straight through to the superclass.
     */
    override fun onWindowAttributesChanged(params: WindowManager.LayoutParams?) {
        super.onWindowAttributesChanged(params)
    }

    /**
     * A locked screen cannot be left with back; only a toast is shown.
     */
    override fun onBackPressed() {
        if (this.lockMode == LockMode.modeLocked) {
            this.showToast("locked")
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Handles every control registered in onCreate. onPictureInPictureModeChanged also calls it
     * directly to lock and unlock.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btn_volume -> {
                // Muting saves the current music-stream volume before setting it to 0, and
                // unmuting restores the saved value.
                val state: VolumeState = this.volumeState
                if (state == VolumeState.unmuted) {
                    this.volumeState = VolumeState.muted
                    val audio = getSystemService(AUDIO_SERVICE) as AudioManager
                    this.savedVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
                    (findViewCached(R.id.btn_volume) as ImageView).isActivated = true
                } else {
                    this.volumeState = VolumeState.unmuted
                    val audio = getSystemService(AUDIO_SERVICE) as AudioManager
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, this.savedVolume, 0)
                    (findViewCached(R.id.btn_volume) as ImageView).isActivated = false
                }
            }

            R.id.btn_night -> {
                val nightCover = findViewCached(R.id.player_night_cover) as LinearLayout
                // Toggles the night cover overlay and the button's activated state together.
                if (nightCover.visibility == View.GONE) {
                    (findViewCached(R.id.player_night_cover) as LinearLayout).visibility = View.VISIBLE
                    (findViewCached(R.id.btn_night) as ImageView).isActivated = true
                } else {
                    (findViewCached(R.id.player_night_cover) as LinearLayout).visibility = View.GONE
                    (findViewCached(R.id.btn_night) as ImageView).isActivated = false
                }
            }

            R.id.btn_brightness -> {
                val dialog: Dialog = BrightnessDialog(this, this.windowManager)
                dialog.show()
            }

            R.id.btn_ab_repeat -> {
                // Flips loopEnabled on the service. The button icon follows through the observer
                // in onServiceConnected, and nothing happens without a service.
                val abRepeat = videoService?.loopEnabled?.value ?: false
                if (abRepeat) {
                    videoService?.loopEnabled?.value = false
                } else {
                    videoService?.loopEnabled?.value = true
                }
            }

            R.id.btn_shuffle -> {
                try {
                    // Cycles the stored mode 1 -> 4 -> 3 -> 2 -> 1. Any unknown value becomes 4.
                    // The new mode is saved and its icon shown.
                    val repeatMode = SettingsStore.getRepeatMode(this)
                    val nextMode = when (repeatMode) {
                        1 -> 4
                        2 -> 1
                        3 -> 2
                        4 -> 3
                        else -> 4
                    }
                    SettingsStore.setRepeatMode(this, nextMode)
                    this.showRepeatMode(nextMode)
                } catch (e: Exception) {
                }
            }

            R.id.btn_rotate -> {
                val requestedOrientation: Int
                // Requests the opposite of the current orientation, in its sensor variant, so the
                // device can still flip within it.
                if (this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    Log.d("MY_DEBUG_TAG", "onClick: IS PORTRAIT. REQUESTING LANDSCAPE..........")
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                } else {
                    Log.d("MY_DEBUG_TAG", "onClick: IS LANDSCAPE. REQUESTING PORTRAIT..........")
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }

                this.setRequestedOrientation(requestedOrientation)
            }

            R.id.btn_pip -> {
                val sdk = Build.VERSION.SDK_INT
                if (sdk >= Build.VERSION_CODES.O) {
                    if (this.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                        // Each of the three broadcasts gets its own request code.
                        val previousIntent = PendingIntent.getBroadcast(this, 1, Intent("4"), 0)
                        val toggleIntent = PendingIntent.getBroadcast(this, 2, Intent("3"), 0)
                        val nextIntent = PendingIntent.getBroadcast(this, 3, Intent("5"), 0)
                        val previousIcon = Icon.createWithResource(this, R.drawable.ic_previous)
                        val toggleIcon = Icon.createWithResource(this, R.drawable.ic_pause)
                        val nextIcon: Icon = Icon.createWithResource(this, R.drawable.ic_next)
                        val actions = ArrayList<RemoteAction>()
                        actions.add(RemoteAction(previousIcon, "Previous", "Previous video in the queue", previousIntent))
                        actions.add(RemoteAction(toggleIcon, "Toggle", "Toggle playback", toggleIntent))
                        actions.add(RemoteAction(nextIcon, "Next", "Next video in the queue", nextIntent))
                        // Up to API 29 the window starts with no actions, and
                        // updatePictureInPictureActions (which acts only up to Q) sets them once
                        // onPictureInPictureModeChanged reports the mode. Above that, the actions
                        // are passed here with the pause icon and are not refreshed.
                        if (sdk <= Build.VERSION_CODES.Q) {
                            this.enterPictureInPictureMode()
                        } else {
                            this.enterPictureInPictureMode(
                                PictureInPictureParams.Builder()
                                    .setActions(actions)
                                    .build()
                            )
                        }

                        this.updatePictureInPictureActions()
                        return
                    }
                    // Reached on API 26 or later when the device lacks the PiP feature.
                    this.showToast("PIP is disabled by your phone.")
                }
            }

            R.id.btn_speed -> {
                // The dialog is given the service's player, which is null when the service is not
                // bound.
                val dialog: Dialog = SpeedDialog(this, this.windowManager, videoService?.player)
                dialog.show()
            }

            R.id.btn_prev -> this.sendBroadcast(Intent("4"))

            R.id.btn_next -> this.sendBroadcast(Intent("5"))

            R.id.btn_crop -> this.showScaleMode(true)

            // Locking disables the controller, hides it, stops it from auto-showing and shows the
            // separate unlock button.
            R.id.btn_lock -> {
                (findViewCached(R.id.player_view) as PlayerView).controllerAutoShow = false
                (findViewCached(R.id.player_view) as PlayerView).hideController()
                (findViewCached(R.id.player_view) as PlayerView).useController = false
                this.lockMode = LockMode.modeLocked
                (findViewCached(R.id.btn_unlock) as ImageView).visibility = View.VISIBLE
            }

            // Unlocking restores the controller and hides the unlock button.
            R.id.btn_unlock -> {
                this.lockMode = LockMode.modeUnlocked
                (findViewCached(R.id.btn_unlock) as ImageView).visibility = View.GONE
                (findViewCached(R.id.player_view) as PlayerView).useController = true
                (findViewCached(R.id.player_view) as PlayerView).controllerAutoShow = true
            }
        }
    }

    /**
     * Shows the icon for a repeat mode. Values outside 1 to 4 leave the icon unchanged.
     */
    fun showRepeatMode(repeatMode: Int) {
        when (repeatMode) {
            1 -> (findViewCached(R.id.btn_shuffle) as ImageView).setImageResource(R.drawable.exo_controls_repeat_all)
            2 -> (findViewCached(R.id.btn_shuffle) as ImageView).setImageResource(R.drawable.exo_icon_repeat_one)
            3 -> (findViewCached(R.id.btn_shuffle) as ImageView).setImageResource(R.drawable.exo_icon_shuffle_on)
            4 -> (findViewCached(R.id.btn_shuffle) as ImageView).setImageResource(R.drawable.exo_icon_repeat_off)
        }
    }

    /**
     * Acts only in PiP on API 26 to 29. It rebuilds the three actions with a play or pause toggle
     * icon that matches isPlaying, and sets the window's aspect ratio to the video's size.
     */
    fun updatePictureInPictureActions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                try {
                    val previousIntent = PendingIntent.getBroadcast(this, 1, Intent("4"), 0)
                    val toggleIntent = PendingIntent.getBroadcast(this, 2, Intent("3"), 0)
                    val nextIntent = PendingIntent.getBroadcast(this, 3, Intent("5"), 0)
                    val previousIcon = Icon.createWithResource(this, R.drawable.ic_previous)
                    // The pause icon is shown while playing and the play icon otherwise.
                    val toggleIcon =
                        if (videoService?.isPlaying?.value == true) Icon.createWithResource(
                            this,
                            R.drawable.exo_icon_pause
                        ) else Icon.createWithResource(
                            this,
                            R.drawable.exo_icon_play
                        )
                    val nextIcon: Icon = Icon.createWithResource(this, R.drawable.ic_next)
                    val actions = ArrayList<RemoteAction>()
                    actions.add(RemoteAction(previousIcon, "Previous", "Previous video in the queue", previousIntent))
                    actions.add(RemoteAction(toggleIcon, "Toggle", "Toggle playback", toggleIntent))
                    actions.add(RemoteAction(nextIcon, "Next", "Next video in the queue", nextIntent))

                    // Aspect ratio of the PiP window
                    val aspectRatio = Rational(
                        videoService?.videoWidth ?: 0,
                        videoService?.videoHeight ?: 0
                    )

                    // Any exception, such as an aspect ratio the system rejects, is swallowed.
                    this.setPictureInPictureParams(
                        PictureInPictureParams.Builder()
                            .setAspectRatio(aspectRatio)
                            .setActions(actions)
                            .build()
                    )
                } catch (ignored: Throwable) {
                }
            }
        }
    }

    /**
     * Looks a view up once and reuses it. A null result is stored too, but since null counts as a
     * miss, the lookup is retried on the next call.
     */
    fun findViewCached(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    /**
     * Posts to the main dispatcher, so it can be called from any thread.
     */
    private fun showToast(text: String) {
        CoroutineScope(Dispatchers.Main).launch {
            Toast.makeText(this@VideoPlayerActivity, text, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Same as the other overload but takes a string resource and an explicit context.
     */
    private fun showToast(context: Context, messageRes: Int) {
        CoroutineScope(Dispatchers.Main).launch {
            Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show()
        }
    }

    // Returns the shared database, building it on first use
    private fun obtainDatabase(context: Context): NixonDatabase {
        // NixonDatabase.instance throws until it is assigned. The catch builds the database named
        // "NixonDb" with destructive migration, so a schema change drops the stored data, and
        // stores it for later calls.
        return try {
            NixonDatabase.instance
        } catch (e: UninitializedPropertyAccessException) {
            val database = Room.databaseBuilder(context.applicationContext, NixonDatabase::class.java, "NixonDb")
                .fallbackToDestructiveMigration()
                .build()
            NixonDatabase.instance = database
            database
        }
    }

    /**
     * Whole seconds only. 3725000 ms gives 1 h, 2 min and 5 s, shown as "1:02:05"; 65000 ms has no
     * hours and is shown as "1:05".
     */
    private fun formatTime(millis: Long): String {
        val seconds = millis / 1000L
        val hours = seconds / 3600L
        val minutes = seconds % 3600L / 60L
        val remainingSeconds = seconds % 60L
        return if (hours > 0L) {
            String.format("%d:%02d:%02d", hours, minutes, remainingSeconds)
        } else {
            String.format("%d:%02d", minutes, remainingSeconds)
        }
    }
}

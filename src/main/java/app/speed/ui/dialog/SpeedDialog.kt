package app.speed.ui.dialog

import android.app.Activity
import android.view.WindowManager
import app.video.player.common.SeekBarDialog
import com.evnotix.videoplayer.R
import com.google.android.exoplayer2.Player

/**
 * Picks the player's playback speed, from 0.25x to 4x in steps of 0.25.
 */
class SpeedDialog(activity: Activity, windowManager: WindowManager, player: Player?) : SeekBarDialog(
    activity, windowManager, activity.getString(R.string.player_speed), 15,
    ((player?.playbackParameters?.speed ?: 1f) / 0.25f).toInt() - 1,
    { value -> "${(value + 1) * 0.25f}x" },
    { value -> player?.setPlaybackSpeed((value + 1) * 0.25f) }
)

/*
 * Hands the music stream's volume steps straight to the seek bar, so one notch is one volume step.
 * Each change is set with no flags, so no system volume panel shows.
 */
package app.video.player.common

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.view.WindowManager
import com.evnotix.videoplayer.R

/**
 * Sets the music stream's volume, from 0 to its maximum.
 */
class VolumeDialog(activity: Activity, windowManager: WindowManager) : SeekBarDialog(
    activity, windowManager, activity.getString(R.string.player_volume),
    audio(activity).getStreamMaxVolume(AudioManager.STREAM_MUSIC),
    audio(activity).getStreamVolume(AudioManager.STREAM_MUSIC),
    { value -> "$value" },
    { value -> audio(activity).setStreamVolume(AudioManager.STREAM_MUSIC, value, 0) }
)

/**
 * Looked up on each call: twice while the dialog is built, then once per change.
 */
private fun audio(activity: Activity) = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

/*
 * Maps the seek bar's 0 to 100 onto the window's screenBrightness fraction and writes the edited
 * attributes back, so the brightness only affects this window.
 */
package app.video.player

import android.app.Activity
import android.view.WindowManager
import app.video.player.common.SeekBarDialog
import com.evnotix.videoplayer.R

/**
 * Sets the window's brightness from 1 to 100 percent. A window that follows the system setting
 * starts the bar at 50.
 */
class BrightnessDialog(activity: Activity, windowManager: WindowManager) : SeekBarDialog(
    activity, windowManager, activity.getString(R.string.player_brightness), 100,
    activity.window.attributes.screenBrightness.let { if (it < 0f) 50 else (it * 100).toInt() },
    { value -> "${value.coerceAtLeast(1)}" },
    { value ->
        val attributes = activity.window.attributes
        // The label and the value are both raised to at least 1, so a bar at 0 still sets 0.01; a
        // bar at 40 sets 0.4.
        attributes.screenBrightness = value.coerceAtLeast(1) / 100f
        // Assigning the attributes back is what makes the window apply the new brightness.
        activity.window.attributes = attributes
    }
)

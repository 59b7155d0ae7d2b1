/*
 * Chooses between two dialogs by SleepTimer.willRunOn. Any value other than -1 is read as the time
 * the timer fires, in epoch milliseconds, and the dialog offers to cancel it. Otherwise it lists
 * durations, and a tap schedules the timer.
 */
package app.video.player.common

import android.app.Dialog
import android.os.Bundle
import android.text.format.DateFormat
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evnotix.videoplayer.R
import com.evnotix.videoplayer.core.SleepTimer
import java.util.Date

/**
 * Picks the minutes after which SleepTimer closes the player and the app. With a timer pending it
 * shows when the timer fires and can cancel it.
 */
class SleepTimerDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val builder = AlertDialog.Builder(context).setTitle(R.string.player_sleep_timer)
        if (SleepTimer.willRunOn != -1L) {
            // Formatted in the device's 12- or 24-hour style.
            val time = DateFormat.getTimeFormat(context).format(Date(SleepTimer.willRunOn))
            return builder.setMessage(getString(R.string.player_sleep_timer_fires_at, time))
                .setPositiveButton(R.string.player_cancel_timer) { _, _ -> SleepTimer.cancel() }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
        }
        // The tapped item's index picks its entry here: the fifth item, 90, becomes 90 * 60000 =
        // 5400000 ms.
        val minutes = intArrayOf(15, 30, 45, 60, 90, 120)
        val labels = minutes.map { getString(R.string.player_minutes, it) }.toTypedArray()
        // The application context is passed, so the schedule is not tied to this fragment's
        // context.
        return builder.setItems(labels) { _, which ->
            SleepTimer.scheduleNow(context.applicationContext, minutes[which] * 60000L)
        }.create()
    }
}

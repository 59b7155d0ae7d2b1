/*
 * Keeps the service's A-B bounds and the layout's two texts in step. A button stores the player's
 * position as a bound, redraws that text and asks the service to run its loop check. The
 * controller registers itself as the service's progressListener, replacing whatever listener was
 * set before, so the service can report bound changes to it.
 */
package app.video.player.abrepeat

import android.app.Activity
import android.view.View
import android.widget.TextView
import app.video.player.listeners.LoopRangeListener
import com.evnotix.videoplayer.R
import com.evnotix.videoplayer.services.VideoService

/**
 * Wires the A-B layout: its buttons set A or B at the current position and start the service's
 * loop check, the texts show both bounds, and the close button hides the layout.
 */
class AbRepeatController(val activity: Activity, val service: VideoService, val layout: View) :
    LoopRangeListener {

    init {
        service.progressListener = this
        layout.findViewById<View>(R.id.btn_set_a).setOnClickListener {
            // With no player the bound is stored as -1, which the texts show as cleared.
            service.loopStart = service.player?.currentPosition ?: -1L
            onLoopStartChanged(service.loopStart)
            service.scheduleLoopCheck()
        }
        layout.findViewById<View>(R.id.btn_set_b).setOnClickListener {
            service.loopEnd = service.player?.currentPosition ?: -1L
            onLoopEndChanged(service.loopEnd)
            service.scheduleLoopCheck()
        }
        layout.findViewById<View>(R.id.btn_close_ab).setOnClickListener { layout.visibility = View.GONE }
        // Fills both texts from the bounds the service already holds, so a reopened layout shows
        // them at once.
        onLoopStartChanged(service.loopStart)
        onLoopEndChanged(service.loopEnd)
    }

    override fun onLoopStartChanged(start: Long) {
        layout.findViewById<TextView>(R.id.tv_loop_start).text = format("A", start)
    }

    override fun onLoopEndChanged(end: Long) {
        layout.findViewById<TextView>(R.id.tv_loop_end).text = format("B", end)
    }

    // 65000 gives "A 1:05"; a cleared bound shows "A --:--".
    private fun format(label: String, millis: Long): String {
        if (millis < 0) return "$label --:--"
        val seconds = millis / 1000L
        // Minutes are not wrapped into hours: 3725000 ms gives "A 62:05".
        return String.format("%s %d:%02d", label, seconds / 60L, seconds % 60L)
    }
}

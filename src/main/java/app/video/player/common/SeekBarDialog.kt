/*
 * Builds the dialog entirely in code: a label above a seek bar in a vertical layout, sized from
 * the display's width. Subclasses only supply the range, the start value and two functions: label
 * renders a value as text and apply acts on it. Both run on every progress change, so a subclass
 * maps its own range onto 0 to max inside those functions.
 */
package app.video.player.common

import android.app.Activity
import android.app.Dialog
import android.util.DisplayMetrics
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.evnotix.videoplayer.R

/**
 * A titled seek bar from 0 to max, three quarters of the screen wide. Each move applies the value
 * and shows its label.
 */
open class SeekBarDialog(
    activity: Activity,
    windowManager: WindowManager,
    title: String,
    max: Int,
    progress: Int,
    label: (Int) -> String,
    apply: (Int) -> Unit,
) : Dialog(activity, R.style.AppTheme_TitledDialog) {
    init {
        setTitle(title)
        val text = TextView(activity)
        text.textSize = 18f
        val seekBar = SeekBar(activity)
        seekBar.max = max
        // Clamped into range, so an odd start lands on an end: a speed of 0.2x gives 0.2 / 0.25 =
        // 0, minus 1 = -1, which becomes 0.
        seekBar.progress = progress.coerceIn(0, max)
        text.text = label(seekBar.progress)
        // The listener is attached after the start progress is set, so opening the dialog applies
        // nothing. fromUser is ignored, so any later change is applied.
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar?, value: Int, fromUser: Boolean) {
                apply(value)
                text.text = label(value)
            }

            override fun onStartTrackingTouch(bar: SeekBar?) {}
            override fun onStopTrackingTouch(bar: SeekBar?) {}
        })
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        // Padding is given in raw pixels, not density-independent units.
        layout.setPadding(48, 32, 48, 32)
        layout.addView(text)
        layout.addView(seekBar)
        setContentView(layout)
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        // On a display 1080 pixels wide the dialog is 810 pixels wide; its height wraps the
        // content.
        window?.setLayout(metrics.widthPixels * 3 / 4, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}

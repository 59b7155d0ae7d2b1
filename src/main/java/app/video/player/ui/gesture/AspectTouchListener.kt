/*
 * Feeds every touch to a GestureDetector for taps and one-finger drags and, when zoom is on, first
 * to a ScaleGestureDetector. Both change the view's own translation and scale, so the effect stays
 * until something resets those properties. The listener is optional and may be set or replaced at
 * any time.
 */
package app.video.player.ui.gesture

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

/**
 * Reports single, double and long taps on the view to the listener. With zoom, two fingers scale
 * the view (a quarter to four times); with move, one finger drags it.
 */
class AspectTouchListener(val view: View, val move: Boolean, val zoom: Boolean) : View.OnTouchListener {
    var listener: ScaleModeListener? = null

    interface ScaleModeListener {
        fun onDoubleTap(event: MotionEvent?, view: View?)
        fun onLongTap(event: MotionEvent?, view: View?)
        fun onSingleTap(event: MotionEvent?, view: View?)
    }

    private val tapDetector = GestureDetector(view.context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            listener?.onSingleTap(e, view)
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            listener?.onDoubleTap(e, view)
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            listener?.onLongTap(e, view)
        }

        // distanceX is the old position minus the new one, so subtracting it moves the view with
        // the finger: a 30 px drag to the right gives -30 and adds 30 to translationX.
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // The pointer count check keeps a two-finger pinch from also dragging the view.
            if (move && e2.pointerCount == 1) {
                view.translationX -= distanceX
                view.translationY -= distanceY
            }
            // With move off, the scroll is reported as unhandled.
            return move
        }
    })

    private val scaleDetector = ScaleGestureDetector(view.context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Scale compounds from scaleX on each event and is copied to both axes, so the aspect
            // is kept: 3.5 times a factor of 1.2 gives 4.2, which is clamped to 4.
            val scale = (view.scaleX * detector.scaleFactor).coerceIn(0.25f, 4f)
            view.scaleX = scale
            view.scaleY = scale
            return true
        }
    })

    /**
     * Always claims the event, even with move and zoom off, so the view keeps receiving the whole
     * gesture and the detectors see every step.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event == null) return false
        if (zoom) scaleDetector.onTouchEvent(event)
        tapDetector.onTouchEvent(event)
        return true
    }
}

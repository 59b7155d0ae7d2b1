/*
 * Implemented by AbRepeatController, which redraws the matching bound's text.
 */
package app.video.player.listeners

/**
 * Told when a bound of the A-B loop changes. -1 means the bound is cleared.
 */
interface LoopRangeListener {
    fun onLoopStartChanged(start: Long)
    fun onLoopEndChanged(end: Long)
}

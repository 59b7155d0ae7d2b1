package app.video.player.tracks

/**
 * One audio track of the playing video, by the renderer and track group that hold it.
 */
class AudioTrackItem(val rendererIndex: Int, val name: String?, val groupIndex: Int)

package app.video.player.filepicker.model

/**
 * A file extension the picker shows, with its icon, for example ".srt".
 */
class SubtitleType(val extension: String, val icon: Int)

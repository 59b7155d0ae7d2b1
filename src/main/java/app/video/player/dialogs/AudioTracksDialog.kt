/*
 * Carries the track list to the sheet and routes the user's pick back to the listener.
 */
package app.video.player.dialogs

import androidx.fragment.app.DialogFragment
import app.video.player.tracks.AudioTrackItem

/**
 * The audio tracks to offer and who is told of the pick. The sheet shows them and calls select.
 */
class AudioTracksDialog {
    var tracks: ArrayList<AudioTrackItem>? = null
    var listener: Listener? = null
    var sheet: DialogFragment? = null

    interface Listener {
        fun onTrackSelected(id: String?, rendererIndex: Int, groupIndex: Int)
    }

    /**
     * The track's name goes out as the id. With a null listener or sheet, that step is skipped.
     */
    fun select(track: AudioTrackItem) {
        listener?.onTrackSelected(track.name, track.rendererIndex, track.groupIndex)
        sheet?.dismiss()
    }
}

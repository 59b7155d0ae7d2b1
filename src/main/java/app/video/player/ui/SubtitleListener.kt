/*
 * Maps the file's extension, in any case, to a subtitle MIME type and asks the activity's service
 * to play the file's URI with it.
 */
package app.video.player.ui

import android.net.Uri
import app.video.player.filepicker.view.SubtitleDialog
import com.evnotix.videoplayer.tabVideo.VideoPlayerActivity
import com.google.android.exoplayer2.util.MimeTypes
import java.io.File

/**
 * Hands the picked subtitle file to the bound service with the MIME type of its extension.
 */
class SubtitleListener(val activity: VideoPlayerActivity) : SubtitleDialog.Listener {
    override fun onFileSelected(file: File) {
        // Any other extension, or none, is sent as TTML.
        val mimeType = when (file.extension.lowercase()) {
            "srt", "sub" -> MimeTypes.APPLICATION_SUBRIP
            "ssa", "ass" -> MimeTypes.TEXT_SSA
            "vtt" -> MimeTypes.TEXT_VTT
            else -> MimeTypes.APPLICATION_TTML
        }
        // Nothing happens while the activity has no service.
        activity.videoService?.playUri(Uri.fromFile(file), mimeType)
    }
}

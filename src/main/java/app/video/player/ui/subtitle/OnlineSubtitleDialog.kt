/*
 * Builds a one-off AlertDialog from the video passed at construction. Its search button opens a
 * web search in whatever app handles a view intent for the link.
 */
package app.video.player.ui.subtitle

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evnotix.videoplayer.R
import com.evnotix.videoplayer.models.ModelVideo

/**
 * Offers a web search for subtitles of the video's name in the browser. With no video it only
 * says so.
 */
class OnlineSubtitleDialog(val video: ModelVideo?) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext()).setTitle(R.string.player_online_subtitle)
        // With no video, or a video with no name, the dialog is only a message with no buttons.
        val name = video?.name ?: return builder.setMessage(R.string.player_no_video_playing).create()
        // The query drops only the last extension and is URL-encoded: "My Film.mkv" becomes
        // My%20Film%20subtitles. A name with no dot is used whole.
        return builder.setMessage(getString(R.string.player_search_subtitles_for, name))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.player_search) { _, _ ->
                val query = Uri.encode(name.substringBeforeLast('.') + " subtitles")
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=$query")))
                } catch (e: ActivityNotFoundException) {
                    // With no app for the intent, a short toast says so instead of letting the
                    // start fail.
                    Toast.makeText(requireContext(), R.string.player_no_browser, Toast.LENGTH_SHORT).show()
                }
            }
            .create()
    }
}

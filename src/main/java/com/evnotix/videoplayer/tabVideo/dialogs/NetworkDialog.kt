/*
 * Checks a typed URL and plays it as a one-item video. The click handler parses the text and
 * refuses it with an error on the field when no host comes out. Otherwise it builds a video from
 * the URL and, on the IO dispatcher, stores it and hands it to MediaAdapter.play as both the whole
 * queue and the current video. The dialog is dismissed right after the work is launched.
 */
package com.evnotix.videoplayer.tabVideo.dialogs

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.evnotix.videoplayer.R
import com.evnotix.videoplayer.core.database.NixonDatabase
import com.evnotix.videoplayer.models.ModelVideo
import com.evnotix.videoplayer.tabVideo.adapters.MediaAdapter
import java.net.MalformedURLException
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Plays a typed URL: it becomes the only item of the queue and the current one. */
class NetworkDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_network, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val editUrl = view.findViewById<EditText>(R.id.edit_url)
        view.findViewById<View>(R.id.btn_play).setOnClickListener {
            val url = editUrl.text.toString().trim()
            // An empty text, or one without a known protocol or a host, is not a stream.
            val host = try { URL(url).host } catch (e: MalformedURLException) { "" }
            if (host.isNullOrEmpty()) {
                editUrl.error = getString(R.string.invalid_url)
                return@setOnClickListener
            }
            // A stream is not in MediaStore: it takes id -1, so a later stream replaces it.
            val video = ModelVideo(-1, Uri.parse(url).lastPathSegment ?: url, url, "", getString(R.string.network_stream))
            // The activity is taken now, on the main thread, because the coroutine runs after
            // dismiss has detached the fragment.
            val activity = requireActivity()
            CoroutineScope(Dispatchers.IO).launch {
                // Insert and play run in one coroutine, in this order, so the stored row exists
                // before play writes the queue naming it.
                NixonDatabase.getInstance(activity).getDAO().insertVideos(listOf(video))
                MediaAdapter.play(activity, listOf(video), video)
            }
            dismiss()
        }
    }
}

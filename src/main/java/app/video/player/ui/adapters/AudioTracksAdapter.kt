/*
 * A bottom-sheet fragment that lists the dialog's tracks when its view is built, and passes the
 * tapped track back through AudioTracksDialog.select.
 */
package app.video.player.ui.adapters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import app.video.player.dialogs.AudioTracksDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The bottom sheet that lists the dialog's audio tracks by name; a tap hands the track on.
 */
class AudioTracksAdapter(val dialog: AudioTracksDialog) : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The tracks are read once, here; with none set, the list is empty.
        val tracks = dialog.tracks ?: ArrayList()
        val listView = ListView(requireContext())
        listView.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, tracks.map { it.name })
        // The position indexes the same list the adapter shows, so a tap always maps to its own
        // track.
        listView.setOnItemClickListener { _, _, position, _ -> dialog.select(tracks[position]) }
        return listView
    }
}

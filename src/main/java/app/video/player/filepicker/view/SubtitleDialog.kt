/*
 * A single ListView inside an AlertDialog is refilled in place by the local show function. show
 * also updates folder, which getView reads to recognise the parent entry. listener and config are
 * plain fields and must be set before the dialog is created. A pick goes to the listener, and then
 * the dialog closes.
 */
package app.video.player.filepicker.view

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.video.player.filepicker.model.PickerConfig
import java.io.File

/**
 * Browses folders from the config's root and lists the files of its types. A folder opens, ".."
 * goes up (never above the root), and a file goes to the listener and closes the dialog.
 */
class SubtitleDialog : DialogFragment() {
    var listener: Listener? = null
    var config: PickerConfig? = null

    interface Listener {
        fun onFileSelected(file: File)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without a config, browsing starts at the filesystem root.
        val root = File(config?.rootPath ?: "/")
        var folder = root
        val listView = ListView(requireContext())
        val dialog = AlertDialog.Builder(requireContext()).setView(listView).create()

        // Files and folders share one row layout; only the label and the leading icon differ.
        val adapter = object : ArrayAdapter<File>(requireContext(), android.R.layout.simple_list_item_1) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent) as TextView
                val file = getItem(position)!!
                // The parent entry is recognised by equality with the current folder's parent, so
                // it reads ".." instead of its name.
                view.text = if (file == folder.parentFile) ".." else file.name
                // Uses the icon of the first type whose extension ends the name, ignoring case; 0
                // means no icon.
                val icon = config?.fileTypes?.firstOrNull { file.name.endsWith(it.extension, true) }?.icon ?: 0
                view.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
                return view
            }
        }
        fun show(dir: File) {
            folder = dir
            // An unreadable folder makes listFiles return null, so it shows as empty. Folders come
            // before files, then names sort ignoring case: b.srt and the folders c and A list as
            // A, c, b.srt.
            val files = dir.listFiles()?.filter { file ->
                file.isDirectory || config?.fileTypes?.any { file.name.endsWith(it.extension, true) } == true
            }?.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() })) ?: emptyList()
            adapter.clear()
            // The ".." entry is added only below the root, so browsing cannot climb above it.
            if (dir != root && dir.parentFile != null) adapter.add(dir.parentFile)
            adapter.addAll(files)
            // The title shows the full path of the folder on view.
            dialog.setTitle(dir.absolutePath)
        }
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            val file = adapter.getItem(position)!!
            if (file.isDirectory) {
                // Folders, ".." included, reopen in the same list.
                show(file)
            } else {
                listener?.onFileSelected(file)
                // The listener is told before the dialog closes.
                dismiss()
            }
        }
        // Fills the first listing before the dialog is returned.
        show(root)
        return dialog
    }
}

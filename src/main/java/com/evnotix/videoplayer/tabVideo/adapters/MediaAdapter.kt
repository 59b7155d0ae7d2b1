/*
 * Draws any list of items in the item_media row, with one fixed icon and two text lines from the
 * text function. The companion builds the video and song variants. For videos, a tap hands the
 * whole shown list to play, which stores it as the queue on the IO dispatcher and then opens the
 * player on the main thread. The row menu either marks the item for deletion or collects a new
 * name. In both cases it leaves the item, and any new name, in NixonUtils' shared fields and then
 * calls the activity's askMediaStore with request code 101 or 102.
 */
package com.evnotix.videoplayer.tabVideo.adapters

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnotix.videoplayer.R
import com.evnotix.videoplayer.core.MediaBaseActivity
import com.evnotix.videoplayer.core.NixonUtils
import com.evnotix.videoplayer.core.database.NixonDatabase
import com.evnotix.videoplayer.models.ModelMusic
import com.evnotix.videoplayer.models.ModelVideo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One row per item: icon, name and a second line. A tap goes to onClick, and the row's menu button
 * (shown only with onMore) to onMore.
 */
class MediaAdapter<T>(
    private val icon: Int,
    private val text: (T) -> Pair<String?, String?>,
    private val onClick: MediaAdapter<T>.(T) -> Unit,
    private val onMore: ((View, T) -> Unit)? = null
) : RecyclerView.Adapter<MediaAdapter.Holder>() {

    /**
     * Setting a new list redraws every row with no diffing, so even a list equal to the old one
     * rebinds all rows.
     */
    var items: List<T> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_media, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val view = holder.itemView
        view.findViewById<ImageView>(R.id.img_icon).setImageResource(icon)
        // text(item) runs twice per bind, once per line, so the function has to be cheap and give
        // the same pair both times.
        view.findViewById<TextView>(R.id.tv_name).text = text(item).first
        view.findViewById<TextView>(R.id.tv_info).text = text(item).second
        // onClick runs with this adapter as receiver, so the videos variant reads items as they
        // are at tap time, not as they were at bind time.
        view.setOnClickListener { onClick(this, item) }
        val more = view.findViewById<View>(R.id.btn_more)
        // Rows are recycled, so visibility and the listener are set on every bind; the folder
        // adapter passes no onMore, so its rows hide the button.
        more.visibility = if (onMore == null) View.GONE else View.VISIBLE
        more.setOnClickListener { onMore?.invoke(it, item) }
    }

    companion object {
        /** Videos: a tap plays the shown list from that video; the menu renames or deletes. */
        fun videos(activity: MediaBaseActivity) = MediaAdapter<ModelVideo>(R.drawable.ic_video,
            { Pair(it.name, it.folderName) }, { play(activity, items, it) },
            { v, video -> rowMenu(activity, v, video, video.name) })

        /** Songs: the menu renames or deletes. */
        fun songs(activity: MediaBaseActivity) = MediaAdapter<ModelMusic>(R.drawable.ic_music,
            { Pair(it.name, it.folderPath) }, { }, { v, music -> rowMenu(activity, v, music, music.name) })

        /** The shown list becomes the queue and the video the current one, then the player opens. */
        fun play(context: Context, queue: List<ModelVideo>, video: ModelVideo) {
            // The queue is stored first and only then does the player open, so the player never
            // starts before the new queue and current video are written.
            CoroutineScope(Dispatchers.IO).launch {
                NixonDatabase.getInstance(context).getDAO().setQueue(queue, video)
                withContext(Dispatchers.Main) { NixonUtils.launchPlayerActivity(context) }
            }
        }

        /**
         * item is Any so one menu serves both videos and songs; name is the text the rename box
         * starts with and may be null.
         */
        private fun rowMenu(activity: MediaBaseActivity, anchor: View, item: Any, name: String?) {
            val popup = PopupMenu(activity, anchor)
            popup.inflate(R.menu.row_menu)
            popup.setOnMenuItemClickListener {
                // Any menu item other than delete is treated as rename.
                if (it.itemId == R.id.item_delete) {
                    // Only the item asked about is queued: an earlier refused one is dropped.
                    NixonUtils.videosToDelete.clear()
                    NixonUtils.musicsToDelete.clear()
                    if (item is ModelVideo) NixonUtils.videosToDelete.add(item)
                    if (item is ModelMusic) NixonUtils.musicsToDelete.add(item)
                    activity.askMediaStore(101, item)
                } else {
                    val edit = EditText(activity)
                    edit.setText(name)
                    AlertDialog.Builder(activity).setTitle(R.string.rename).setView(edit)
                        .setPositiveButton(R.string.rename) { _, _ ->
                            // An empty name is refused before anything is asked of MediaStore.
                            if (edit.text.isBlank()) NixonUtils.showToast(activity, R.string.name_empty)
                            else {
                                // Both fields are set before askMediaStore, so whatever handles
                                // request 102 finds the item and its trimmed name; for example "
                                // new.mp4 " is stored as "new.mp4".
                                NixonUtils.toBeNamed = item
                                NixonUtils.toBeRenamedNewName = edit.text.toString().trim()
                                activity.askMediaStore(102, item)
                            }
                        }.setNegativeButton(android.R.string.cancel, null).show()
                }
                // Returning true marks the menu click as handled.
                true
            }
            popup.show()
        }
    }
}

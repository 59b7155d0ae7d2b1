/*
 * Two adapters share one RecyclerView. While folderPath is null, refresh groups the sorted videos
 * by folder and shows them through folderAdapter. A tap on a folder stores its path and shows only
 * that folder's videos through the videos adapter. canGoBack and goBack let the back key clear
 * folderPath and return to the folder list before the activity handles back itself.
 */
package com.evnotix.videoplayer.tabVideo.fragments

import android.os.Bundle
import com.evnotix.videoplayer.R
import com.evnotix.videoplayer.core.MediaBaseActivity
import com.evnotix.videoplayer.core.SortDialog
import com.evnotix.videoplayer.core.database.DatabaseDAO
import com.evnotix.videoplayer.core.fragments.MediaListFragment
import com.evnotix.videoplayer.models.ModelVideo
import com.evnotix.videoplayer.tabVideo.adapters.MediaAdapter

/**
 * The folders that hold videos, each with its number of videos. A tapped folder shows its videos
 * in the same list, and going back shows the folders again.
 */
class AllFoldersFragment : MediaListFragment<ModelVideo>() {

    /**
     * null means the folder list is shown; any other value is the exact folder path whose videos
     * are listed.
     */
    var folderPath: String? = null

    // Each folder is the list of its videos.
    lateinit var folderAdapter: MediaAdapter<List<ModelVideo>>

    override fun source(dao: DatabaseDAO) = dao.getVideos()

    override fun makeAdapter(activity: MediaBaseActivity): MediaAdapter<ModelVideo> {
        // groupBy never makes an empty group, so it[0] always exists and supplies both the
        // folder's name and its path.
        folderAdapter = MediaAdapter(R.drawable.ic_folder,
            { Pair(it[0].folderName, resources.getQuantityString(R.plurals.videos_count, it.size, it.size)) },
            { folderPath = it[0].folderPath; refresh() })
        return MediaAdapter.videos(activity)
    }

    override fun refresh() {
        val videos = SortDialog.sort(requireContext(), items.value)
        if (folderPath == null) {
            // Folders are sorted by lowercased name, so Camera comes before Movies whatever their
            // case; inside each group the videos keep the sort dialog's order.
            folderAdapter.items = videos.groupBy { it.folderPath }.values.sortedBy { it[0].folderName.lowercase() }
            recyclerView.adapter = folderAdapter
        } else {
            // This is an exact path match, so videos in subfolders of folderPath are not listed.
            adapter.items = videos.filter { it.folderPath == folderPath }
            recyclerView.adapter = adapter
        }
    }

    override fun canGoBack(): Boolean {
        return folderPath != null
    }

    override fun goBack() {
        folderPath = null
        refresh()
    }

    companion object {
        fun newInstance(param1: String, param2: String) = AllFoldersFragment().apply {
            arguments = Bundle().apply { putString("param1", param1); putString("param2", param2) }
        }
    }
}

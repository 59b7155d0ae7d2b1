/*
 * Shows every stored video through the shared videos adapter, sorted again by the stored sort
 * choice each time refresh runs.
 */
package com.evnotix.videoplayer.tabVideo.fragments

import android.os.Bundle
import com.evnotix.videoplayer.core.MediaBaseActivity
import com.evnotix.videoplayer.core.SortDialog
import com.evnotix.videoplayer.core.database.DatabaseDAO
import com.evnotix.videoplayer.core.fragments.MediaListFragment
import com.evnotix.videoplayer.models.ModelVideo
import com.evnotix.videoplayer.tabVideo.adapters.MediaAdapter

/** Every video of the library, in the stored sort order. */
class AllVideosFragment : MediaListFragment<ModelVideo>() {

    override fun source(dao: DatabaseDAO) = dao.getVideos()

    override fun makeAdapter(activity: MediaBaseActivity) = MediaAdapter.videos(activity)

    /**
     * Sorting happens here rather than in the query, so a changed sort choice reorders the list
     * without loading it again.
     */
    override fun refresh() {
        adapter.items = SortDialog.sort(requireContext(), items.value)
    }

    companion object {
        fun newInstance(param1: String, param2: String) = AllVideosFragment().apply {
            arguments = Bundle().apply { putString("param1", param1); putString("param2", param2) }
        }
    }
}

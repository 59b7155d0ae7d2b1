/*
 * The favourites page: the shared list fragment fed by the favourite-videos query, with a refresh
 * that sorts.
 */
package com.evnotix.videoplayer.core.fragments

import com.evnotix.videoplayer.core.MediaBaseActivity
import com.evnotix.videoplayer.core.SortDialog
import com.evnotix.videoplayer.core.database.DatabaseDAO
import com.evnotix.videoplayer.models.ModelVideo
import com.evnotix.videoplayer.tabVideo.adapters.MediaAdapter

/** The favourite videos, in the stored sort order. */
class FragmentMe : MediaListFragment<ModelVideo>() {

    override fun source(dao: DatabaseDAO) = dao.getFavourites()

    override fun makeAdapter(activity: MediaBaseActivity) = MediaAdapter.videos(activity)

    /**
     * Replaces the base refresh, so SortDialog's stored order applies on every database change and
     * every "sort" broadcast.
     */
    override fun refresh() {
        adapter.items = SortDialog.sort(requireContext(), items.value)
    }
}

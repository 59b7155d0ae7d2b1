/*
 * Lists what the DAO's getQueue returns through the videos adapter, so a tap stores this same list
 * again as the queue with the tapped video current, and the row menu renames or deletes.
 */
package com.evnotix.videoplayer.tabVideo.fragments

import com.evnotix.videoplayer.core.MediaBaseActivity
import com.evnotix.videoplayer.core.database.DatabaseDAO
import com.evnotix.videoplayer.core.fragments.MediaListFragment
import com.evnotix.videoplayer.models.ModelVideo
import com.evnotix.videoplayer.tabVideo.adapters.MediaAdapter

/** The play queue, in its own order; a tap plays the queue from that video. */
class VideoPlaylistsFragment : MediaListFragment<ModelVideo>() {

    override fun source(dao: DatabaseDAO) = dao.getQueue()

    override fun makeAdapter(activity: MediaBaseActivity) = MediaAdapter.videos(activity)
}

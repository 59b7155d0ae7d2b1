/*
 * The songs page: plugs the music query and a song adapter into the shared list fragment, and
 * shows the songs in query order.
 */
package com.evnotix.videoplayer.core.fragments

import com.evnotix.videoplayer.core.MediaBaseActivity
import com.evnotix.videoplayer.core.database.DatabaseDAO
import com.evnotix.videoplayer.models.ModelMusic
import com.evnotix.videoplayer.tabVideo.adapters.MediaAdapter

/** The songs of the library. */
class FragmentMusic : MediaListFragment<ModelMusic>() {

    override fun source(dao: DatabaseDAO) = dao.getMusic()

    override fun makeAdapter(activity: MediaBaseActivity) = MediaAdapter.songs(activity)
}

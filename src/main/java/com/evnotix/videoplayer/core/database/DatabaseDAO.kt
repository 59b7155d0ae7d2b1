/*
 * A Room data-access object for the ModelVideo and ModelMusic tables. The LiveData queries feed
 * the list pages and emit again on every change, while the plain List queries return a single
 * snapshot. The update queries flip the favourite, queue and current-video columns in place. The
 * play queue is stored as each video's queuePosition, where -1 means the video is outside the
 * queue, and setQueue rewrites that queue in one transaction.
 */
package com.evnotix.videoplayer.core.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.evnotix.videoplayer.models.ModelMusic
import com.evnotix.videoplayer.models.ModelVideo

@Dao
abstract class DatabaseDAO {

    @Query("SELECT * FROM ModelVideo")
    abstract fun getVideos(): LiveData<List<ModelVideo>>

    /**
     * Returns the same rows as getVideos, but read once and synchronously. Room rejects such a
     * call on the main thread unless the builder allows it.
     */
    @Query("SELECT * FROM ModelVideo")
    abstract fun getVideosList(): List<ModelVideo>

    @Query("SELECT * FROM ModelVideo WHERE isFavourite = 1")
    abstract fun getFavourites(): LiveData<List<ModelVideo>>

    @Query("SELECT * FROM ModelMusic")
    abstract fun getMusic(): LiveData<List<ModelMusic>>

    @Query("SELECT * FROM ModelMusic")
    abstract fun getMusicList(): List<ModelMusic>

    @Query("SELECT * FROM ModelVideo WHERE queuePosition >= 0 ORDER BY queuePosition")
    abstract fun getQueue(): LiveData<List<ModelVideo>>

    /**
     * Emits null when no row has isCurrent set. If several rows are marked, LIMIT 1 picks one of
     * them.
     */
    @Query("SELECT * FROM ModelVideo WHERE isCurrent = 1 LIMIT 1")
    abstract fun getCurrentVideo(): LiveData<ModelVideo>

    /**
     * REPLACE deletes any row with the same id before inserting. The incoming object's
     * isFavourite, queuePosition and isCurrent values therefore overwrite the stored ones.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertVideos(videos: List<ModelVideo>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertMusic(music: List<ModelMusic>)

    @Update
    abstract fun update(video: ModelVideo)

    @Update
    abstract fun update(music: ModelMusic)

    @Delete
    abstract fun deleteVideo(video: ModelVideo)

    @Delete
    abstract fun deleteMusic(music: ModelMusic)

    @Delete
    abstract fun deleteVideos(videos: List<ModelVideo>)

    @Delete
    abstract fun deleteMusics(music: List<ModelMusic>)

    @Query("UPDATE ModelVideo SET isFavourite = 1 WHERE id = :id")
    abstract fun addFavourite(id: Long)

    @Query("UPDATE ModelVideo SET isFavourite = 0 WHERE id = :id")
    abstract fun removeFavourite(id: Long)

    /** Makes the video with this id the current one, and no other. */
    @Query("UPDATE ModelVideo SET isCurrent = (id = :id)")
    abstract fun setCurrent(id: Long)

    @Query("UPDATE ModelVideo SET queuePosition = -1")
    abstract fun clearQueue()

    @Query("UPDATE ModelVideo SET queuePosition = :position WHERE id = :id")
    abstract fun setQueuePosition(id: Long, position: Int)

    /** Makes the videos the play queue, in this order, and the given one the current video. */
    @Transaction
    open fun setQueue(videos: List<ModelVideo>, current: ModelVideo) {
        // Clearing first drops videos that were queued before but are missing from the new list.
        // Positions then follow the list index, so [a, b, c] gives a=0, b=1, c=2.
        clearQueue()
        videos.forEachIndexed { index, video -> setQueuePosition(video.id, index) }
        // Runs even when current is not in videos, so the current video can sit outside the queue.
        setCurrent(current.id)
    }
}

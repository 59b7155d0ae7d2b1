package com.evnotix.videoplayer.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A video of the library. id is the MediaStore id. queuePosition is -1 when the video is not in the
 * play queue, and isCurrent marks the one video that the player shows.
 */
@Entity
class ModelVideo(
    @PrimaryKey var id: Long,
    var name: String,
    var path: String?,
    var folderPath: String,
    var folderName: String,
    var size: Long = 0,
    var dateAdded: Long = 0,
    var isFavourite: Boolean = false,
    var queuePosition: Int = -1,
    var isCurrent: Boolean = false
)

package com.evnotix.videoplayer.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A song of the library. id is the MediaStore id. */
@Entity
class ModelMusic(
    @PrimaryKey var id: Long,
    var name: String,
    var path: String?,
    var folderPath: String
)

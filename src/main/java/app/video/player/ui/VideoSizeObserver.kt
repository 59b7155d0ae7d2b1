/*
 * The observed Int is ignored; every change calls the activity's updatePictureInPictureActions.
 */
package app.video.player.ui

import androidx.lifecycle.Observer
import com.evnotix.videoplayer.tabVideo.VideoPlayerActivity

/**
 * When the video's size changes, the picture-in-picture window follows its new aspect.
 */
class VideoSizeObserver(val activity: VideoPlayerActivity) : Observer<Int> {
    override fun onChanged(value: Int) {
        activity.updatePictureInPictureActions()
    }
}

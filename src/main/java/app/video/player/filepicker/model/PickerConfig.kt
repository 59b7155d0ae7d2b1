/*
 * The built config's fields are fixed values; the mutable builder fills the gaps.
 */
package app.video.player.filepicker.model

/**
 * Where the picker starts and which file types it shows; built by SubtitleFilter.
 */
class PickerConfig(val rootPath: String, val fileTypes: List<SubtitleType>) {

    class SubtitleFilter {
        var rootPath: String? = null
        var fileTypes: ArrayList<SubtitleType>? = null

        /**
         * Unset fields become the filesystem root and an empty list, which shows folders only.
         */
        fun build(): PickerConfig = PickerConfig(rootPath ?: "/", fileTypes ?: ArrayList())
    }
}

package tv.vhx.api.models.video

import androidx.annotation.StringRes
import tv.vhx.R

/**
 * The streaming quality setting; the first value is the default.
 */
enum class StreamQuality(@StringRes val entryName: Int) {
    /**
     * The first value is the default, so reordering changes the default quality. entryName is the
     * settings label.
     */
    AUTO(R.string.settings_quality_auto),
    HD(R.string.settings_quality_hd),
    SD(R.string.settings_quality_sd)
}

/**
 * The download quality setting; the first value is the default.
 */
enum class DownloadQuality(@StringRes val entryName: Int) {
    /**
     * HD first, so downloads default to HD.
     */
    HD(R.string.settings_quality_hd),
    SD(R.string.settings_quality_sd)
}

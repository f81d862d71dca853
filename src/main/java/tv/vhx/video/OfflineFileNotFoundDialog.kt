/*
 * Configures a non-cancelable dialog saying an offline file is missing, offering to download the
 * fragment's video again or to stop its download.
 */
package tv.vhx.video

import androidx.appcompat.app.AlertDialog
import tv.vhx.R
import tv.vhx.util.download.manager.DLManager

internal class OfflineFileNotFoundDialog(
    private val fragment: VideoDetailFragment
) : (AlertDialog.Builder) -> Unit {
    override fun invoke(builder: AlertDialog.Builder) {
        builder.setMessage(R.string.video_player_dialog_offline_file_not_found_error)
        // Back press and outside taps can't dismiss it, so one of the two buttons must be chosen.
        builder.setCancelable(false)
        // Both buttons do nothing if the fragment has no video at click time.
        builder.setPositiveButton(R.string.general_ok_button) { _, _ ->
            fragment.video?.let { video ->
                DLManager.reDownload(video.id)
            }
        }
        builder.setNegativeButton(R.string.general_cancel_button) { _, _ ->
            fragment.video?.let { video ->
                DLManager.stop(video.id)
            }
        }
    }
}

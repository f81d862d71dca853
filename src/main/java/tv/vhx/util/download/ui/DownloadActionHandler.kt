package tv.vhx.util.download.ui

import android.content.Context
import androidx.appcompat.app.AlertDialog
import tv.vhx.R
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.util.download.manager.DLManager

/**
 * What a tap on a video's download button does in each download state: download, stop, retry or,
 * after asking, remove the download. [onRetry] runs after a retry, [onDelete] after a removal.
 */
class DownloadActionHandler private constructor(
    private val onRetry: () -> Unit,
    private val onDelete: () -> Unit
) {

    class Builder {
        fun build(onRetry: () -> Unit = {}, onDelete: () -> Unit = {}) = DownloadActionHandler(onRetry, onDelete)
    }

    fun resolveAction(context: Context, videoId: Long, status: DownloadStatus) {
        when (status) {
            DownloadStatus.NONE -> DLManager.download(videoId)
            // These states restart from scratch: reDownload deletes any partial files first.
            DownloadStatus.STOPPED, DownloadStatus.FAILED, DownloadStatus.PAUSED -> {
                DLManager.reDownload(videoId)
                onRetry()
            }
            // While a download is queued, waiting or running, a tap stops it and deletes its
            // partial files.
            DownloadStatus.QUEUED, DownloadStatus.STARTING, DownloadStatus.IN_PROGRESS,
            DownloadStatus.WAITING_CONNECTION -> DLManager.stop(videoId)
            DownloadStatus.COMPLETED -> AlertDialog.Builder(context, R.style.ThemedDialog)
                .setMessage(R.string.download_remove_confirmation_message)
                .setPositiveButton(R.string.general_remove_button) { _, _ ->
                    DLManager.remove(videoId)
                    // Runs as soon as the removal is started, not once it has finished.
                    onDelete()
                }
                .setNegativeButton(R.string.general_cancel_button, null)
                .show()
        }
    }
}

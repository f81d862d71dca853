package tv.vhx.home

import androidx.fragment.app.DialogFragment

import okhttp3.ResponseBody

import tv.vhx.extension.getStackTag
import tv.vhx.video.ManageDevicesDialog

/**
 * Dismisses the currently visible [ManageDevicesDialog] and
 * retries playback of the video held by the pending concurrent viewing dialog.
 */
internal class HomeActivityConcurrentDialogHandler(
    private val activity: HomeActivity
) : (ResponseBody) -> Unit {
    /**
     * The response body is not read; only a successful reply triggers this.
     */
    override fun invoke(body: ResponseBody) {
        // Dismiss first so the device dialog does not stay over the retried playback.
        val dialog = activity.supportFragmentManager.findFragmentByTag(ManageDevicesDialog.getStackTag()) as? DialogFragment
        dialog?.dismiss()

        val failedPlaybackInfo = activity.concurrentViewingDialog
        if (failedPlaybackInfo != null) {
            activity.retryVideoPlayback(failedPlaybackInfo.videoId, failedPlaybackInfo.isTrailer)
        }

        // Cleared even when nothing was pending, so a later reply cannot replay the same video.
        activity.concurrentViewingDialog = null
    }
}

/*
 * Maps an error from starting the player to a UI response on the video detail fragment. A
 * composite error is reduced to its first inner exception, which is then compared with the player
 * service's reasons. A missing offline file opens a dialog, and a missing video opens the purchase
 * dialog or goes back. An unsupported DRM license stops autoplay and shows an alert, and an
 * unauthorized response goes to the player controls listener. Anything else shows a generic error
 * unless loading was cancelled. Every path except the early return for a removing fragment ends by
 * clearing the loading flag.
 */
package tv.vhx.video

import androidx.appcompat.app.AlertDialog
import io.reactivex.exceptions.CompositeException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.showDialogIfNotFinishing
import tv.vhx.video.playback.VHXPlayerService

/**
 * Handles errors raised while starting the player.
 */
internal class PlaybackErrorHandler(private val fragment: VideoDetailFragment) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        // A CompositeException with an empty exception list falls back to the composite itself,
        // which then matches no reason and takes the generic branch.
        val exception = (error as? CompositeException)?.exceptions?.getOrNull(0) ?: error

        if (exception == VHXPlayerService.Reason.FileNotFound) {
            // The dialog is posted 300 ms later on the wrapper view, while the wrapper is hidden
            // right away; if the fragment has no wrapper view, no dialog is shown at all.
            fragment.video_wrapper?.postDelayed({
                fragment.context?.showDialogIfNotFinishing(builder = { OfflineFileNotFoundDialog(fragment)(it) }, dialog = FileNotFoundDialog(fragment))
            }, 300)
            fragment.hideVideoWrapper()
            fragment.showPlayButton()
        } else if (exception == VHXPlayerService.Reason.VideoNotFound) {
            // Videos with a parent TVOD open the purchase dialog instead.
            val parentTvodId = fragment.parentTvodId
            if (parentTvodId != null) {
                fragment.homeActivity?.closeVideoAndOpenPurchaseDialog()
            } else {
                VHXApplication.showToast(R.string.video_player_playback_generic_message_error)
                fragment.activity?.onBackPressed()
            }
        } else if (exception == VHXPlayerService.Reason.UnsupportedDrmLicense) {
            // Autoplay is turned off at once, but the wrapper is hidden and the play button shown
            // only when the user dismisses the alert.
            fragment.playWhenReady = false
            fragment.context?.let {
                AlertDialog.Builder(it, R.style.ThemedDialog)
                    .setMessage(R.string.item_details_failed_to_load_offline_drm_video_message_error)
                    .setPositiveButton(R.string.general_ok_button, null)
                    .setOnDismissListener {
                        fragment.hideVideoWrapper()
                        fragment.showPlayButton()
                    }
                    .show()
            }
        } else if (exception is VHXPlayerService.Reason.Unauthorized) {
            // Unauthorized messages are handled by the player components
            fragment.vimeoPlayerControlsListener.onError(exception.httpException)
        } else if (!fragment.cancelLoading) {
            // Fragment is being removed; nothing to show
            if (fragment.isRemoving) return
            fragment.hideVideoWrapper()
            fragment.showErrorMessage()
        }
        // This is also reached when cancelLoading is set, so a cancelled load still clears the
        // loading flag.
        fragment.isLoadingVideo = false
    }
}

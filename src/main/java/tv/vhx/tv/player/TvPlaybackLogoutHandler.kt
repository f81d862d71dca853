/*
 * Handles a completed logout on the playback screen and ignores the response body. It clears the
 * fragment's concurrent viewing dialog reference, then replaces the loading dialog with a success
 * dialog. When that dialog is dismissed, TvPlaybackRestartDismissListener starts playback again if
 * the model still has current video info.
 */
package tv.vhx.tv.player

import okhttp3.ResponseBody
import tv.vhx.R
import tv.vhx.tv.home.TvFullScreenDialog

/**
 * Clears the concurrent viewing dialog, dismisses the loading dialog and shows the logout success dialog.
 */
internal class TvPlaybackLogoutHandler(private val fragment: TvPlaybackFragment,
                                       private val loadingDialog: TvFullScreenDialog): (ResponseBody?) -> Unit
{
    override fun invoke(body: ResponseBody?)
    {
        fragment.concurrentViewingDialog = null
        loadingDialog.dismiss()

        val dialog = TvFullScreenDialog.newInstance(R.string.general_prompt_logout_success_title_text,
                                                    R.string.general_prompt_logout_success_message_text)
                .setPositiveButton(R.string.general_ok_button)
                .setOnDismissListener(TvPlaybackRestartDismissListener(fragment))

        // Playback restarts only after the user dismisses this dialog, not as soon as logout
        // completes.
        dialog.show(fragment.childFragmentManager)
    }
}

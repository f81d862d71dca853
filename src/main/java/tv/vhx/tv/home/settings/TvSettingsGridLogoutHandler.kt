/*
 * Implements (ResponseBody?) -> Unit as the success callback for a logout. The body is ignored, so
 * a null body shows the same confirmation as a non-null one.
 */
package tv.vhx.tv.home.settings

import okhttp3.ResponseBody
import tv.vhx.R
import tv.vhx.tv.home.TvFullScreenDialog

/**
 * Dismisses the loading dialog and shows the logout success dialog.
 */
internal class TvSettingsGridLogoutHandler(private val loadingDialog: TvFullScreenDialog,
                                           private val fragment: TvSettingsGridFragment): (ResponseBody?) -> Unit
{
    override fun invoke(body: ResponseBody?)
    {
        loadingDialog.dismiss()

        // No dismiss listener is set, so closing this dialog triggers nothing further here.
        TvFullScreenDialog.newInstance(R.string.general_prompt_logout_success_title_text,
                                       R.string.general_prompt_logout_success_message_text)
                .setPositiveButton(R.string.general_ok_button)
                .show(fragment.childFragmentManager)
    }
}

/*
 * A no-argument callback that dismisses the given full-screen dialog when invoked.
 */
package tv.vhx.ui.subscription.stepviews.signup

import tv.vhx.tv.home.TvFullScreenDialog

class DismissDialogAction(private val dialog: TvFullScreenDialog) : Function0<Unit> {

    override fun invoke() {
        dialog.dismiss()
    }
}

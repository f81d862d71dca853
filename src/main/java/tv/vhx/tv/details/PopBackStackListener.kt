/*
 * A dialog callback that ignores which dialog fired and pops the fragment's parent back stack
 * through popBackStackAllowingStateLoss.
 */
package tv.vhx.tv.details

import android.content.DialogInterface
import tv.vhx.extension.popBackStackAllowingStateLoss

internal class PopBackStackListener(private val fragment: TvItemDetailsFragment) : (DialogInterface) -> Unit {

    override fun invoke(dialog: DialogInterface) {
        fragment.parentFragmentManager.popBackStackAllowingStateLoss()
    }
}

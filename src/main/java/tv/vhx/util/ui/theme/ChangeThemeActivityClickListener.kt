/*
 * Clears the stored theme, then closes the given ChangeThemeActivity with RESULT_OK when clicked.
 */
package tv.vhx.util.ui.theme

import android.app.Activity
import android.view.View
import tv.vhx.VHXApplication
import tv.vhx.util.Device

class ChangeThemeActivityClickListener(
    val clickedView: View,
    val delayMillis: Long,
    val activity: ChangeThemeActivity
) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (Device.isMobile()) {
            clickedView.isClickable = false
            // On mobile, repeat taps are ignored until this delayed post makes the view clickable
            // again.
            clickedView.postDelayed({ clickedView.isClickable = true }, delayMillis)
        }

        VHXApplication.preferences.clearTheme()
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }

}

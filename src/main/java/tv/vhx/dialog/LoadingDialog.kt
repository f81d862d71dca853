package tv.vhx.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ProgressBar

/** A spinner over the screen that the user cannot dismiss, shown while a deep link loads. */
class LoadingDialog private constructor(activity: Activity) : Dialog(activity) {

    init {
        setContentView(ProgressBar(activity))
        // Back and outside taps do not close it, so whoever shows it must dismiss it.
        setCancelable(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    companion object {
        fun show(activity: Activity): LoadingDialog = LoadingDialog(activity).also {
            // A finishing activity gets a dialog that was never shown; the caller receives it
            // either way.
            if (!activity.isFinishing) it.show()
        }
    }
}

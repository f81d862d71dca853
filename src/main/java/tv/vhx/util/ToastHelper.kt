package tv.vhx.util

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

object ToastHelper {
    /** Shows a short toast; nothing without a context. */
    fun showToast(context: Context?, @StringRes message: Int) {
        // Returns before Toast.makeText, which needs a non-null context.
        context ?: return
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}

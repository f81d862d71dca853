package tv.vhx.extension

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import tv.vhx.R
import tv.vhx.VHXApplication

/** The activity this context is, or wraps; null for the application context. */
fun Context?.getAsActivity(): Activity? {
    var context = this
    // Unwraps ContextThemeWrapper and similar layers; the loop ends at the first context that is
    // not a wrapper.
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}

/**
 * Builds and shows an alert dialog unless the context's activity is gone or finishing, in which
 * case nothing is shown and null is returned. [builder] fills the dialog, as receiver or argument;
 * [dialog] then runs on the shown dialog.
 */
fun Context?.showDialogIfNotFinishing(
        dialog: AlertDialog.() -> Unit = {},
        builder: AlertDialog.Builder.(AlertDialog.Builder) -> Unit = {}
): AlertDialog? {
    val activity = getAsActivity()
    // Showing a dialog for a finishing or destroyed activity can throw, so nothing is shown.
    if (activity == null || activity.isFinishing || activity.isDestroyed) return null
    // Not null here: a null context has no activity and has already returned.
    return AlertDialog.Builder(this!!, R.style.ThemedDialog)
            .apply { builder(this) }
            .show()
            .apply(dialog)
}

/** Sets the light or the dark app theme, as the user chose; call before the content view is set. */
fun Activity.applyTheme() {
    // A theme set after setContentView does not restyle views that already exist.
    setTheme(if (VHXApplication.preferences.useLightTheme) R.style.AppTheme_Light else R.style.AppTheme)
}

fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(windowToken, 0)
}

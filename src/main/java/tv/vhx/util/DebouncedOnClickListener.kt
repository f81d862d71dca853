package tv.vhx.util

import android.os.SystemClock
import android.view.View

/** Passes a click on only if [intervalMs] have gone by since the last click passed on. */
abstract class DebouncedOnClickListener(private val intervalMs: Long) : View.OnClickListener {

    /**
     * A sentinel for no click yet; subtracting it from now would overflow, hence the separate
     * check.
     */
    private var lastClickTime = Long.MIN_VALUE

    abstract fun onDebouncedClick(v: View)

    override fun onClick(v: View) {
        val now = SystemClock.uptimeMillis()
        // With 500ms, clicks at 0, 300 and 600ms pass the first and third.
        if (lastClickTime == Long.MIN_VALUE || now - lastClickTime >= intervalMs) {
            lastClickTime = now
            onDebouncedClick(v)
        }
    }
}

package tv.vhx.settings

import android.content.Context
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * QA: the error that every purchase-receipt association is forced to fail with (BillingViewModel
 * reads it); an empty value turns the forcing off.
 */
object FailSubscription {

    /**
     * Stores [value] when it is one of R.array.fail_subscription_values and differs from the stored
     * one; true means it changed and takes effect after a restart.
     */
    fun isExpectedError(context: Context, value: String): Boolean {
        // A value that is not in the array, or that equals the stored one, is not stored and gives
        // false.
        val changed = value in context.resources.getStringArray(R.array.fail_subscription_values) && value != getExpectedError()
        if (changed) VHXApplication.preferences.failSubscription = value
        return changed
    }

    /**
     * This is never null in practice. An unset value reads as an empty string, which means the
     * forcing is off.
     */
    fun getExpectedError(): String? = VHXApplication.preferences.failSubscription.orEmpty()
}

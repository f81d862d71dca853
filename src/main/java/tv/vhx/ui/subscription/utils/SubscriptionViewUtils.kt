package tv.vhx.ui.subscription.utils

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.billing.BillingProduct
import tv.vhx.extension.hideKeyboard
import tv.vhx.extension.touchEventInsideViewBounds
import tv.vhx.util.Branded

/** A touch on [container] outside every one of [fields] hides the keyboard. */
@SuppressLint("ClickableViewAccessibility")
fun dismissKeyboardOnTouchFor(container: View, fields: List<View?>) {
    // Only a touch-down counts; null fields are skipped and never count as hit.
    container.setOnTouchListener { _, event ->
        if (event.action == MotionEvent.ACTION_DOWN && fields.none { it?.touchEventInsideViewBounds(event) == true }) {
            fields.forEach { it?.hideKeyboard() }
        }
        // Returns false so the touch still reaches the container's own handling.
        false
    }
}

/**
 * Without this name it would clash on the JVM with the function above, because the receiver
 * becomes the first parameter.
 */
@JvmName("dismissKeyboardOnTouchForFields")
fun View.dismissKeyboardOnTouchFor(fields: List<View?>) = dismissKeyboardOnTouchFor(this, fields)

/** The plan's button title: its price per period, e.g. "$4.99 / month". */
fun BillingProduct.formattedTitle(renewingSubscription: Boolean): String =
    VHXApplication.context.getString(R.string.subscription_plan_title_text, price.orEmpty(), durationText.orEmpty())

/** The plan's description: its free trial when the user may start one, else how it renews. */
fun BillingProduct.formattedDescription(renewingSubscription: Boolean): String = when {
    // A trial is offered only to a user not already renewing, on a site with free trials, for a
    // product that has a trial period.
    !renewingSubscription && Branded.freeTrial && !trialPeriod.isNullOrBlank() ->
        VHXApplication.context.getString(R.string.subscription_plan_free_trial_description_text, trialPeriod)
    else -> VHXApplication.context.getString(R.string.subscription_plan_description_text, durationText.orEmpty())
}

/** The price as a number ("$4.99" is 4.99), for comparing products; unknown prices come last. */
fun BillingProduct.getPriceValue(): Double =
    price?.filter { it.isDigit() || it == '.' || it == ',' }?.replace(',', '.')?.toDoubleOrNull() ?: Double.MAX_VALUE

/*
 * Picks the cheaper of the monthly and yearly plans by getPriceValue, skipping absent ones. The
 * trial variant keeps only plans with a non-blank trialPeriod, and both give null when no plan
 * qualifies.
 */
package tv.vhx.billing

import tv.vhx.ui.subscription.utils.getPriceValue

/** The subscription plans the store sells. */
data class SubscriptionsBillingProducts(val monthly: BillingProduct?, val yearly: BillingProduct?) {

    val cheapestPlan: BillingProduct?
        get() = listOfNotNull(monthly, yearly).minByOrNull { it.getPriceValue() }

    val cheapestPlanWithFreeTrial: BillingProduct?
        get() = listOfNotNull(monthly, yearly).filter { !it.trialPeriod.isNullOrBlank() }.minByOrNull { it.getPriceValue() }
}

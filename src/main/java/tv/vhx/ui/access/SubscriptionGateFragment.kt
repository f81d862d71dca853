package tv.vhx.ui.access

import tv.vhx.ui.subscription.stepviews.PlansStepFragment
import tv.vhx.ui.subscription.stepviews.StepFragment

/** The subscription plans and their purchase. */
class SubscriptionGateFragment : StepGateFragment() {

    /**
     * A purchase from here is for the subscription product, the default purchaseProductId.
     */
    override fun firstStep(): StepFragment = PlansStepFragment()

    /** Names the gate's back stack entry ([getStackTag] on the class). */
    companion object
}

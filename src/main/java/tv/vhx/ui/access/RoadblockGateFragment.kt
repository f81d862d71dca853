package tv.vhx.ui.access

import tv.vhx.VHXApplication
import tv.vhx.ui.subscription.stepviews.StartStepFragment
import tv.vhx.ui.subscription.stepviews.StepFragment

/** The welcome gate: sign up, sign in, restore a purchase, or browse. */
class RoadblockGateFragment : StepGateFragment() {

    override fun firstStep(): StepFragment = StartStepFragment()

    /**
     * The close button shows only once the user may browse or is signed in; before that, this gate
     * is the way in.
     */
    override val canClose: Boolean
        get() = VHXApplication.preferences.isBrowsingEnabled || VHXApplication.preferences.isLoggedIn

    /** Names the gate's back stack entry ([getStackTag] on the class). */
    companion object
}

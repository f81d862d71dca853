package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import tv.vhx.R
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.extension.orZero
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.stepviews.TvBuyOrRentStepFragment
import tv.vhx.util.Device

/**
 * Buying or renting the TVOD product of [AccessApiClient.lastTvodAccessLiveData]. TV shows the
 * buy-or-rent step; the phone shows the purchase dialog over the screen behind, and the steps
 * start from its choice.
 */
class TvodGateFragment : StepGateFragment() {

    companion object {
        private const val PURCHASE_DIALOG_TAG = "TvodGateFragment.purchaseDialog"
    }

    /**
     * 0 when no TVOD access has been published.
     */
    override val purchaseProductId: Long
        get() = AccessApiClient.lastTvodAccessLiveData.value?.productId.orZero()

    override fun firstStep(): StepFragment = TvBuyOrRentStepFragment()

    override fun showFirstStep() {
        // TV shows the steps as usual.
        if (Device.isTv()) {
            super.showFirstStep()
            return
        }
        // The dialog shows over the screen behind the gate.
        view?.findViewById<View>(R.id.gate_fragment_background)?.visibility = View.GONE
        // Not shown again when the dialog already exists (the fragment manager restores it) or
        // when a step is already open.
        if (childFragmentManager.findFragmentByTag(PURCHASE_DIALOG_TAG) == null && childFragmentManager.backStackEntryCount == 0) {
            PurchaseProductDialog().apply {
                arguments = bundleOf(PurchaseProductDialog.TVOD_ACCESS_INFO to AccessApiClient.lastTvodAccessLiveData.value)
                // Dismissed without a choice, the gate closes with it.
                onDismissed = { this@TvodGateFragment.takeIf { it.isAdded && !it.parentFragmentManager.isStateSaved }?.closeCurrentGate() }
            }.show(childFragmentManager, PURCHASE_DIALOG_TAG)
        }
    }

    override fun onStepEvent(event: String, bundle: Bundle) {
        if (event == SKU_PURCHASE_REQUESTED) {
            (childFragmentManager.findFragmentByTag(PURCHASE_DIALOG_TAG) as? PurchaseProductDialog)?.apply {
                // Cleared first, so dismissing the dialog for a choice does not close the gate.
                onDismissed = null
                dismissAllowingStateLoss()
            }
        }
        // The base handling then opens the purchase step.
        super.onStepEvent(event, bundle)
    }
}

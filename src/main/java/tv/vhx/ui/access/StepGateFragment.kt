package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.extension.getStackTag
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.util.Branded

/**
 * A gate that runs its steps: it opens [firstStep], follows the events the steps send
 * ([StepFragment.sendStepEvent]) to the next step or gate, and keeps its nav buttons in line with
 * the step on top.
 */
abstract class StepGateFragment : GateFragment() {

    /**
     * These are event names compared as strings; the prefixes are only part of the text, and each
     * must stay distinct from the other step events.
     */
    companion object {
        const val ASSOCIATION_REQUESTED = "GateFragment.associationRequested"
        const val ACCOUNT_REQUIRED = "SubscriptionGateFragment.accountRequired"
        const val BROWSE = "RoadblockGateFragment.browse"
        const val AUTH_RESULT = "AuthGateFragment.authResult"
    }

    protected abstract fun firstStep(): StepFragment

    /** The product a purchase from this gate is for: the subscription, unless a TVOD gate says otherwise. */
    protected open val purchaseProductId: Long
        get() = Branded.productId

    /** Whether the close button may show (the welcome gate can't be closed before browsing). */
    protected open val canClose: Boolean
        get() = true

    /**
     * One instance is kept so that onDestroyView removes the same listener it added.
     */
    private val onStepsChanged = FragmentManager.OnBackStackChangedListener { updateNavButtons() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tied to the view lifecycle, so step events reach the gate only while its view exists.
        childFragmentManager.setFragmentResultListener(STEP_EVENT, viewLifecycleOwner) { _, bundle ->
            bundle.getString(STEP_EVENT)?.let { onStepEvent(it, bundle) }
        }
        childFragmentManager.addOnBackStackChangedListener(onStepsChanged)
        // The buttons are set after the first step opens, so they match it.
        showFirstStep()
        updateNavButtons()
    }

    protected open fun showFirstStep() {
        openFirstStep { firstStep() }
    }

    override fun onDestroyView() {
        childFragmentManager.removeOnBackStackChangedListener(onStepsChanged)
        super.onDestroyView()
    }

    protected open fun onStepEvent(event: String, bundle: Bundle) {
        val preferences = VHXApplication.preferences
        when (event) {
            SIGN_IN_REQUESTED, SIGN_IN_EMAIL_PASSWORD_REQUESTED -> navigateToAuthGate(AuthGateFragment.FirstStep.SIGN_IN)
            SIGN_UP_REQUESTED -> when {
                // An unsent receipt comes first, and the new account resumes its association. In a
                // paid app, sign-up from the welcome gate goes through the plans.
                preferences.unsentReceiptData != null -> navigateToAuthGate(AuthGateFragment.FirstStep.RESUME_ASSOCIATION)
                Branded.isPaid() && this is RoadblockGateFragment -> navigateTo(SubscriptionGateFragment())
                else -> navigateToAuthGate(AuthGateFragment.FirstStep.SIGN_UP)
            }
            ACCOUNT_REQUIRED -> navigateToAuthGate(
                if (preferences.unsentReceiptData != null) AuthGateFragment.FirstStep.RESUME_ASSOCIATION else AuthGateFragment.FirstStep.SIGN_UP
            )
            // Sent once the restored purchase's customer is signed in, or by the restore button,
            // which leaves the restore to the account setup.
            CUSTOMER_FOUND -> navigateToAuthGate(AuthGateFragment.FirstStep.ACCOUNT_SETUP)
            // Without a SKU in the bundle no purchase step opens.
            SKU_PURCHASE_REQUESTED -> bundle.getString(BILLING_PRODUCT_SKU)?.let { sku ->
                navigateTo(SettingThingsUpStepFragment.newInstance(SettingThingsUpStepFragment.Task.PURCHASE, sku, purchaseProductId))
            }
            ASSOCIATION_REQUESTED -> navigateTo(SettingThingsUpStepFragment.newInstance(SettingThingsUpStepFragment.Task.ASSOCIATION))
            BROWSE -> {
                // Stored before closing; it also lets the welcome gate close later (canClose).
                preferences.isBrowsingEnabled = true
                closeGateStack()
            }
            RECEIPT_ASSOCIATED, ALL_SET -> finishAllSet()
            // An association error offers sign out and finish later; a retry hides both.
            ASSOCIATION_ERROR -> setVisibleNavButtons(NavButton.SIGN_OUT, NavButton.FINISH_LATER)
            USER_RETRIED -> setVisibleNavButtons(null, null)
            FINISH_LATER -> closeGateStack()
        }
    }

    /** Access is set up: the user's permissions are read again and every gate closes. */
    protected fun finishAllSet() {
        // The gates close whether or not the permission read succeeds.
        AccessApiClient.updateUserPermissions()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { _, _ -> closeAllSet() }
            .addTo(compositeDisposable)
    }

    /** Tells the activity that access is set up, with permissions already read, and closes every gate. */
    protected fun closeAllSet() {
        parentFragmentManager.setFragmentResult(AUTH_RESULT, bundleOf(AUTH_RESULT to ALL_SET))
        closeGateStack()
    }

    private fun updateNavButtons() {
        // A step that disallows navigation (a transaction) chose its buttons itself.
        if (findTopStepFragment()?.allowNavigation == false) return
        // Back shows when a step can be popped or when another gate lies below in the parent
        // stack; this gate's own entry does not count.
        val gateTags = listOf(RoadblockGateFragment, SubscriptionGateFragment, TvodGateFragment, AuthGateFragment).map { it.getStackTag() }
        val isAboveAnotherGate = (0 until parentFragmentManager.backStackEntryCount)
            .mapNotNull { parentFragmentManager.getBackStackEntryAt(it).name }
            .any { it in gateTags && it != getStackTag() }
        updateNavigationButtons(childFragmentManager.backStackEntryCount > 1 || isAboveAnotherGate, canClose)
    }
}

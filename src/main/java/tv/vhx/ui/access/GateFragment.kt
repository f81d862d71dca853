/*
 * Runs a gate screen that holds a stack of step fragments in its child fragment manager, while the
 * gate itself sits in the parent's gate container. Steps are pushed by navigateTo(StepFragment),
 * each under its stack tag. Back navigation pops steps until one is left, then leaves the gate. On
 * TV, back arrives through an OnBackPressedCallback registered in onCreate; elsewhere the host
 * calls onBackPressed, which first asks the top step. Nav buttons are found by view id, wired in
 * onViewCreated and faded in or out, and compositeDisposable is cleared in onDestroyView.
 */
package tv.vhx.ui.access

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.annotation.IdRes
import androidx.fragment.app.FragmentManager
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import java.util.concurrent.TimeUnit
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.extension.getStackTag
import tv.vhx.extension.orZero
import tv.vhx.extension.popBackStackAllowingStateLoss
import tv.vhx.extension.scaleTopCenter
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

/**
 * Subclasses start their flow through openFirstStep and may override closeGateStack and both
 * navigateTo variants.
 */
abstract class GateFragment : BaseFragment() {

    /**
     * These string keys are not read anywhere inside this class.
     */
    companion object {
        const val STEP_EVENT = "GateFragment.stepEvent"
        const val SIGN_IN_REQUESTED = "GateFragment.signInRequested"
        const val SIGN_IN_EMAIL_PASSWORD_REQUESTED = "GateFragment.signInEmailPasswordRequested"
        const val SIGN_UP_REQUESTED = "GateFragment.signUpRequested"
        const val SKU_PURCHASE_REQUESTED = "GateFragment.skuPurchaseRequested"
        const val BILLING_PRODUCT_SKU = "SubscriptionGateFragment.subscriptionSku"
        const val RECEIPT_ASSOCIATED = "GateFragment.receiptAssociated"
        const val CUSTOMER_FOUND = "GateFragment.restoreRequested"
        const val ASSOCIATION_ERROR = "GateFragment.associationError"
        const val USER_RETRIED = "GateFragment.userRetried"
        const val ALL_SET = "GateFragment.allSet"
        const val RESET_PASSWORD = "GateFragment.resetPassword"
        const val SIGN_OUT = "GateFragment.signOut"
        const val FINISH_LATER = "GateFragment.retryAssociationLater"
    }

    /**
     * Subclasses add their subscriptions here. It is cleared rather than disposed in
     * onDestroyView, so it keeps accepting new subscriptions if the view is created again.
     */
    protected val compositeDisposable = CompositeDisposable()

    /**
     * It is lazy because resources need an attached fragment; it is first read in onViewCreated.
     */
    private val contentMaxWidth by lazy { resources.getDimensionPixelSize(R.dimen.subscription_step_max_width) }

    /**
     * Reads the name of every entry in the activity's back stack and pops to the first gate tag
     * found in this priority order, inclusively, so that gate and everything above it go. For
     * example, with [home, SubscriptionGate, AuthGate] the subscription gate wins and both gates
     * are popped. The roadblock counts only when browsing is enabled or the user is logged in. If
     * no tag matches, nothing is popped.
     */
    protected open fun closeGateStack() {
        activity?.let {
            val fragmentManager = it.supportFragmentManager
            val entryCount = fragmentManager.backStackEntryCount
            val entryNames = (0 until entryCount).map { index -> fragmentManager.getBackStackEntryAt(index).name }

            // Pop back to an Access Gate, if one exists, checked in priority order
            val gateTag = when {
                ((VHXApplication.preferences.isBrowsingEnabled || VHXApplication.preferences.isLoggedIn)
                    && entryNames.contains(RoadblockGateFragment.getStackTag())) -> RoadblockGateFragment.getStackTag()
                entryNames.contains(SubscriptionGateFragment.getStackTag())    -> SubscriptionGateFragment.getStackTag()
                entryNames.contains(TvodGateFragment.getStackTag())            -> TvodGateFragment.getStackTag()
                entryNames.contains(AuthGateFragment.getStackTag())            -> AuthGateFragment.getStackTag()
                else                                                           -> null
            }

            if (gateTag != null) {
                fragmentManager.popBackStack(gateTag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }
    }

    // Navigation
    // -------------------------------------------------------------------------------------------------

    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (childFragmentManager.backStackEntryCount > 1) {
                childFragmentManager.popBackStackAllowingStateLoss()
            }
            else {
                isEnabled = false
                activity?.onBackPressed()
            }
        }
    }

    /**
     * The top step gets the first chance. If it declines and the back button is visible, a step is
     * popped, or the gate itself when only one step remains. The result is true whenever the step
     * handled it or the button is visible, so a hidden back button lets the press pass to the
     * caller.
     */
    override fun onBackPressed(): Boolean {
        if (Device.type != Device.Type.TV) {
            val topStep = findTopStepFragment()
            val stepFragmentHandled = topStep?.onBackPressed() == true
            val backButton = NavButton.BACK.getView()
            val backButtonVisible = backButton?.visibility == View.VISIBLE
            if (!stepFragmentHandled && backButtonVisible) {
                if (childFragmentManager.backStackEntryCount > 1) {
                    childFragmentManager.popBackStackAllowingStateLoss()
                }
                else {
                    parentFragmentManager.popBackStackAllowingStateLoss()
                }
            }
            return stepFragmentHandled || backButtonVisible
        }
        else {
            TODO("make sure this is never called on TVs")
        }
    }

    /**
     * Matches the entry name that navigateTo(GateFragment) gives when addToBackStack is true,
     * removing this gate and anything pushed above it.
     */
    protected fun closeCurrentGate() {
        this.parentFragmentManager.popBackStack(this.getStackTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    // View
    // -------------------------------------------------------------------------------------------------

    enum class NavButton(@IdRes val viewId: Int) {
        BACK(R.id.gate_fragment_back_button),
        CLOSE(R.id.gate_fragment_close_button),
        SIGN_OUT(R.id.gate_fragment_logout_button),
        FINISH_LATER(R.id.gate_fragment_finish_later_button)
    }

    /**
     * These getters look the view up on each access, so they yield null when no view exists;
     * callers use safe calls.
     */
    private val backgroundImageView
        get() = findViewById<ImageView>(R.id.gate_fragment_background)

    private val contentContainer
        get() = findViewById<ViewGroup>(R.id.gate_fragment_content)

    protected fun NavButton.getView() = findViewById<View>(viewId)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflate(inflater, R.layout.gate_fragment, container)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Device.type == Device.Type.TV) {
            // Using this fragment as lifecycle owner ties the callback's registration to the
            // fragment's lifecycle.
            activity?.onBackPressedDispatcher?.addCallback(this, onBackPressedCallback)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Nav Buttons
        NavButton.BACK.getView()?.let { button ->
            val reenableBackClickDelay = TimeUnit.SECONDS.toMillis(1)
            val onClickListener = View.OnClickListener {
                if (Device.isMobile()) {
                    // On mobile the button stops taking clicks, and a runnable is posted for one
                    // second later, so rapid taps cannot pop several steps.
                    button.isClickable = false
                    button.postDelayed(ReenableClickBack(button), reenableBackClickDelay)
                }

                onBackPressed()
            }
            button.setOnClickListener(onClickListener)
        }
        NavButton.CLOSE.getView()?.let { button ->
            val reenableCloseClickDelay = TimeUnit.SECONDS.toMillis(1)
            val onClickListener = View.OnClickListener {
                if (Device.isMobile()) {
                    button.isClickable = false
                    button.postDelayed(ReenableClickClose(button), reenableCloseClickDelay)
                }

                closeGateStack()
            }
            button.setOnClickListener(onClickListener)
        }
        NavButton.SIGN_OUT.getView()?.let { button ->
            val signOutClickDelay = TimeUnit.SECONDS.toMillis(1)
            // The sign-out handler receives the button, the same one-second delay and this
            // fragment.
            val onClickListener = SignOutClickListener(button, signOutClickDelay, this)
            button.setOnClickListener(onClickListener)
        }
        NavButton.FINISH_LATER.getView()?.let { button ->
            val reenableFinishLaterClickDelay = TimeUnit.SECONDS.toMillis(1)
            val onClickListener = View.OnClickListener {
                if (Device.isMobile()) {
                    button.isClickable = false
                    button.postDelayed(ReenableClickFinishLater(button), reenableFinishLaterClickDelay)
                }

                // Finish-later closes the whole gate stack, just like the close button.
                closeGateStack()
            }
            button.setOnClickListener(onClickListener)
        }

        if (Device.type != Device.Type.TV) {
            // Setup chrome with sizes based on the device
            val contentWidth = Device.smallerScreenDimension
            // Width is the smaller of the smaller screen dimension and the max width, both in
            // pixels: 1080 against 600 gives 600, and 400 against 600 gives 400.
            contentContainer?.layoutParams?.width = if (contentWidth > contentMaxWidth) {
                contentMaxWidth
            }
            else {
                contentWidth
            }
        }

        // Scale the background image
        backgroundImageView?.scaleTopCenter()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reloads the background drawable from the current theme attribute so it matches the new
        // configuration.
        backgroundImageView?.let { imageView ->
            imageView.setImageResource(ThemeManager.getAttributeDrawable(imageView.context, R.attr.subscriptionBackground))
        }
    }

    override fun onResume() {
        super.onResume()

        updateSiteConfigIfNeeded()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        compositeDisposable.clear()
    }

    fun openFirstStep(getFirstStep: () -> StepFragment) {
        // Only an empty child stack gets a first step, so a restored stack is not given a
        // duplicate. The lambda means the step is built only when needed.
        if (childFragmentManager.backStackEntryCount == 0) {
            navigateTo(getFirstStep())
        }
    }

    /**
     * Every current child is hidden, then the container is replaced, all in one reordering-allowed
     * transaction. commitAllowingStateLoss avoids an exception after state is saved, but then the
     * step can be lost on restore. A step whose allowNavigation is false hides every nav button.
     * The transaction is returned.
     */
    protected open fun navigateTo(stepFragment: StepFragment, launchAnimation: LaunchAnimation? = LaunchAnimation.FADE) = childFragmentManager
        .beginTransaction()
        .apply {
            launchAnimation?.applyToTransaction(this)
            childFragmentManager.fragments.forEach { fragment ->
                hide(fragment)
            }
            replace(R.id.gate_fragment_content, stepFragment, stepFragment.getStackTag())
            addToBackStack(stepFragment.getStackTag())
            setReorderingAllowed(true)
            commitAllowingStateLoss()
        }.also {
            if (!stepFragment.allowNavigation) {
                // hide all nav buttons for step fragments that don't allow navigation
                setVisibleNavButtons(null, null)
            }
        }

    /**
     * With addToBackStack false, an entry is still pushed but has a null name, so closeCurrentGate
     * and closeGateStack cannot find it by tag.
     */
    protected open fun navigateTo(gateFragment: GateFragment, launchAnimation: LaunchAnimation? = LaunchAnimation.GATE, addToBackStack: Boolean = true) = parentFragmentManager
        .beginTransaction()
        .apply {
            launchAnimation?.applyToTransaction(this)
            replace(R.id.gate_container, gateFragment, gateFragment.getStackTag())
            addToBackStack(if (addToBackStack) gateFragment.getStackTag() else null)
            setReorderingAllowed(true)
            commitAllowingStateLoss()
        }

    /**
     * From a TVOD gate, the product id comes from the last TVOD access info, or 0 when none
     * exists.
     */
    protected open fun navigateToAuthGate(firstStep: AuthGateFragment.FirstStep) = navigateTo(
        when (this) {
            is TvodGateFragment -> {
                val accessInfo = AccessApiClient.lastTvodAccessLiveData.value
                AuthGateFragment.newInstanceForTvod(
                    firstStep = firstStep,
                    productId = accessInfo?.productId.orZero()
                )
            }
            else -> {
                AuthGateFragment.newInstance(
                    firstStep = firstStep
                )
            }
        }
    )

    /**
     * Back takes the left slot and close the right; every other button is hidden.
     */
    fun updateNavigationButtons(hasBackButton: Boolean, hasCloseButton: Boolean) {
        setVisibleNavButtons(
            if (hasBackButton) NavButton.BACK else null,
            if (hasCloseButton) NavButton.CLOSE else null
        )
    }

    /**
     * Does nothing off mobile. Buttons passed in fade to alpha 1 over 300 ms, and all others fade
     * to 0. Passing null twice hides every button.
     */
    fun setVisibleNavButtons(leftNavButton: NavButton?, rightNavButton: NavButton?) {
        if (Device.isMobile()) {
            NavButton.values().forEach { button ->
                if (button == leftNavButton || button == rightNavButton) {
                    button.getView()?.let { buttonView ->
                        buttonView
                            .animate()
                            .alpha(1f)
                            .setDuration(300)
                            .withStartAction(FadeInStart(buttonView))
                            .withEndAction(ShowNavButtonEnd(buttonView))
                            .start()
                    }
                }
                else {
                    button.getView()?.let { buttonView ->
                        buttonView
                            .animate()
                            .alpha(0f)
                            .setDuration(300)
                            .withEndAction(HideNavButtonEnd(buttonView))
                            .start()
                    }
                }
            }
        }
    }

    private fun updateSiteConfigIfNeeded() {
        // Example: a fetch 12 minutes ago gives 12 and triggers a refresh. A fetch 9 minutes 59
        // seconds ago truncates to 9 and is skipped.
        val millisecondsSinceLastConfigFetch = System.currentTimeMillis().minus(AccessApiClient.lastConfigFetchTime)
        val minutesSinceLastConfigFetch = TimeUnit.MILLISECONDS.toMinutes(millisecondsSinceLastConfigFetch)

        // A fetch time of 0 means no fetch has happened, so nothing is refreshed. The result and
        // any error are ignored, and the subscription ends when compositeDisposable is cleared.
        if (AccessApiClient.lastConfigFetchTime > 0 && minutesSinceLastConfigFetch >= 10L) {
            AccessApiClient.updateSiteConfig().subscribe { _, _ -> }.addTo(compositeDisposable)
        }
    }

    /**
     * Relies on navigateTo using the stack tag for both the back stack entry name and the fragment
     * tag. A nested GateFragment recurses into its own child stack, and an empty stack or any
     * other fragment type yields null.
     */
    protected fun findTopStepFragment(): StepFragment? {
        val topStepCount = childFragmentManager.backStackEntryCount
        return when {
            topStepCount > 0 -> {
                val topStepTag = childFragmentManager.getBackStackEntryAt(topStepCount - 1).name
                val topStepFragment = childFragmentManager.findFragmentByTag(topStepTag)
                when (topStepFragment) {
                    is GateFragment -> topStepFragment.findTopStepFragment()
                    is StepFragment -> topStepFragment
                    else            -> null
                }
            }
            else -> null
        }
    }

}

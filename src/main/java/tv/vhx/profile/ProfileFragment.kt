/*
 * Profile screen that hosts the settings screen and, for signed-out users, a subscribe overlay
 * holding a start step fragment. onViewCreated places SettingsFragment, clamps the step container
 * width and registers result listeners. onResume and onEnteredForeground then show or hide the
 * overlay according to login state. Step events from child fragments pick which auth or
 * subscription gate the home activity opens, and an "all set" auth result refreshes settings and
 * fades the overlay away.
 */
package tv.vhx.profile

import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.fadeIn
import tv.vhx.extension.fadeOut
import tv.vhx.extension.getStackTag
import tv.vhx.extension.lazyBind
import tv.vhx.extension.scaleTopCenter
import tv.vhx.settings.SettingsFragment
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.subscription.stepviews.StartStepFragment
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

class ProfileFragment : BaseFragment() {
    private var settingsFragment: SettingsFragment? = null
    private var startStepFragment: StartStepFragment? = null

    private val subscriptionStepViewMaxWidth by lazy {
        resources.getDimensionPixelSize(R.dimen.subscription_step_max_width)
    }

    private val subscribeContainer: RelativeLayout? by lazyBind(R.id.profile_subscribe_container)
    private val profileStepViewContainer: FrameLayout? by lazyBind(R.id.profile_subscribe_step_container)
    private val subscribeContainerBackgroundImageView: ImageView? by lazyBind(R.id.profile_subscribe_background)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflate(inflater, R.layout.fragment_profile, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        showAppVersionTextVisible(view)

        // load the settings fragment
        settingsFragment = SettingsFragment().apply {
            settingsFragment = this
            this@ProfileFragment.parentFragmentManager.beginTransaction()
                .replace(R.id.settings_container, this, getStackTag(this))
                .commitAllowingStateLoss()
            settingsPreferencesActionCallback = { action ->
                when(action) {
                    SettingsFragment.SettingsPreferenceAction.SIGN_OUT -> {
                        this@ProfileFragment.homeActivity?.signOutPressed()
                    }
                    SettingsFragment.SettingsPreferenceAction.HIDE_VERSION -> {
                        showAppVersionTextVisible(view, false)
                    }
                    SettingsFragment.SettingsPreferenceAction.SHOW_VERSION -> {
                        showAppVersionTextVisible(view, true)
                    }

                }
            }
        }

        // constrain width of subscription step view if needed
        val widthPx = Device.smallerScreenDimension
        // The step container gets the smaller of the screen's shorter side and the max width
        // dimension. For example, a 1080px side with a 720px limit gives 720px, while a 600px side
        // stays 600px.
        val maxWidthPx = subscriptionStepViewMaxWidth
        val childLp = profileStepViewContainer?.layoutParams
        childLp?.width = if (widthPx > maxWidthPx) maxWidthPx else widthPx

        // scale subscription background from the top center
        subscribeContainerBackgroundImageView?.scaleTopCenter()

        // set up the fragment result listener for sign in / sign up
        setupResultListeners()
    }

    /**
     * The label is visible only when isVisible is true and the display height is at least 1250px,
     * so a height of 1200 hides it even when asked to show. The version text is set in both cases.
     */
    private fun showAppVersionTextVisible(view: View, isVisible: Boolean = true) {
        val displayMetrics = DisplayMetrics()
        requireActivity().windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val versionView = view.findViewById<TextView>(R.id.tv_version)
        versionView.visibility = if (height >= 1250 && isVisible) View.VISIBLE else View.GONE
        versionView?.text = VHXApplication.displayVersion
    }

    /**
     * With the reference cleared, the next shouldLaunchSignInView after the view is recreated
     * creates and adds a new StartStepFragment.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        settingsFragment = null
        startStepFragment = null
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume; a signed-out user gets the StartStepFragment added once.
        shouldLaunchSignInView()
        settingsFragment?.onResume()
        startStepFragment?.onResume()
    }

    /**
     * Repeats the resume checks when the app returns to the foreground, but forwards
     * onEnteredForeground rather than onResume to the start step fragment.
     */
    override fun onEnteredForeground() {
        super.onEnteredForeground()
        shouldLaunchSignInView()
        settingsFragment?.onResume()
        startStepFragment?.onEnteredForeground()
    }

    private fun setupResultListeners() {
        // Listens on the child fragment manager, where the start step fragment is added. The event
        // is read from the bundle under the same key as the request key.
        childFragmentManager.setFragmentResultListener("GateFragment.stepEvent", viewLifecycleOwner) { _, bundle ->
            when (bundle.getString("GateFragment.stepEvent")) {
                "GateFragment.signInRequested" -> {
                    navigateToAuthGate(AuthGateFragment.FirstStep.SIGN_IN)
                }

                "GateFragment.signUpRequested" -> {
                    // Order decides the sign-up route. Pending unsent receipt data wins and
                    // resumes association. Otherwise a paid brand goes to the subscription gate,
                    // and only then does plain sign-up run.
                    when {
                        VHXApplication.preferences.unsentReceiptData != null -> {
                            navigateToAuthGate(AuthGateFragment.FirstStep.RESUME_ASSOCIATION)
                        }
                        Branded.isPaid() -> {
                            navigateToSubscriptionGate()
                        }
                        else -> {
                            navigateToAuthGate(AuthGateFragment.FirstStep.SIGN_UP)
                        }
                    }
                }

                "GateFragment.restoreRequested" -> {
                    navigateToAuthGate(AuthGateFragment.FirstStep.ACCOUNT_SETUP)
                }
            }
        }

        // Auth results arrive on the parent fragment manager. Only the "GateFragment.allSet" value
        // is handled, and other values are ignored.
        parentFragmentManager.setFragmentResultListener(
            "AuthGateFragment.authResult",
            viewLifecycleOwner
        ) { _, bundle ->
            when (bundle["AuthGateFragment.authResult"]) {
                "GateFragment.allSet" -> {
                    // Settings are refreshed first. The overlay then fades to zero alpha over 300
                    // ms and is made INVISIBLE at the end, which keeps its layout space. With no
                    // container, the listener returns before animating.
                    settingsFragment?.onResume()
                    (subscribeContainer ?: return@setFragmentResultListener)
                        .animate()
                        .alpha(0.0f)
                        .setDuration(300)
                        .withEndAction {
                            subscribeContainer?.visibility = View.INVISIBLE
                        }
                        .start()
                }
            }
        }
    }

    private fun shouldLaunchSignInView() {
        // if the user is not logged in, show the sign in view
        if (!VHXApplication.preferences.isLoggedIn) {
            // Added once, so repeated calls never stack fragments in the container.
            if (startStepFragment == null) {
                startStepFragment = StartStepFragment()

                // The flag is set before the add transaction is committed.
                startStepFragment?.isAppVersionVisible = true
                childFragmentManager
                    .beginTransaction()
                    .add(R.id.profile_subscribe_step_container, startStepFragment!!)
                    .setReorderingAllowed(true)
                    .commitAllowingStateLoss()
            }

            // Runs on every call, so the overlay fades in or out whenever login state is
            // rechecked, even when the start step fragment already exists.
            subscribeContainer?.fadeIn()
        } else {
            subscribeContainer?.fadeOut()
        }
    }

    /**
     * A new gate fragment is created for each request and pushed through the home activity. With
     * no home activity, the request is dropped.
     */
    private fun navigateToAuthGate(firstStep: AuthGateFragment.FirstStep) {
        AuthGateFragment.newInstance(firstStep).apply {
            this@ProfileFragment.homeActivity?.navigateToFragment(this, getStackTag(this))
        }
    }

    private fun navigateToSubscriptionGate() {
        SubscriptionGateFragment().apply {
            this@ProfileFragment.homeActivity?.navigateToFragment(this, getStackTag(this))
        }
    }

    /**
     * Reloads the background from the theme attribute for the new configuration, and returns early
     * if the image view is gone.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        subscribeContainerBackgroundImageView?.setImageResource(
            ThemeManager.getAttributeDrawable(
                subscribeContainerBackgroundImageView?.context ?: return,
                R.attr.subscriptionBackground
            )
        )
    }

    override fun onTabBarHeightChanged() {
        super.onTabBarHeightChanged()
        settingsFragment?.updateBottomPadding()
    }

    override fun onBackPressed(): Boolean = false
}

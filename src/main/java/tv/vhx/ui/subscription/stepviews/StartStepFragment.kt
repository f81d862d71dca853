/*
 * Builds the first screen of the subscription flow, where the user picks sign up, sign in, browse
 * or restore. createContentView inflates the layout, wires each button to an analytics event plus
 * a named step event, and sets up vertical focus links that setBrowseOptionVisible later rewires.
 * The signup button title and the description are recomputed from stored receipt state, brand
 * flags and billing products, both at inflate time and when billing data or resume events arrive.
 * The shared preference isBrowsingEnabled drives the reported screen, whether the browse button
 * shows, and is set by the TV back handler.
 */
package tv.vhx.ui.subscription.stepviews

import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.billing.SubscriptionsBillingProducts
import tv.vhx.ui.access.RestoreStepFragment
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.utils.IconDescriptionButton
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.Device.Type
import tv.vhx.util.ui.theme.ThemeManager
import java.util.concurrent.TimeUnit

class StartStepFragment : RestoreStepFragment() {

    enum class Option {
          SIGN_UP
        , BROWSE
        , SIGN_IN
        , RESTORE
    }

    /**
     * Starts enabled only on TV. It disables itself before calling the activity's back handling,
     * so that call passes this callback instead of dispatching back into it again.
     */
    private val onBackPressedCallback = object: OnBackPressedCallback(Device.isTv) {
         override fun handleOnBackPressed() {
             VHXApplication.preferences.isBrowsingEnabled = true
             isEnabled = false
             activity?.onBackPressed()
         }
    }

    /**
     * Outside a RoadblockGateFragment parent this is always SETTINGS. Inside one, it is
     * WELCOME_GATE until browsing has been enabled, and ROADBLOCK after that.
     */
    override val screen: Screen
        get() = when {
            parentFragment !is RoadblockGateFragment -> Screen.SETTINGS
            !VHXApplication.preferences.isBrowsingEnabled -> Screen.WELCOME_GATE
            else -> Screen.ROADBLOCK
        }

    private var signUpButton: View? = null
    private var signInButton: View? = null
    private var browseButton: View? = null
    private var restoreButton: View? = null
    private var termsTextView: TextView? = null
    private var contactButton: TextView? = null

    /**
     * True only when the browse button exists and is VISIBLE. INVISIBLE and GONE both count as
     * hidden.
     */
    private val isBrowseOptionVisible: Boolean
        get() {
            return when {
                browseButton != null && browseButton!!.visibility == VISIBLE -> true
                else -> false
            }
        }

    // Shows or hides the browse option and rewires the focus chain around it.
    private fun setBrowseOptionVisible(value: Boolean) {
        // With no browse button, nothing changes, including focus links. Showing it gives the
        // focus order sign-in, browse, restore. Hiding it links sign-in and restore directly, and
        // only when both exist. With sign-up disabled the hidden button stays INVISIBLE and keeps
        // its space in the layout.
        browseButton?.let { browseButton ->
            browseButton.visibility = when (value) {
                true -> {
                    signInButton?.nextFocusDownId = browseButton.id
                    restoreButton?.nextFocusUpId = browseButton.id
                    VISIBLE
                }
                else -> {
                    restoreButton?.let { restoreButton ->
                        signInButton?.let { signInButton ->
                            restoreButton.nextFocusUpId = signInButton.id
                        }
                    }
                    signInButton?.let { signInButton ->
                        restoreButton?.let { restoreButton ->
                            signInButton.nextFocusDownId = restoreButton.id
                        }
                    }
                    if (Branded.disableSignUp) INVISIBLE else GONE
                }
            }
        }
    }

    override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.subscription_start_layout, container)
        val logoDrawable = ThemeManager.getAttributeDrawable(context, R.attr.floatingLogo)
        setLogoDrawable(context?.let{ ContextCompat.getDrawable(it, logoDrawable) })

        // On mobile, buttons are disabled for a second after a click to avoid double taps.
        signUpButton = findViewById(R.id.start_sign_up_button)
        signUpButton?.setOnClickListener {
            if (Device.isMobile) {
                it.isClickable = false
                it.postDelayed(Runnable { it.isClickable = true }, TimeUnit.SECONDS.toMillis(1))
            }
            // Sign-up, sign-in and restore events carry the current screen; the browse event below
            // does not.
            AnalyticsClient.sendEvent(PlatformEventType.SIGN_UP, screen)
            sendStepEvent("GateFragment.signUpRequested")
        }

        browseButton = findViewById(R.id.start_browse_button)
        browseButton?.setOnClickListener {
            if (Device.isMobile) {
                it.isClickable = false
                it.postDelayed(Runnable { it.isClickable = true }, TimeUnit.SECONDS.toMillis(1))
            }
            AnalyticsClient.sendEvent(PlatformEventType.BROWSE)
            sendStepEvent("RoadblockGateFragment.browse")
        }

        restoreButton = findViewById(R.id.start_restore_button)
        restoreButton?.setOnClickListener {
            if (Device.isMobile) {
                it.isClickable = false
                it.postDelayed(Runnable { it.isClickable = true }, TimeUnit.SECONDS.toMillis(1))
            }
            AnalyticsClient.sendEvent(PlatformEventType.RESTORE, screen)
            sendStepEvent("GateFragment.restoreRequested")
        }

        // The layout holds two sign-in buttons, and the sign-in-only one is used when sign-up is
        // disabled. Focus from sign-up and browse points at whichever one is chosen.
        val signInButtonId: Int = if (Branded.disableSignUp) R.id.start_sign_in_only_sign_in_button else R.id.start_sign_in_button
        signUpButton?.nextFocusDownId = signInButtonId
        browseButton?.nextFocusUpId = signInButtonId

        signInButton = findViewById<View>(signInButtonId).apply {
            this?.setOnClickListener {
                if (Device.isMobile) {
                    it.isClickable = false
                    it.postDelayed(Runnable { it.isClickable = true }, TimeUnit.SECONDS.toMillis(1))
                }
                AnalyticsClient.sendEvent(PlatformEventType.SIGN_IN, screen)
                sendStepEvent("GateFragment.signInRequested")
            }
            // Forced visible because the chosen variant may start hidden in the layout.
            this?.visibility = VISIBLE
        }

        // Sets a title right away from stored state; the billing observer below refreshes it once
        // products arrive.
        updateSubscribeButton()

        // Off TV, the leading newline puts the app name on its own line in the title.
        val appName = when (Device.type) {
            Type.TV -> Branded.appName
            else -> "\n${Branded.appName}"
        }

        setTitle(VHXApplication.context.getString(R.string.subscription_start_title_text, appName))

        when {
            Branded.isFree() -> {
                setDescription(VHXApplication.context.getString(R.string.subscription_description_text_avod))
                termsTextView?.visibility = VISIBLE
                contactButton?.visibility = VISIBLE
            }
            else -> {
                setDescription(VHXApplication.context.getString(R.string.subscription_start_description_text))
                // Tied to the view lifecycle, so updates stop when the view is destroyed. Null
                // emissions are ignored.
                billingViewModel.subscriptionsLiveData.observe(viewLifecycleOwner, Observer {
                    it?.let {
                        if (Device.isTv) {
                            updateTvDescriptionText(it)
                        }
                        updateSubscribeButton()
                    }
                })
            }
        }

        // Runs after the block above, so the sign-in-only description replaces whichever
        // description was just set.
        if (Branded.disableSignUp) {
            setDescription(VHXApplication.context.getString(R.string.subscription_start_description_text_sign_in_only))
            signUpButton?.visibility = GONE
            termsTextView?.visibility = INVISIBLE
        }

        restoreButton?.visibility = if (Branded.hasRestoreButton) VISIBLE else INVISIBLE

        // Applies the current isAppVersionVisible value at inflate time; its setter handles later
        // changes.
        findViewById<TextView>(ott.pminternational.R.id.app_version)?.apply {
            visibility = if (isAppVersionVisible) VISIBLE else INVISIBLE
            text = VHXApplication.displayVersion
        }
    }

    /**
     * Prefers the cheapest plan with a free trial. If that plan has no durationText, the return
     * leaves the method without trying the cheapest plan, so the description stays unchanged.
     */
    private fun updateTvDescriptionText(subscriptions: SubscriptionsBillingProducts) {
        subscriptions.cheapestPlanWithFreeTrial?.let {
            setDescription(VHXApplication.context.getString(
                R.string.subscription_start_description_tv_text,
                Branded.appName,
                it.trialPeriod.toString(),
                it.price,
                it.durationText ?: return
            ))
        }
                ?: subscriptions.cheapestPlan?.let {
                    // Used when there is no trial plan; a missing durationText again leaves the
                    // description as it was.
                    setDescription(VHXApplication.context.getString(
                        R.string.subscription_start_description_no_trial_tv_text,
                        it.price,
                        it.durationText ?: return
                    ))
                }
    }

    override fun onResume() {
        super.onResume()
        // The browse option shows only while browsing is still disabled, so after the TV back
        // handler enables browsing, the next resume hides it.
        setBrowseOptionVisible(!VHXApplication.preferences.isBrowsingEnabled)
        updateSubscribeButton()
    }

    /**
     * With no associated customer found, the user is sent to the sign-up step.
     */
    override fun onNoCustomerAssociatedFound() {
        sendStepEvent("GateFragment.signUpRequested")
    }

    override fun onCustomerAssociatedFound(customer: CustomerWithOAuth) {
        // Signs the found customer in, then clears the shared customer value before moving to the
        // restore step.
        authViewModel.signCustomerIn(customer)
        AccessApiClient.customerLiveData.value = null
        sendStepEvent("GateFragment.restoreRequested")
    }

    /**
     * The branches are checked in order. A pending unsent receipt comes first, then any unsent
     * receipt, then the free brand, the free trial, and the default. For example, a stored receipt
     * that is not pending gives "resume registration" even on a free brand.
     */
    private fun updateSubscribeButton() {

        val title = when {

            VHXApplication.preferences.unsentReceiptData != null && VHXApplication.preferences.unsentReceiptData!!.isPending -> {
                VHXApplication.context.getString(R.string.subscription_tvod_purchase_pending_button)
            }

            (VHXApplication.preferences.unsentReceiptData != null) -> {
                VHXApplication.context.getString(R.string.subscription_resume_registration_button)
            }
            Branded.isFree() -> {
                VHXApplication.context.getString(R.string.subscription_start_create_account_button_avod)
            }
            Branded.freeTrial -> {
                VHXApplication.context.getString(R.string.subscription_create_account_button_free_trial)
            }
            else -> {
                VHXApplication.context.getString(R.string.subscription_subscribe_button)
            }
        }

        // The title is applied only when the signup view is the expected type for the device;
        // otherwise the safe cast yields null and nothing changes.
        when (Device.type) {
            Type.TV -> {
                (signUpButton as? TvIasActionView)?.setTitle(title)
            }
            else -> {
                (signUpButton as? IconDescriptionButton)?.setTitle(title)
            }
        }
    }

    /**
     * If the version view is found, it updates immediately. Otherwise only the field is stored,
     * and createContentView applies it when it inflates the layout.
     */
    var isAppVersionVisible = false
        set(value) {
            findViewById<TextView>(ott.pminternational.R.id.app_version)?.apply {
                visibility = if (value) VISIBLE else INVISIBLE
            }
            field = value
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering with this fragment as lifecycle owner removes the callback when the fragment
        // is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(this, onBackPressedCallback)
    }
}

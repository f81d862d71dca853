/*
 * Sign-in step that opens an SSO screen through an activity-result launcher and hands the result
 * to the parent fragment's AuthViewModel. With the launchImmediately argument it starts SSO at
 * once without inflating a layout. Otherwise it shows a create-account button and a sign-in link,
 * and both start SSO. The launcher callback turns the AuthorizationResponse into SSO data and
 * posts it to ssoDataLiveData. That LiveData is observed in createContentView, which sends the
 * oauthTokenReceived step event once an auth code is present.
 */
package tv.vhx.ui.access

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import net.openid.appauth.AuthorizationResponse
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.extension.inflateAttached
import tv.vhx.extension.underline
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager
import java.util.concurrent.TimeUnit

class SsoStepFragment : StepFragment() {

    companion object {
        private const val LAUNCH_IMMEDIATELY = "SsoStepFragment.launchImmediately"
        /**
         * The flag is kept in the arguments bundle, so it is still there when the fragment is
         * recreated.
         */
        fun newInstance(launchImmediately: Boolean): SsoStepFragment = SsoStepFragment().apply {
            arguments = bundleOf(LAUNCH_IMMEDIATELY to launchImmediately)
        }
    }

    /**
     * requireParentFragment throws if this step is not hosted inside a parent fragment.
     */
    private val authViewModel: AuthViewModel by viewModels(ownerProducer = { requireParentFragment() })

    /**
     * Registered as a property initializer, so the launcher exists before the fragment is created.
     * A result that carries no data intent is ignored.
     */
    private val activityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        it.data?.let { intent ->
            val authResponse = AuthorizationResponse.fromIntent(intent)

            if (authResponse == null) {
                // No authorization response was returned
                homeActivity?.onBackPressed()
            } else {
                // postValue delivers asynchronously, so the observer set up in createContentView
                // sees the value on a later main-thread pass.
                authViewModel.ssoDataLiveData.postValue(getSsoData(authResponse))
            }
        }
    }

    override fun createContentView(container: ViewGroup) {
        // Missing arguments read as false, so the layout is inflated.
        if (arguments?.getBoolean(LAUNCH_IMMEDIATELY) == true)
            launchSsoScreen()
        else
            container?.inflateAttached(R.layout.sso_step_fragment)?.run(::setupContentView)

        // Observed in both branches, tied to the view lifecycle. A blank or null auth code sends
        // no event.
        authViewModel.ssoDataLiveData.observe(viewLifecycleOwner) { ssoData ->
            if (ssoData.authCode.isNullOrBlank().not()) {
                sendStepEvent("AuthGateFragment.oauthTokenReceived")
            }
        }
    }

    private fun setupContentView(contentView: View) {
        val floatingLogoDrawable = ThemeManager.getAttributeDrawable(contentView.context, R.attr.floatingLogo)
        setLogoDrawable(contentView.context?.let { ContextCompat.getDrawable(it, floatingLogoDrawable) })

        setTitle(null)
        setDescription(null)

        // Setup create account button
        contentView.findViewById<View>(R.id.sso_create_account_button)?.run {
            // One second, i.e. 1000 ms. On mobile, each tap makes the button ignore clicks until
            // this delay has passed; other devices have no lockout.
            val debounce = TimeUnit.SECONDS.toMillis(1)
            setOnClickListener {
                if (Device.isMobile) {
                    isClickable = false
                    postDelayed({ isClickable = true }, debounce)
                }

                launchSsoScreen()
            }
        }

        // Setup login text view
        contentView.findViewById<TextView>(R.id.sso_login_button)?.run {
            val buttonText = VHXApplication.context.getString(R.string.subscription_sign_in_button)
            val baseText = VHXApplication.context.getString(R.string.subscription_plans_already_subscribed_text)
            // The sign-in label fills the base text's format placeholder, and only that part is
            // underlined.
            text = String.format(baseText, buttonText).underline(buttonText)

            val debounce = TimeUnit.SECONDS.toMillis(1)
            setOnClickListener {
                if (Device.isMobile) {
                    isClickable = false
                    postDelayed({ isClickable = true }, debounce)
                }

                launchSsoScreen()
            }
        }

        AnalyticsClient.sendScreenEvent(Screen.ACCOUNT_CREATION)
    }

    fun launchSsoScreen() {
        // If SsoManager gives no intent, nothing is launched and no error is shown.
        val intent = SsoManager.launchSsoScreenIntent(context) ?: return

        // The launch is posted to uiHandler rather than run inline, so when it is called from
        // createContentView that setup returns first.
        VHXApplication.uiHandler.post {
            activityResultLauncher.launch(intent)
        }
    }
}

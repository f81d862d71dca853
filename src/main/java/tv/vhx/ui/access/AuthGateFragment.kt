/*
 * Runs the sign-in and sign-up gate as a series of step fragments. firstStep picks the opening
 * step from the arguments. Steps then report named events to onStepEvent, which navigates to the
 * next step or finishes. Each successful path ends in onSignedIn, which refreshes permissions
 * before choosing where the user goes. With SSO enabled, the sign-in and sign-up steps become the
 * SSO step. Subscriptions are kept in compositeDisposable.
 */
package tv.vhx.ui.access

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.stepviews.signin.SignInMagicLinkStepFragment
import tv.vhx.ui.subscription.stepviews.signin.SignInPasswordStepFragment
import tv.vhx.ui.subscription.stepviews.signin.SignInStepFragment
import tv.vhx.ui.subscription.stepviews.signup.SignUpStepFragment
import tv.vhx.util.Branded

/**
 * Signing in (e-mail and password, magic link or SSO) or up, then setting up the access the user
 * bought: a pending store receipt is associated with the account, a TVOD gate gets the user back,
 * and a paid site without a subscription goes on to the plans.
 */
class AuthGateFragment : StepGateFragment() {

    enum class FirstStep {
        SIGN_IN,
        SIGN_UP,
        RESUME_ASSOCIATION,
        ACCOUNT_SETUP
    }

    companion object {
        const val REGISTERED_EMAIL = "AuthGateFragment.registeredEmail"
        const val MAGIC_LINK_REQUESTED = "AuthGateFragment.magicLinkRequested"
        const val FORGOT_PASSWORD = "AuthGateFragment.forgotPassword"
        const val OAUTH_TOKEN_RECEIVED = "AuthGateFragment.oauthTokenReceived"
        const val ACCOUNT_CREATED = "AuthGateFragment.accountCreated"
        private const val FIRST_STEP = "AuthGateFragment.firstStep"
        private const val PRODUCT_ID = "AuthGateFragment.productId"

        fun newInstance(firstStep: FirstStep) = AuthGateFragment().apply {
            arguments = bundleOf(FIRST_STEP to firstStep.name)
        }

        /**
         * The product id makes the gate return to the TVOD gate after sign-in instead of going to
         * the plans.
         */
        fun newInstanceForTvod(firstStep: FirstStep, productId: Long) = AuthGateFragment().apply {
            arguments = bundleOf(FIRST_STEP to firstStep.name, PRODUCT_ID to productId)
        }
    }

    private val authViewModel: AuthViewModel by viewModels()

    /**
     * The key is checked first because getLong returns 0 for a missing key, which would look like
     * a product.
     */
    private val tvodProductId: Long?
        get() = arguments?.takeIf { it.containsKey(PRODUCT_ID) }?.getLong(PRODUCT_ID)

    override val purchaseProductId: Long
        get() = tvodProductId ?: super.purchaseProductId

    private val ssoEnabled: Boolean
        get() = VHXApplication.preferences.ssoEnabled

    /**
     * A missing argument starts at SIGN_IN. valueOf throws IllegalArgumentException for a name
     * that is not in FirstStep.
     */
    override fun firstStep(): StepFragment = when (FirstStep.valueOf(arguments?.getString(FIRST_STEP) ?: FirstStep.SIGN_IN.name)) {
        FirstStep.SIGN_IN -> signInStep()
        FirstStep.SIGN_UP -> signUpStep()
        // A logged-in user goes straight to associating the receipt. Otherwise a waiting receipt
        // leads to sign-up, and no receipt leads to sign-in.
        FirstStep.RESUME_ASSOCIATION -> if (VHXApplication.preferences.isLoggedIn) {
            SettingThingsUpStepFragment.newInstance(SettingThingsUpStepFragment.Task.ASSOCIATION)
        } else {
            if (VHXApplication.preferences.unsentReceiptData != null) signUpStep() else signInStep()
        }
        FirstStep.ACCOUNT_SETUP -> SettingThingsUpStepFragment.newInstance(SettingThingsUpStepFragment.Task.ACCOUNT_SETUP)
    }

    /**
     * The first sign-in step passes false; the explicit e-mail-and-password request below passes
     * true.
     */
    private fun signInStep(): StepFragment = if (ssoEnabled) SsoStepFragment.newInstance(true) else SignInStepFragment.newInstance(false)

    private fun signUpStep(): StepFragment = if (ssoEnabled) SsoStepFragment.newInstance(false) else SignUpStepFragment()

    override fun onStepEvent(event: String, bundle: Bundle) {
        when (event) {
            SIGN_IN_REQUESTED -> navigateTo(signInStep())
            SIGN_IN_EMAIL_PASSWORD_REQUESTED -> navigateTo(SignInStepFragment.newInstance(true))
            SIGN_UP_REQUESTED, ACCOUNT_REQUIRED -> navigateTo(signUpStep())
            // Sites with passwords disabled continue with a magic link.
            REGISTERED_EMAIL -> navigateTo(if (Branded.disablePassword) SignInMagicLinkStepFragment() else SignInPasswordStepFragment())
            MAGIC_LINK_REQUESTED -> navigateTo(SignInMagicLinkStepFragment())
            FORGOT_PASSWORD -> openPasswordReset()
            OAUTH_TOKEN_RECEIVED -> {
                val ssoData = authViewModel.ssoDataLiveData.value
                // The code is exchanged only when the user is still signed out and a code is
                // present; otherwise the user is already signed in. A failed exchange shows a
                // network error on the top step.
                if (!VHXApplication.preferences.isLoggedIn && ssoData?.authCode != null) {
                    authViewModel.authenticateWithSso(ssoData)
                        .subscribe { _, error -> if (error == null) onSignedIn() else findTopStepFragment()?.showNetworkError() }
                        .addTo(compositeDisposable)
                } else {
                    onSignedIn()
                }
            }
            ACCOUNT_CREATED -> onSignedIn()
            else -> super.onStepEvent(event, bundle)
        }
    }

    private fun onSignedIn() {
        // The checks run in order: a pending receipt, then a TVOD product, then a paid site
        // without an active subscription. For example, a paid site with no receipt, no product and
        // a cancelled status goes to the plans. If the update fails, status is null, so a paid
        // site also sends the user to the plans.
        AccessApiClient.updateUserPermissions()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { status, _ ->
                when {
                    VHXApplication.preferences.unsentReceiptData != null ->
                        navigateTo(SettingThingsUpStepFragment.newInstance(SettingThingsUpStepFragment.Task.ASSOCIATION))
                    // Back to the TVOD gate, which now offers the purchase.
                    tvodProductId != null -> closeCurrentGate()
                    Branded.isPaid() && status != SubscriptionStatus.ACTIVE -> navigateTo(SubscriptionGateFragment())
                    // The permissions were just read above.
                    else -> closeAllSet()
                }
            }
            .addTo(compositeDisposable)
    }

    /**
     * Opens the site's password page in a browser. If no app can open it, the top step shows a
     * network error.
     */
    private fun openPasswordReset() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://${Branded.siteDomain}/login/password")))
        } catch (e: ActivityNotFoundException) {
            findTopStepFragment()?.showNetworkError()
        }
    }
}

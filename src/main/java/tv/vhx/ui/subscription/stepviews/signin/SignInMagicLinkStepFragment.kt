/*
 * Drives a magic-link sign-in step. On resume it either requests a new link through the parent's
 * AuthViewModel or, when a status URL is already stored in preferences, resumes polling that URL.
 * When a token arrives it clears the stored URL and sends a step event. The stored status URL is
 * the shared state that chooses between requesting and resuming, and both success and a confirmed
 * exit clear it. Every Rx subscription goes into compositeDisposable, which pausing and resending
 * clear, so only the newest request and poll stay alive.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.extension.onClick
import tv.vhx.extension.popBackStackAllowingStateLoss
import tv.vhx.extension.showDialogIfNotFinishing
import tv.vhx.ui.access.AuthViewModel
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.utils.IconDescriptionButton

/**
 * Magic Link page
 *
 * The fragment requests a Magic Link, then waits for it to be activated by polling the stored status URL.
 * Once a token is received, the sign in step is completed.
 */
class SignInMagicLinkStepFragment : StepFragment() {

    /**
     * Page states, whose setter below toggles the loading indicator and the resend button.
     */
    enum class State {
        WAITING_EMAIL,
        SENDING_EMAIL,
    }

    /**
     * Current page state
     */
    var state: State = State.SENDING_EMAIL
        set(value) {
            field = value

            // The setter runs on every assignment, even of the same value: WAITING_EMAIL hides
            // loading and re-enables resend, and any other state shows loading.
            if (value == State.WAITING_EMAIL) {
                hideLoading()

                resendEmailButton?.isEnabled = true
                resendEmailButton?.title = VHXApplication.context.getString(R.string.subscription_sign_in_magic_link_resend_email_button)
            } else {
                showLoading()
            }
        }

    /**
     * View model associated for authentication
     */
    private val viewModel by viewModels<AuthViewModel>(ownerProducer = { requireParentFragment() })

    /**
     * Resend email button
     */
    private var resendEmailButton: IconDescriptionButton? = null

    /**
     * Open email application button
     */
    private var openEmailAppButton: IconDescriptionButton? = null

    override val screen: Screen
        get() = Screen.LOGIN_EMAIL_SENT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadingDelay = 0
    }

    override fun onResume() {
        super.onResume()

        // If the status URL is null, we need to request the link
        if (VHXApplication.preferences.statusUrl == null) {
            requestMagicLink()
        } else {
            // A delay of 0 makes a resumed poll check at once instead of waiting the 5000 ms used
            // after a fresh request.
            waitLinkActivation(0L)
        }
    }

    override fun onPause() {
        super.onPause()
        // Clearing here stops polling while paused, and onResume starts it again from the stored
        // URL.
        stopWaitingLinkActivation()
    }

    override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.subscription_magic_link_layout, container)

        // Resend email button
        resendEmailButton = findViewById(R.id.magic_link_resend_email_button)
        resendEmailButton?.run {
            onClick {
                // The posted state change shows loading, and the delayed check shows the error
                // dialog if no successful request has set WAITING_EMAIL within 10000 ms.
                view?.post { state = State.SENDING_EMAIL }
                view?.postDelayed({
                    if (state != State.WAITING_EMAIL) {
                        unrecoverableError()
                    }
                }, RESEND_EMAIL_MINIMUM_INTERVAL)
                // The earlier request and its polling stop before the new link is requested.
                stopWaitingLinkActivation()
                requestMagicLink()
            }
        }

        // Open email application button
        openEmailAppButton = findViewById(R.id.magic_link_open_email_button)
        openEmailAppButton?.run {
            val emailIntent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_APP_EMAIL)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // The click listener is attached only when some activity resolves the email intent;
            // otherwise the button is hidden.
            if (this@SignInMagicLinkStepFragment.context?.packageManager?.let { emailIntent.resolveActivity(it) } != null) {
                onClick {
                    this@SignInMagicLinkStepFragment.context?.startActivity(emailIntent)
                }
            } else {
                visibility = View.GONE
            }
        }
        // Starting in SENDING_EMAIL keeps loading visible until waitLinkActivation switches to
        // WAITING_EMAIL.
        state = State.SENDING_EMAIL
    }

    /**
     * Prompt for confirmation of the back navigation
     * so next time you come back to this page, it's a fresh Magic link page
     */
    override fun onBackPressed(): Boolean {
        promptForCancelConfirmation {
            // The dialog may be answered after detaching, when parentFragmentManager would throw,
            // so the pop is skipped.
            if (!isAdded) return@promptForCancelConfirmation
            parentFragmentManager.popBackStackAllowingStateLoss()
        }
        // Always consumes the back press, and the pop happens only after the user confirms.
        return true
    }

    /**
     * The positive button clears the status URL before running the action, so a later onResume
     * requests a fresh link instead of polling the old one.
     */
    fun promptForCancelConfirmation(action: () -> Unit) =
        context?.showDialogIfNotFinishing {
            it.setTitle(R.string.subscription_sign_in_dialog_leave_title_text)
                .setMessage(R.string.subscription_sign_in_dialog_leave_message_text)
                .setPositiveButton(R.string.subscription_sign_in_dialog_leave_button) { _, _ ->
                    VHXApplication.preferences.statusUrl = null
                    action.invoke()
                }
                .setCancelable(true)
                .setNegativeButton(R.string.general_cancel_button, null)
        }

    /**
     * Only a MagicLink result starts polling, and any other result, or an error where result is
     * null, opens the error dialog.
     */
    private fun requestMagicLink(): Disposable {
        return viewModel.requestMagicLink()
            .subscribe { result, _ ->
                (result as? AuthenticationResponse.Result.MagicLink)?.let {
                    waitLinkActivation()
                } ?: run {
                    unrecoverableError()
                }
            }
            .addTo(compositeDisposable)
    }

    private fun waitLinkActivation(initialDelay: Long = CHECK_ACTIVATION_INITIAL_DELAY) {
        // The title, description and state are updated through the main-thread scheduler, because
        // this runs from subscription callbacks as well as onResume.
        AndroidSchedulers.mainThread().scheduleDirect {
            title = VHXApplication.context.getString(R.string.subscription_sign_in_magic_link_title_text)
            description = VHXApplication.context.getString(
                R.string.subscription_sign_in_magic_link_description_text,
                VHXApplication.preferences.subscriptionEmail,
            )
            state = State.WAITING_EMAIL
        }

        // With no stored status URL only the text changes and no polling starts.
        VHXApplication.preferences.statusUrl?.let {
            viewModel.waitLinkActivation(it, initialDelay)
                .subscribe { token, _ ->
                    if (token == null) {
                        unrecoverableError()
                    } else {
                        VHXApplication.preferences.statusUrl = null
                        sendStepEvent("AuthGateFragment.oauthTokenReceived")
                    }
                }
                .addTo(compositeDisposable)
        }
    }

    private fun stopWaitingLinkActivation() {
        // clear disposes the current subscriptions but keeps the container usable for later ones.
        compositeDisposable.clear()
    }

    private fun unrecoverableError() {
        context?.takeIf {
            // Only show the dialog while the fragment is attached
            isAdded
        }?.showDialogIfNotFinishing {
            // The dialog cannot be dismissed: retry reuses the resend click path with its 10000 ms
            // check, and cancel pops this step.
            it.setMessage(VHXApplication.getString(R.string.general_no_connection_error))
                .setCancelable(false)
                .setPositiveButton(R.string.subscription_sign_in_magic_link_resend_email_button) { _, _ ->
                    resendEmailButton?.callOnClick()
                }
                .setNegativeButton(R.string.general_cancel_button) { _, _ ->
                    if (!isAdded) return@setNegativeButton
                    parentFragmentManager.popBackStackAllowingStateLoss()
                }
        }
    }

    /**
     * Both delays are in milliseconds, so the first poll waits 5 seconds and the resend check
     * waits 10 seconds.
     */
    companion object {
        /**
         * Initial delay between requesting the magic link and checking the result
         */
        const val CHECK_ACTIVATION_INITIAL_DELAY = 5000L

        /**
         * Minimum interval between email resend requests
         */
        const val RESEND_EMAIL_MINIMUM_INTERVAL = 10000L
    }
}

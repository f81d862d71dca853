/*
 * Handles the password step of sign-in, pairing the typed password with the e-mail already stored
 * in preferences and authenticating through an AuthViewModel scoped to the parent fragment.
 * createContentView routes every button and the field's done action into onButtonPressed. It also
 * makes each text change or validation call updateContinueButtonState, so Continue is enabled only
 * for a valid password. The authentication result becomes a step event for the parent flow, while
 * a failed result or a failed validation opens the password recovery dialog.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.viewModels
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.Obfuscator
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.subscription.Password
import tv.vhx.extension.hideKeyboard
import tv.vhx.extension.onClick
import tv.vhx.ui.access.AuthViewModel
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.ui.subscription.utils.dismissKeyboardOnTouchFor
import tv.vhx.util.SwitchApiBaseUrl

class SignInPasswordStepFragment : StepFragment() {

    /**
     * The owner is the parent fragment, so this view model is shared with whatever else that
     * parent hosts rather than being created per step.
     */
    private val viewModel: AuthViewModel by viewModels({ requireParentFragment() })

    private var passwordField: LineEditText? = null
    private var forgotPasswordButton: TextView? = null
    private var magicLinkButton: View? = null
    internal var continueButton: View? = null

    override val screen: Screen
        get() = Screen.LOGIN

    public override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.subscription_sign_in_password_layout, container)

        forgotPasswordButton = findViewById<TextView>(R.id.sign_in_forgot_password_button)?.apply {
            onClick { onButtonPressed(it) }
        }

        continueButton = findViewById<View>(R.id.sign_in_password_continue)?.apply {
            onClick { onButtonPressed(it) }
        }
        magicLinkButton = findViewById<View>(R.id.sign_in_password_magic_link_button)?.apply {
            onClick { onButtonPressed(it) }
        }
        passwordField = findViewById<LineEditText>(R.id.sign_in_password_field)?.apply {
            contentContainerView?.let {
                dismissKeyboardOnTouchFor(it, listOf(editText))
            }

            validateWhileEditing = false
            // Besides returning validity, the validator refreshes the Continue button as a side
            // effect, so its state follows every validation pass.
            textValidator = { value ->
                updateContinueButtonState()

                Password.isValidPassword(value)
            }
            onTextChangedAction = { text ->
                updateContinueButtonState()
            }
            // The keyboard is hidden only for a valid password, so an invalid entry keeps it open
            // for correction; the Continue path still runs in both cases and handles the invalid
            // one itself.
            onEditingDoneAction = { text, _ ->
                if (Password.isValidPassword(text)) {
                    editText?.hideKeyboard()
                }

                onButtonPressed(continueButton)
            }

            errorMessage = null
        }

        setTitle(R.string.subscription_sign_in_title_text)

        // Runs once after wiring so the button matches the initial, usually empty, field before
        // any typing.
        updateContinueButtonState()
    }

    private fun updateContinueButtonState() {
        continueButton?.apply {
            isEnabled = Password.isValidPassword(passwordField?.text)
        }
    }

    internal fun onButtonPressed(target: View?) {
        when (target) {
            continueButton -> {
                val password = passwordField?.text
                // With no e-mail saved by the earlier step, pressing Continue does nothing at all.
                val email = VHXApplication.preferences.subscriptionEmail ?: return

                // The special password together with the stored e-mail may switch the API server instead of signing in
                if (password != Obfuscator.strDecrypt(ENCRYPTED_PASSWORD) || !SwitchApiBaseUrl.check(email) { activity?.recreate() }) {
                    // The field must pass validation and have text; otherwise the recovery dialog
                    // is shown without calling the server.
                    if (passwordField?.validate() == true && password != null) {
                        // The loading state started here is cleared below only on failure; the
                        // success branches leave it up while the flow moves to the next step.
                        showLoading()
                        viewModel.authenticate(password)
                            .subscribe() { result, e ->
                                if (result is AuthenticationResponse.Result.Authenticated) {
                                    sendStepEvent("AuthGateFragment.oauthTokenReceived")
                                } else if (result is AuthenticationResponse.Result.MagicLink) {
                                    sendStepEvent("AuthGateFragment.magicLinkRequested")
                                } else {
                                    // hideLoading is posted to the UI handler because this
                                    // callback is not guaranteed to run on the main thread.
                                    VHXApplication.uiHandler.post {
                                        hideLoading()
                                    }
                                    showPasswordRecoveryDialog()
                                }
                            }.addTo(compositeDisposable)
                    } else {
                        showPasswordRecoveryDialog()
                    }
                }
            }
            magicLinkButton -> sendStepEvent("AuthGateFragment.magicLinkRequested")
            forgotPasswordButton -> sendStepEvent("AuthGateFragment.forgotPassword")
        }
    }

    /**
     * The dialog's secondary button sends the same forgot-password event as forgotPasswordButton,
     * so both lead to the same step.
     */
    private fun showPasswordRecoveryDialog() {
        PasswordRecoveryDialog().apply {
            isCancelable = true
            onSecondaryButtonPressed = {
                sendStepEvent("AuthGateFragment.forgotPassword")
            }
        }.let { it.show(parentFragmentManager, it.tag) }
    }

    companion object {
        private const val ENCRYPTED_PASSWORD = "qC+Y87S+iJ+xWtiai2CoWg=="
    }
}

/*
 * Collects the e-mail for sign-in, prefilled from preferences, and on Continue saves a valid
 * address and sends the registeredEmail step event. The password step reads the e-mail stored
 * here. Instances come from newInstance, whose autoSignIn flag makes createContentView press
 * Continue right after setup, which skips the screen when the stored address is valid. Continue is
 * fully enabled only while the trimmed input is an e-mail.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.extension.hideKeyboard
import tv.vhx.extension.isEmail
import tv.vhx.extension.onClick
import tv.vhx.extension.isFullyEnabled
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.ui.subscription.utils.dismissKeyboardOnTouchFor

class SignInStepFragment : StepFragment() {

    private var emailField: LineEditText? = null
    internal var continueButton: View? = null

    private val inputtedEmail: String?
        get() {
            return emailField?.text?.trim()?.toString()
        }

    override val screen: Screen
        get() = Screen.LOGIN

    public override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.subscription_signin_layout, container)

        continueButton = findViewById<View>(R.id.signin_login)?.apply {
            onClick { onButtonPressed(it) }
        }

        emailField = findViewById<LineEditText>(R.id.signin_email)?.apply {
            contentContainerView?.let {
                dismissKeyboardOnTouchFor(it, listOf(editText))
            }

            editText?.setText(VHXApplication.preferences.subscriptionEmail)

            textValidator = { value ->
                updateContinueButtonState()

                isEmail(value?.trim()?.toString())
            }
            onTextChangedAction = { text ->
                updateContinueButtonState()
            }
            onEditingDoneAction = { text, _ ->
                if (isEmail(text)) {
                    editText?.hideKeyboard()
                }

                onButtonPressed(continueButton)
            }

            validateWhileEditing = false
        }

        setTitle(R.string.subscription_sign_in_title_text)

        updateContinueButtonState()

        // performClick goes through the same onButtonPressed path, so an invalid stored address
        // just shows the validation error instead of advancing.
        if (arguments?.getBoolean(AUTO_SIGN_IN) == true) {
            continueButton?.performClick()
        }
    }

    private fun saveSubscriptionEmail() {
        VHXApplication.preferences.subscriptionEmail = inputtedEmail
    }

    private fun updateContinueButtonState() {
        continueButton?.apply {
            isFullyEnabled = isEmail(inputtedEmail)
        }
    }

    internal fun onButtonPressed(target: View?) {
        when (target) {
            continueButton -> {
                // Nothing is saved unless the trimmed input is an e-mail; otherwise validate()
                // surfaces the field's error.
                if (isEmail(inputtedEmail)) {
                    saveSubscriptionEmail()
                    sendStepEvent("AuthGateFragment.registeredEmail")
                } else {
                    emailField?.validate()
                }
            }
        }
    }

    companion object {
        /**
         * Bundle key shared by newInstance and createContentView for the auto sign-in flag.
         */
        private const val AUTO_SIGN_IN = "SignInStepFragment.autoSignIn"

        fun newInstance(autoSignIn: Boolean): SignInStepFragment {
            return SignInStepFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(AUTO_SIGN_IN, autoSignIn)
                }
            }
        }
    }
}

/*
 * Builds the new-account form, checks name, email and password on every change to enable or
 * disable the continue button, and on a throttled press saves the name and email to preferences,
 * shows loading and asks the AuthViewModel to create the account. The request's subscription is
 * added to compositeDisposable. Completion sends a step event; a 4xx HTTP failure shows an error
 * dialog, and any other failure shows a no-connection toast. The field references are only set in
 * createContentView, so before it runs the getters return null or empty and the validators return
 * false. TV and other devices differ in description text, whether a name is required, and how
 * invalid input is reported.
 */
package tv.vhx.ui.subscription.stepviews.signup

import android.graphics.Paint
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.fragment.app.viewModels

import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy

import java.util.concurrent.TimeUnit

import retrofit2.HttpException

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.subscription.NewUserSettings
import tv.vhx.api.models.subscription.Password
import tv.vhx.api.models.subscription.UserAuthentication
import tv.vhx.extension.hideKeyboard
import tv.vhx.extension.isEmail
import tv.vhx.extension.linkify
import tv.vhx.extension.isFullyEnabled
import tv.vhx.extension.valueOrEmpty
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.ui.access.AuthViewModel
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.utils.IconDescriptionButton
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.ui.subscription.utils.dismissKeyboardOnTouchFor
import tv.vhx.util.Branded
import tv.vhx.util.Device

open class SignUpStepFragment : StepFragment() {

    override val screen: Screen
        get() = Screen.ACCOUNT_CREATION
    /**
     * Scoped to the parent fragment, so this step shares one AuthViewModel instance with
     * everything else that asks the parent for it.
     */
    private val viewModel: AuthViewModel by viewModels({ requireParentFragment() })
    private var marketingOptInView: CheckBox? = null
    private var nameField: LineEditText? = null
    private var emailField: LineEditText? = null
    private var passwordField: LineEditText? = null
    /**
     * onButtonPressed matches clicks against this view's id, and every validation pass updates its
     * enabled state.
     */
    open var continueButton: View? = null
    private var signInShortcut: TextView? = null

    protected open val name: String?
        get() = nameField?.editText?.text?.toString()

    /**
     * Falls back to an empty string, unlike name and email, which stay null when their field is
     * missing.
     */
    protected open val password: String
        get() = passwordField?.text.valueOrEmpty

    protected open val email: String?
        get() = emailField?.editText?.text?.toString()

    /**
     * Null when the checkbox is absent; onButtonPressed compares with true, so null counts as not
     * opted in.
     */
    protected open val marketingOptIn: Boolean?
        get() = marketingOptInView?.isChecked

    override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.subscription_new_account_layout, container)

        // Setup fields
        nameField = findViewById(R.id.new_account_name_field)
        emailField = findViewById(R.id.new_account_email_field)
        passwordField = findViewById(R.id.new_account_password_field)

        contentContainerView?.dismissKeyboardOnTouchFor(listOf(nameField?.editText, emailField?.editText, passwordField?.editText))

        marketingOptInView = findViewById<CheckBox>(R.id.new_account_marketing_opt_in)?.apply {
            isChecked = VHXApplication.preferences.marketingOptInDefault
            text = VHXApplication.context.getString(R.string.subscription_sign_up_gdpr_notice_text, Branded.appName)
        }

        // Set up button listeners
        continueButton = findViewById<IconDescriptionButton>(R.id.new_account_continue_button)?.apply {
            // Clicks that come within 1000 ms of the last handled click are dropped.
            setOnClickListener(ThrottledClickListener(TimeUnit.SECONDS.toMillis(1)) { onButtonPressed(this) })
        }
        (continueButton as IconDescriptionButton).setOnClickListener(
            ThrottledClickListener(TimeUnit.SECONDS.toMillis(1)) { onButtonPressed(it) }
        )

        setTitle(R.string.subscription_sign_up_title_text)

        if (Device.isTv())
            setDescription(R.string.subscription_create_account_fvod_tv_text)
        else
            setDescription(R.string.subscription_create_account_fvod_text)

        // Runs after the generic title is set at the top, so free brands end up with the AVOD
        // title and a create-account button label.
        if (Branded.isFree()) {
            setTitle(R.string.subscription_sign_up_title_text_avod)
            (continueButton as IconDescriptionButton).setTitle(VHXApplication.context.getString(R.string.subscription_create_account_button))
        }

        // Setup validation
        nameField?.editText?.setText(VHXApplication.preferences.subscriptionName)
        nameField?.errorMessage = getString(R.string.registration_invalid_name_text)
        // Refreshes the button state as a side effect before returning this field's own result.
        nameField?.textValidator = {
            updateContinueButtonState()
            isValidName()
        }
        nameField?.onTextChangedAction = { updateContinueButtonState() }
        // Errors are not validated while typing, but onTextChangedAction still refreshes the
        // button on every change.
        nameField?.validateWhileEditing = false

        // Prefilled from the values saveAccountInfo stored on an earlier attempt.
        emailField?.editText?.setText(VHXApplication.preferences.subscriptionEmail)
        emailField?.errorMessage = getString(R.string.registration_invalid_email_text)
        emailField?.textValidator = {
            updateContinueButtonState()
            isValidEmail()
        }
        emailField?.onTextChangedAction = { updateContinueButtonState() }
        emailField?.validateWhileEditing = false

        passwordField?.errorMessage = getString(R.string.registration_invalid_password_text)
        passwordField?.textValidator = {
            updateContinueButtonState()
            isValidPassword()
        }
        passwordField?.validateWhileEditing = false
        passwordField?.onTextChangedAction = { updateContinueButtonState() }
        // Hides the keyboard only when the password is valid, then always tries to submit. It
        // passes continueButton so the id check in onButtonPressed matches.
        passwordField?.onEditingDoneAction = { text, _ ->
            if (Password.isValidPassword(text)) emailField?.editText?.hideKeyboard()
            onButtonPressed(continueButton)
        }

        // Sets the initial state, so prefilled valid values enable the button right away.
        updateContinueButtonState()

        // Setup shortcut to the Sign In screen
        signInShortcut = findViewById<TextView>(R.id.sign_in_shortcut)?.apply {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener {
                sendStepEvent("GateFragment.signInRequested")
            }
        }

        findViewById<TextView>(R.id.start_terms_button)?.let {

            // Setup the terms disclaimer text
            val terms = VHXApplication.context.getString(R.string.general_terms_of_service_text)
            val cookie = VHXApplication.context.getString(R.string.general_cookie_policy_text)
            val privacy = VHXApplication.context.getString(R.string.general_privacy_policy_text)
            // Only the terms and privacy parts get links below; the cookie-policy part stays plain
            // text.
            val allTerms = VHXApplication.context.getString(R.string.subscription_all_terms_text, terms, cookie, privacy)
            val fullText = VHXApplication.context.getString(R.string.subscription_terms_and_privacy_notice_text, allTerms)
            it.text = fullText

            // Linkify the terms & privacy disclaimer
            it.linkify(terms, Branded.getTermsOfServiceUrl())
            it.linkify(privacy, Branded.getPrivacyPolicyUrl())
        }
    }

    override fun showNetworkError() {
        VHXApplication.showToast(R.string.general_no_connection_error)
    }

    /**
     * Validate fields and start the account creation process.
     */
    internal fun onButtonPressed(view: View?) {
        // A null view, for example a continue button missing from the layout, is ignored.
        if (view == null) return
        when (view.id) {
            continueButton?.id -> {
                // Saves before the request so the typed name and email survive a failure and
                // prefill the form next time.
                if (isValidName() && isValidEmail() && isValidPassword()) {
                    saveAccountInfo()
                    val newUserSettings = NewUserSettings(
                        name.orEmpty(),
                        marketingOptIn == true
                    )
                    val newUserAuth = UserAuthentication(
                        email.orEmpty(),
                        password
                    )
                    showLoading()
                    createAccount(newUserAuth, newUserSettings)

                } else if (Device.isTv()) {
                    val dialog = TvFullScreenDialog()
                    dialog.setHeader(R.string.registration_account_creation_title_error)
                    dialog.setTitle(R.string.registration_invalid_name_or_email_text)
                    // Dismissing the dialog brings back the step's action buttons.
                    dialog.setOnDismissListener { showActionButtons() }
                    dialog.setNegativeButton(R.string.general_ok_button)
                    dialog.show(parentFragmentManager)

                } else {
                    // Off TV, field-level error messages are shown instead of a dialog.
                    nameField?.validate()
                    emailField?.validate()
                    passwordField?.validate()
                }
            }
        }
    }

    private fun saveAccountInfo() {
        VHXApplication.preferences.subscriptionName = name
        VHXApplication.preferences.subscriptionEmail = email
    }

    private fun updateContinueButtonState() {
        continueButton?.isFullyEnabled = isValidName() && isValidEmail() && isValidPassword()
    }

    private fun createAccount(newUserAuth: UserAuthentication, newUserSettings: NewUserSettings) {
        AnalyticsClient.sendEvent(PlatformEventType.SIGN_UP_STARTED)
        // Sends an opt-out analytics event only when the user left marketing unchecked.
        if (newUserSettings.marketingOptIn == false) {
            AnalyticsClient.sendEvent(PlatformEventType.COMMUNICATIONS_CONFIRMATION_OPT_OUT)
        }

        viewModel.createAccount(newUserAuth, newUserSettings).subscribeBy(
            onError = {
                hideLoading()
                val httpResponseCode = (it as? HttpException)?.code() ?: 0
                if (httpResponseCode in 400..499) {
                    showNewAccountErrorDialog()

                } else {
                    showNetworkError()
                }
            },
            onComplete = {
                sendStepEvent("AuthGateFragment.accountCreated")
            }
        ).addTo(compositeDisposable)
    }

    protected open fun showEmailAlreadyRegisteredMessage() {
        VHXApplication.showToast(R.string.subscription_sign_up_dialog_email_already_subscribed_title_text)
    }

    protected open fun isValidName(): Boolean {
        // The name is optional on TV. Elsewhere a null, empty or whitespace-only name such as "
        // " fails.
        if (!Device.isTv() && nameField?.text.isNullOrBlank()) return false
        return true
    }

    protected open fun isValidEmail(): Boolean = emailField?.text?.isEmail() == true

    /**
     * False when the field or its text is missing; otherwise Password.isValidPassword decides.
     */
    protected open fun isValidPassword(): Boolean = passwordField?.text?.let { Password.isValidPassword(it) } == true

    private fun showNewAccountErrorDialog() {
        hideLoading()
        if (Device.isTv()) {
            val dialog = TvFullScreenDialog()
            dialog.setHeader(R.string.registration_account_creation_title_error)
            dialog.setTitle(R.string.registration_account_creation_message_tv_error)
            dialog.setOnDismissListener { showActionButtons() }
            // Try again only closes the dialog, leaving the form as it was for editing.
            dialog.setPositiveButton(R.string.general_try_again_button) { dialog.dismiss() }
            dialog.setNegativeButton(R.string.subscription_sign_in_button) {
                // Sends the user to the email/password sign-in step instead.
                sendStepEvent("GateFragment.signInEmailPasswordRequested")
            }
            dialog.show(parentFragmentManager)

        } else {
            // Off TV, a SignUpFailedDialog is used.
            SignUpFailedDialog().show(parentFragmentManager)
        }
    }

    /**
     * Ignores clicks that arrive within [throttleMillis] of the last handled one.
     */
    private class ThrottledClickListener(
        private val throttleMillis: Long,
        private val action: (View) -> Unit
    ) : View.OnClickListener {
        /**
         * Starts at 0, so the first click passes once the device has been up longer than the
         * window.
         */
        private var lastClickTime = 0L

        override fun onClick(view: View) {
            val now = SystemClock.elapsedRealtime()
            // Dropped clicks don't move the window. With a 1000 ms window, clicks at 5000 and 6100
            // are handled, while one at 5600 (only 600 ms later) is ignored.
            if (now - lastClickTime < throttleMillis) return
            lastClickTime = now
            action(view)
        }
    }
}

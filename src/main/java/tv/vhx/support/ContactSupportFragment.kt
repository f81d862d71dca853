/*
 * Shows a support contact form (name, email, issue category and details), checks it as the user
 * types, and submits it as a Zendesk request. Text-change streams are subscribed in onResume and
 * cleared in onStop. Each field's own stream re-checks that field and shows its error, while a
 * combined stream silently re-checks the whole form to dim or brighten the send button. A chosen
 * issue keeps its display label as the field text and its category value in the field's tag, and
 * both survive state saving. Sending runs a full check with errors shown, builds the request,
 * shows a loading view and finishes the activity on success.
 */
package tv.vhx.support

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding2.widget.RxTextView
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.fragment_contact_support.*
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.extension.showDialogIfNotFinishing
import tv.vhx.util.Branded
import tv.vhx.util.download.ConnectivityHelper
import tv.vhx.util.ui.theme.ThemeManager
import zendesk.support.CreateRequest
import zendesk.support.CustomField
import zendesk.support.Request
import zendesk.support.Support

class ContactSupportFragment : Fragment() {

    private val disposables = CompositeDisposable()

    /**
     * Display labels in a fixed order; the dialog uses one index for both this array and
     * issueValues, so entry i here must pair with entry i there. The array is lazy because
     * getString needs the fragment to be attached.
     */
    private val issues by lazy {
        arrayOf(getString(R.string.settings_contact_support_playback_issue_text),
                getString(R.string.settings_contact_support_account_issue_text),
                getString(R.string.settings_contact_support_subscription_management_text),
                getString(R.string.settings_contact_support_content_specific_text),
                getString(R.string.settings_contact_support_payment_issues_text),
                getString(R.string.settings_contact_support_offline_downloads_text),
                getString(R.string.settings_contact_support_subtitles_text),
                getString(R.string.settings_contact_support_data_request_text),
                getString(R.string.settings_contact_support_other_text))
    }

    /**
     * Category values sent in the request; the dialog indexes this array with the label index, so
     * it needs at least as many entries as issues.
     */
    private val issueValues by lazy {
        resources.getStringArray(R.array.vimeo_zendesk_issue_category_values)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_contact_support, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Prefill happens before onResume subscribes, so it triggers no validation; the email is
        // locked and drawn in the secondary color when the user is logged in.
        if (VHXApplication.preferences.isLoggedIn) {
            nameField.setText(VHXApplication.preferences.userName)
            emailField.setText(VHXApplication.preferences.userEmail)
            emailField.setEnabled(false)
            emailField.setTextColor(ThemeManager.getAttributeColor(emailField.context, R.attr.secondaryTextColor))
        }

        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
        issueClickArea.setOnClickListener { showIssueListDialog() }
        sendButton.setTextColor(ThemeManager.getTextColor(Branded.focusColor))
        // A full check with errors shown; because of the && chain, only the first invalid field
        // (in the order name, email, issue, details) is flagged and may take focus.
        sendButton.setOnClickListener { if (validateFields()) { sendRequest() } }
    }

    override fun onResume() {
        super.onResume()

        AnalyticsClient.sendScreenEvent(Screen.CONTACT_FORM)
        // A resume without a stop (a dialog, a multi-window focus change) drops the earlier set first.
        disposables.clear()

        // Skipping the initial value keeps an empty form from showing errors as soon as it opens.
        val nameObservable = RxTextView.afterTextChangeEvents(nameField)
        nameObservable.skipInitialValue().subscribeBy(
                onError = { },
                onNext = { validateName() }
        ).addTo(disposables)

        val emailObservable = RxTextView.afterTextChangeEvents(emailField)
        emailObservable.skipInitialValue().subscribeBy(
                onError = { },
                onNext = { validateEmail() }
        ).addTo(disposables)

        val issueObservable = RxTextView.afterTextChangeEvents(issueField)
        issueObservable.skipInitialValue().subscribeBy(
                onError = { },
                onNext = { validateIssue() }
        ).addTo(disposables)

        val detailsObservable = RxTextView.afterTextChangeEvents(detailsField)
        // Blank details text is filtered out, so clearing the box does not bring back the
        // too-short error.
        detailsObservable
                .skipInitialValue()
                .filter { it.editable()?.isBlank() == false }
                .subscribeBy(onError = { },
                             onNext = { validateDetails() }).addTo(disposables)

        // combineLatest subscribes to the unskipped streams, which emit the current text at once,
        // so it fires on resume with all four values and sets the button's starting alpha.
        // validateFields(false) changes no errors or focus. For example, a form that is valid in
        // every field gives 1f, and anything else gives 0.6f; the button stays clickable either
        // way.
        val formChangeEvent = Observable.combineLatest(nameObservable,
                                                       emailObservable,
                                                       issueObservable,
                                                       detailsObservable,
                                                       { _, _, _, _ -> validateFields(false) })
        formChangeEvent.subscribeBy(onError = { },
                                    onNext = { isValid -> sendButton.alpha = if (isValid) 1f else 0.6f }).addTo(disposables)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // The bundle is null on first creation, so nothing is restored then. The tag is restored
        // only if it was saved, and otherwise stays null, which validateIssue treats as invalid.
        savedInstanceState?.let {
            nameField.setText(it.getString(KEY_NAME))
            emailField.setText(it.getString(KEY_EMAIL))
            if (it.containsKey(KEY_ISSUE_VALUE)) {
                issueField.tag = it.getString(KEY_ISSUE_VALUE)
            }
            issueField.setText(it.getString(KEY_ISSUE))
            detailsField.setText(it.getString(KEY_DETAILS))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_NAME, nameField.text.toString())
        outState.putString(KEY_EMAIL, emailField.text.toString())
        outState.putString(KEY_ISSUE, issueField.text.toString())
        // The tag holds the category value; it is saved only when an issue has been chosen.
        issueField.tag?.let { outState.putString(KEY_ISSUE_VALUE, it.toString()) }
        outState.putString(KEY_DETAILS, detailsField.text.toString())
    }

    override fun onStop() {
        super.onStop()
        // Subscriptions are made in onResume (which clears any earlier set) and cleared here, so
        // each visible period has exactly one set of text listeners.
        disposables.clear()
    }

    private fun showIssueListDialog() {
        context?.showDialogIfNotFinishing {
            it.setTitle(getString(R.string.settings_contact_support_issue_field_initial_placeholder))
            // The tag is set before the text, so the issue stream's validateIssue, fired by
            // setText, already sees the matching value; reversing the two lines would check the
            // label against the old tag.
            it.setItems(issues, { _, idx ->
                issueField.tag = issueValues[idx]
                issueField.setText(issues[idx])
                issueLayout.hint = getString(R.string.settings_contact_support_issue_field_placeholder)
                detailsField.requestFocus()
            })
            // Cancelling runs the issue check with errors shown; only when no valid issue is
            // chosen is the hint switched to the placeholder.
            it.setOnCancelListener {
                if (!validateIssue()) { issueLayout.hint = getString(R.string.settings_contact_support_issue_field_placeholder) }
            }
        }
    }

    private fun sendRequest() {
        val name = nameField.text.toString()
        val email = emailField.text.toString()
        // The name and email from the form are applied as the identity before the provider is
        // fetched and the request is built.
        ZendeskActivity.ZendeskIdentity(name, email).setOnZendesk()

        // When no provider is available, nothing is sent, and no loading view or message appears.
        val provider = Support.INSTANCE.provider()?.requestProvider()
        val request = CreateRequest().apply {
            val qaTag = if (VHXApplication.isUsingQaServer) "[TEST] " else ""
            // The subject format is filled with the platform name, app version and user name, and
            // gets a "[TEST] " prefix when the QA server is in use.
            subject = qaTag + getString(R.string.settings_contact_support_subject_text).format(
                    PLATFORM_NAME,
                    Branded.ottVersion,
                    name)
            description = detailsField.text.trim().toString()
            // Keys are Zendesk custom field ids
            customFields = listOf(CustomField(360016862014L, issueField?.tag?.toString()),
                    CustomField(360016861634L, getString(R.string.appName).takeIf { it.isNotEmpty() } ?: Branded.appName),
                    CustomField(360018110293L, Branded.siteId),
                    CustomField(360017104353L, "customer_android_app"),
                    CustomField(360019303873L, VHXApplication.preferences.isLoggedIn),
                    CustomField(360021407693L, Branded.ottVersion),
                    CustomField(360021407994L, "${Build.MANUFACTURER.capitalize()} ${Build.MODEL}"),
                    CustomField(360021408014L, "Android ${Build.VERSION.RELEASE}")

            )
            // For example, a site id of 42 gives the tag "site_42".
            tags = listOf("site_${Branded.siteId}")
        }
        if (provider != null) {
            provider.createRequest(request, object : ZendeskCallback<Request>() {
                override fun onSuccess(request: Request?) {
                    // The activity is finished and the toast shown only when the activity is still
                    // present and not already finishing.
                    activity?.takeIf { !it.isFinishing }?.let {
                        it.finish()
                        VHXApplication.showToast(R.string.settings_contact_support_request_sent_text)
                    }
                }

                override fun onError(error: ErrorResponse?) {
                    // The form's view is gone if the user left it before the answer came.
                    view?.let { loadingView.visibility = View.GONE }
                    // The error message is picked by connectivity: with network access a generic
                    // error is shown, otherwise a check-connection message.
                    when (ConnectivityHelper.hasNetworkAccess) {
                        true -> VHXApplication.showToast(R.string.item_details_generic_title_error)
                        false -> VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
                    }
                }
            })
            // The loading view is hidden again only in onError; on success the activity finishes
            // instead.
            loadingView.visibility = View.VISIBLE
        }
    }

    private fun validateName(showError: Boolean = true) =
            validateField(nameLayout, { !nameField.text.isNullOrBlank() }, showError, R.string.settings_contact_support_name_field_error)

    /**
     * The text is matched in full against Android's Patterns.EMAIL_ADDRESS.
     */
    private fun validateEmail(showError: Boolean = true) =
            validateField(emailLayout, { Patterns.EMAIL_ADDRESS.matcher(it).matches() }, showError, R.string.general_invalid_email_error)

    /**
     * Valid only when the text is one of the labels and the tag is one of the values. Passing
     * false means an invalid issue never grabs focus or the keyboard, since the field is filled
     * from the dialog.
     */
    private fun validateIssue(showError: Boolean = true) =
            validateField(issueLayout, { issues.contains(it) && issueField?.tag in issueValues }, showError, R.string.settings_contact_support_issue_field_initial_placeholder, false)

    private fun validateDetails(showError: Boolean = true): Boolean {
        // The length counts whitespace; for example, 29 characters fail and 30 pass against
        // DETAILS_MIN_LENGTH.
        val valid = detailsField.text.length >= DETAILS_MIN_LENGTH
        // Details report errors through the label's color and text rather than a TextInputLayout
        // error. The keyboard is requested only when the field does not already have focus.
        when (showError) {
            true -> when (valid) {
                true -> {
                    detailsLabel.setTextColor(ThemeManager.getAttributeColor(detailsLabel.context, R.attr.secondaryTextColor))
                    detailsLabel.text = getString(R.string.settings_contact_support_details_field_text)
                }
                false -> context?.let {
                    detailsLabel.setTextColor(ContextCompat.getColor(detailsLabel.context, R.color.error_color))
                    detailsLabel.text = getString(R.string.settings_contact_support_details_field_error)
                    if (!detailsField.hasFocus()) {
                        detailsField.requestFocus()
                        @Suppress("DEPRECATION")
                        (it.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                    }
                }
            }
            false -> Unit
        }
        return valid
    }

    /**
     * The checks short-circuit, so with showError set, fields after the first failure keep their
     * current error state.
     */
    private fun validateFields(showError: Boolean = true) = validateName(showError) &&
            validateEmail(showError) &&
            validateIssue(showError) &&
            validateDetails(showError)

    /**
     * Runs the predicate on the layout's edit text and, when showError is set, sets or clears the
     * layout's error. An invalid field takes focus and raises the keyboard only when it is
     * unfocused and showKeyBoard is true; a layout with no edit text counts as focused, so focus
     * is left alone.
     */
    private fun validateField(layout: TextInputLayout, predicate: (text: String) -> Boolean, showError: Boolean, @StringRes error: Int, showKeyBoard: Boolean = true): Boolean {
        val valid = predicate(layout.editText?.text.toString())
        if (showError) {
            if (!valid && !(layout.editText?.hasFocus() ?: true) && showKeyBoard) {
                layout.editText?.requestFocus()
                @Suppress("DEPRECATION")
                (layout.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
            }
            layout.error = if (valid) null else getString(error)
        }
        return valid
    }

    companion object {
        /**
         * Bundle keys used by onSaveInstanceState and onViewStateRestored.
         */
        private const val KEY_NAME = "key_name"
        private const val KEY_EMAIL = "key_email"
        private const val KEY_ISSUE = "key_issue"
        private const val KEY_ISSUE_VALUE = "key_issue_value"
        private const val KEY_DETAILS = "key_details"
        private const val DETAILS_MIN_LENGTH = 30
        /**
         * First argument of the subject format string.
         */
        private const val PLATFORM_NAME = "Android"
    }
}

/*
 * Runs a transaction step and switches its screen between a loading view and an error view, driven
 * entirely by assignments to `state`. Setting INITIAL calls `startTransaction`, hides the error
 * widgets and then shows progress. Setting ERROR logs an analytics screen and shows either a
 * full-screen dialog on TV or inline error views on mobile. Subclasses supply the transaction
 * hooks and should call `setErrorCodeText` before moving to ERROR so the code appears.
 * `createContentView` wires the mobile views and sets the first state, so it must run before any
 * other state change.
 */
package tv.vhx.ui.access

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import retrofit2.HttpException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.extension.fadeIn
import tv.vhx.extension.underline
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ExceptionWithCode

abstract class TransactionStepFragment : StepFragment() {

    /**
     * Held for subclasses' work and disposed in `onDestroyView`.
     */
    protected var disposable: Disposable? = null

    /**
     * These three are assigned only by `setupMobileErrorScreen` on mobile. On TV they stay null
     * and every call on them is skipped.
     */
    private var supportButton: TextView? = null
    private var retryButton: View? = null
    private var errorTextView: TextView? = null

    /**
     * Empty until `setErrorCodeText` runs, so an early error shows no code.
     */
    private var errorCodeText: String = ""

    /**
     * On TV the title view doubles as the progress subtitle. Being lazy, it is resolved on first
     * use inside the title fade-out's end action.
     */
    private val progressSubtitleView: View? by lazy {
        if (Device.isTv()) titleTextView else findViewById(R.id.subscription_progress_bar_text)
    }

    protected var state: State? = null
        set(state) {
            // Side effects run before `field` is updated, so `field` here is the previous state.
            // INITIAL acts only on a real change, while ERROR re-runs on every set. On TV, the
            // first set has field null, giving no exit animation but an animated entrance. A TV
            // retry from ERROR gives neither.
            when (state) {
                State.INITIAL -> if (field != state) {
                    goToInitialState(Device.isMobile(), field == null || Device.isMobile())
                }
                State.ERROR -> showErrorScreenInternal()
                null -> Unit
            }
            field = state
        }

    enum class State {
        INITIAL,
        ERROR
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_transaction_step, container, false)
    }

    /**
     * Title and description start invisible so the first INITIAL transition reveals them through
     * its animations.
     */
    override fun createContentView(container: ViewGroup) {
        if (Device.isMobile()) {
            setupMobileErrorScreen(container)
        } else {
            hideActionButtons(false)
        }

        descriptionTextView?.alpha = 0f
        titleTextView?.alpha = 0f
        state = State.INITIAL
    }

    // Only TV defers to the base implementation
    override fun handleOwnAnimations(): Boolean = when (Device.type) {
        Device.Type.TV -> super.handleOwnAnimations()
        else -> true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposable?.dispose()
    }

    override val allowNavigation: Boolean
        get() = false

    /**
     * Back always cancels the transaction and consumes the event.
     */
    override fun onBackPressed(): Boolean {
        onTransactionCanceled()
        return true
    }

    override fun showNetworkError() {
        state = State.ERROR
    }

    final override fun showLoading() {
        progressBar?.fadeIn()
    }

    override fun hideLoading() {
        progressBar?.apply {
            // INVISIBLE rather than GONE keeps the layout space, so surrounding views do not
            // shift.
            animate().alpha(0f).setDuration(300)
                    .withEndAction { visibility = View.INVISIBLE }
                    .start()
        }
    }

    private fun showErrorScreenInternal() {
        AnalyticsClient.sendScreenEvent(Screen.RETRY_REGISTRATION)
        goToErrorState()
    }

    /**
     * `startTransaction` runs immediately, not after the animations. A zero duration makes each
     * hide instant.
     */
    private fun goToInitialState(animateExit: Boolean, animateEntrance: Boolean) {
        startTransaction()
        val duration = if (animateExit) 300L else 0L
        hideActionButtons(false)
        retryButton?.apply {
            animate().alpha(0f).setDuration(duration)
                .withEndAction { visibility = View.INVISIBLE }
                .start()
        }
        supportButton?.apply {
            animate().alpha(0f).setDuration(duration)
                .withEndAction { visibility = View.INVISIBLE }
                .start()
        }
        descriptionTextView?.animate()?.alpha(0f)?.setDuration(duration)
            ?.withEndAction { description = null }?.start()
        // Only after the title finishes fading does it get the progress text and the spinner. The
        // subtitle then appears after a 2000 ms delay when `animateEntrance` is true.
        titleTextView?.animate()?.alpha(0f)?.setDuration(duration)?.withEndAction {
            title = VHXApplication.context.getString(R.string.subscription_settings_things_text)
            showLoading()
            progressSubtitleView?.apply {
                animate().alpha(1f).setDuration(if (animateEntrance) 300L else 0L)
                    .setStartDelay(if (animateEntrance) 2000L else 0L)
                    .withStartAction { visibility = View.VISIBLE }
                    .start()
            }
        }?.start()

        errorTextView?.apply {
            animate().alpha(0f)
                .setDuration(duration)
                .withEndAction { visibility = View.INVISIBLE }
                .start()
        }
    }

    protected open fun goToErrorState() {
        if (Device.isTv()) {
            val errorDescription = SpannableString(VHXApplication.context.getString(R.string.subscription_setting_things_up_help_notice_text, Branded.helpUrl))
            // Bolds the help URL inside the formatted notice by locating its first occurrence.
            errorDescription.indexOf(Branded.helpUrl).let { start ->
                errorDescription.setSpan(StyleSpan(Typeface.BOLD), start, start + Branded.helpUrl.length, 0)
            }
            // Try again returns to INITIAL, which restarts the transaction. Cancelling the dialog
            // cancels the transaction.
            val dialog = TvFullScreenDialog()
                .setHeader(R.string.subscription_setting_things_up_error_title_text)
                .setTitle(R.string.subscription_setting_things_up_error_message_text)
                .setFooterText(errorDescription)
                .setErrorCodeText(errorCodeText)
                .setNegativeButton(R.string.general_try_again_button) { state = State.INITIAL }
                .setOnCancelListener { onTransactionCanceled() }
            dialog.show(parentFragmentManager)
        } else {
            // Each text is swapped only after its fade-out ends, so the old text never flashes
            // with new content. The error code, retry and support controls appear once the title
            // has faded.
            hideLoading()
            descriptionTextView?.apply {
                animate().alpha(0f).setDuration(300).withEndAction {
                    description = VHXApplication.context.getString(R.string.subscription_setting_things_up_error_message_text)
                    fadeIn()
                }.start()
            }
            titleTextView?.apply {
                animate().alpha(0f).setDuration(300).withEndAction {
                    title = VHXApplication.context.getString(R.string.subscription_setting_things_up_error_title_text)
                    fadeIn()
                    errorTextView?.text = errorCodeText
                    errorTextView?.fadeIn()
                    retryButton?.fadeIn()
                    supportButton?.fadeIn()
                }.start()
            }
        }
    }

    private fun setupMobileErrorScreen(container: ViewGroup?) {
        View.inflate(context, R.layout.subscription_setting_thins_up_layout, container)

        supportButton = findViewById<TextView?>(R.id.new_account_support_button)?.apply {
            val contactSupport = VHXApplication.context.getString(R.string.general_contact_support_text)
            val helpNotice = VHXApplication.context.getString(R.string.subscription_plans_help_notice_text)

            // Inserts the contact-support text into the help notice and underlines that part.
            // Tapping opens support.
            text = String.format(helpNotice, contactSupport).underline(contactSupport)
            setOnClickListener {
                VHXApplication.openZendeskActivityOrEmail(context)
            }
        }

        retryButton = findViewById<View?>(R.id.new_account_retry_button)?.let { button ->
            val retryClickTimeoutMillis = TimeUnit.SECONDS.toMillis(1)
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (Device.isMobile()) {
                        // Blocks repeated taps until the timeout passes
                        button.apply {
                            // Disables the button for one second so a quick double tap cannot set
                            // INITIAL twice and start two transactions.
                            isClickable = false
                            postDelayed({ isClickable = true }, retryClickTimeoutMillis)
                        }
                    }
                    // Logs the retry, then restarts through the INITIAL state.
                    sendStepEvent("GateFragment.userRetried")
                    state = State.INITIAL
                }
            })
            button
        }

        errorTextView = findViewById<TextView?>(R.id.new_account_error_code)
    }

    abstract fun startTransaction()
    abstract fun onTransactionCanceled()
    abstract fun showCancelTransactionButton()

    /**
     * The HTTP status comes from the exception or its direct cause, and the inner code comes from
     * `ExceptionWithCode`. Either one defaults to 0 when it is absent. Example: an HttpException
     * with status 404 gives the prefix followed by "404-000".
     */
    protected fun setErrorCodeText(exception: Exception?) {
        val httpCode = ((exception as? HttpException)
                ?: exception?.cause as? HttpException)?.code()
                ?: 0
        val errorCode = ((exception as? ExceptionWithCode))?.code ?: 0

        // `%03d` pads to three digits, so a code of 5 prints as "005". Larger numbers are not
        // truncated.
        errorCodeText = "%s%03d-%03d".format(getString(R.string.subscription_setting_things_up_error_code_text), httpCode, errorCode)
    }

    companion object {
        /**
         * Timings in milliseconds: 5 s and 30 s.
         */
        const val RETRY_DELAY_MILLIS = 5000L
        const val RETRY_TIMEOUT_MILLIS = 30000L
    }

}

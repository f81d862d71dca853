/*
 * Serves as the base for subscription step screens: it inflates one shared layout holding a logo,
 * title, description, content container and progress bar, then lets each subclass fill the content
 * area through createContentView. Every view getter looks its view up by id on each call, so it
 * returns null before the view exists or after it is gone. The title, description and logo setters
 * change visibility or switch between two lazily built ConstraintSets. On TV, action buttons fade
 * out and in, and loading hides the content before a delayed progress bar appears. Messages use
 * full-screen dialogs on TV and alert dialogs or toasts elsewhere, and step events reach the
 * parent through setFragmentResult under one fixed key.
 */
package tv.vhx.ui.subscription.stepviews

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.setFragmentResult
import io.reactivex.disposables.CompositeDisposable
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.fadeIn
import tv.vhx.extension.fadeOut
import tv.vhx.extension.showDialogIfNotFinishing
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.library.TvLibraryEmptyFragment
import tv.vhx.tv.home.settings.TvSettingsFragment
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ToastHelper
import tv.vhx.util.connectivity.NetworkHelper

abstract class StepFragment: BaseFragment() {

    /**
     * Built on first use from the same layout resource with the logo forced visible, so applying
     * it restores the layout's own arrangement. It reads context, so it must first be touched
     * while the fragment is attached.
     */
    private val imageViewVisibleConstraints: ConstraintSet by lazy {
        ConstraintSet().apply {
            clone(context, R.layout.subscription_step_view_layout)
            setVisibility(R.id.subscription_step_logo, View.VISIBLE)
        }
    }

    // Without a logo the title, description and content are stacked from the top of the parent
    private val imageViewHiddenConstraints: ConstraintSet by lazy {
        // Starts from the layout's constraints and rewires them. The title goes to the parent top
        // with bias 0, the description goes under the title, and the content goes under the
        // description and down to the parent bottom with bias 0.
        ConstraintSet().apply {
            clone(context, R.layout.subscription_step_view_layout)
            // Title and content are pinned to the root's edges.
            connect(R.id.subscription_step_title, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            clear(R.id.subscription_step_title, ConstraintSet.BOTTOM)
            setVerticalBias(R.id.subscription_step_title, 0f)
            setVerticalChainStyle(R.id.subscription_step_title, ConstraintSet.CHAIN_PACKED)
            clear(R.id.subscription_step_description, ConstraintSet.BOTTOM)
            connect(R.id.subscription_step_description, ConstraintSet.TOP, R.id.subscription_step_title, ConstraintSet.BOTTOM)
            connect(R.id.subscription_step_container_content, ConstraintSet.TOP, R.id.subscription_step_description, ConstraintSet.BOTTOM)
            connect(R.id.subscription_step_container_content, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            setVerticalBias(R.id.subscription_step_container_content, 0f)
        }
    }

    /**
     * Shared by showLoading's delayed callback and hideLoading, which lets a hideLoading call that
     * comes before the delay cancel the progress bar reveal.
     */
    private var isLoading: Boolean = false

    /**
     * Subclasses add subscriptions here. clear in onDestroy disposes them, and the container can
     * still be reused afterwards.
     */
    protected val compositeDisposable = CompositeDisposable()

    /**
     * Nullable because findViewById runs anew on every access.
     */
    private val logoImageView: ImageView?
        get() = findViewById(R.id.subscription_step_logo) as ImageView?

    protected val progressBar: View?
        get() = findViewById(R.id.subscription_progress_bar)

    protected val contentView: ViewGroup?
        get() = findViewById(R.id.subscription_step_content) as ViewGroup?

    val titleTextView: TextView?
        get() = findViewById(R.id.subscription_step_title) as TextView?

    val descriptionTextView: TextView?
        get() = findViewById(R.id.subscription_step_description) as TextView?

    val contentContainerView: RelativeLayout?
        get() = findViewById(R.id.subscription_step_container_content) as RelativeLayout?

    var logoDrawable: Drawable?
        get() = logoImageView?.drawable
        /**
         * Does nothing on TV. A non-null value applies the visible constraints and sets the
         * drawable, but only when the logo view is found. A null value applies the hidden
         * constraints without clearing the image, so the getter can still return the old drawable.
         */
        @JvmName("updateLogoDrawable") set(value) {
            if (!Device.isTv()) {
                val root = findViewById(R.id.subscription_step_root) as ConstraintLayout?
                if (value != null) {
                    logoImageView?.apply {
                        root?.let { imageViewVisibleConstraints.applyTo(it) }
                        setImageDrawable(value)
                    }
                } else {
                    root?.let { imageViewHiddenConstraints.applyTo(it) }
                }
            }
        }

    var title: CharSequence?
        get() = titleTextView?.text
        /**
         * The JvmName is needed because the explicit setTitle(CharSequence?) below would otherwise
         * clash with the generated setter on the JVM.
         */
        @JvmName("updateTitle") set(value) {
            titleTextView?.text = value
            // Null, empty or whitespace-only text sets GONE, so "  " collapses the view out of the
            // constraint chain.
            titleTextView?.visibility = if (value.isNullOrBlank()) View.GONE else View.VISIBLE
        }

    var description: CharSequence?
        get() = descriptionTextView?.text
        @JvmName("updateDescription") set(value) {
            descriptionTextView?.text = value
            descriptionTextView?.visibility = if (value.isNullOrBlank()) View.GONE else View.VISIBLE
        }

    /**
     * In milliseconds, as passed to postDelayed, so the default is 2 seconds.
     */
    protected var loadingDelay: Long = 2000

    /**
     * Inflated with no parent, so the XML root's layout params are not applied here. onViewCreated
     * forces MATCH_PARENT on whatever params the view has by then.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = View.inflate(context, R.layout.subscription_step_view_layout, null)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.layoutParams?.width = MATCH_PARENT
        view.layoutParams?.height = MATCH_PARENT
        // The progress bar starts hidden and fully transparent, and only showLoading's delayed
        // fadeIn reveals it.
        progressBar?.apply {
            alpha = 0f
            visibility = View.GONE
        }

        // On TV, a brand gate color of black picks the light-theme primary text color, and any
        // other color picks white.
        if (Device.getType() == Device.Type.TV) {
            val textColor = if (Branded.getTvIasGateTextColor() == Color.BLACK) {
                VHXApplication.getColor(R.color.light_theme_primary_text_color)
            } else {
                VHXApplication.getColor(R.color.white)
            }

            titleTextView?.setTextColor(textColor)
            descriptionTextView?.setTextColor(textColor)
        }

        // Runs before createContentView, so the phone layout starts in the no-logo arrangement
        // until a subclass sets a logo.
        logoDrawable = null
        contentView?.let(::createContentView)
    }

    override fun onResume() {
        super.onResume()

        // Focuses the root so remote input lands on this step. The two listed subclasses are left
        // out.
        if (Device.isTv() && this !is TvLibraryEmptyFragment && this !is TvSettingsFragment) {
             view?.requestFocus()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Showing the fragment again always ends the loading state, fading the content back in and
        // making any pending reveal skip.
        if (!hidden) {
            hideLoading()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs in onDestroy rather than onDestroyView, so subscription callbacks may still run
        // after the view is gone, when the view getters return null.
        compositeDisposable.clear()
    }

    /**
     * Called on each view creation with the subscription_step_content group, but only when that
     * group is found.
     */
    abstract fun createContentView(container: ViewGroup)

    /**
     * Off TV this does nothing. Focus is requested in a posted runnable, and only when the content
     * exists and is not focused already.
     */
    open fun showActionButtons() {
        if (Device.getType() == Device.Type.TV) {
            contentView?.fadeIn()

            if (contentView?.isFocused == false) {
                contentView?.post {
                    contentView?.requestFocus()
                }
            }
        }
    }

    /**
     * Off TV nothing happens, and onEndAction is never called. Without animation the content
     * becomes INVISIBLE, which keeps its layout space, and the callback runs at once.
     */
    open fun hideActionButtons(animate: Boolean = true, onEndAction: () -> Unit = {}) {
        if (Device.getType() == Device.Type.TV) {
            if (animate) {
                contentView?.fadeOut { onEndAction() }
            } else {
                contentView?.apply {
                    alpha = 0f
                    visibility = View.INVISIBLE
                }
                onEndAction()
            }
        }
    }

    /**
     * Lets updateBlock change the buttons while they are hidden, then shows them again. Off TV
     * updateBlock never runs, because hideActionButtons skips onEndAction there.
     */
    fun updateActionButtons(updateBlock: () -> Unit) {
        hideActionButtons(onEndAction = {
            updateBlock()
            showActionButtons()
        })
    }

    open fun showNetworkError() {
        // With a network available it shows the connection-issue message; without one it shows the
        // no-connection message.
        ToastHelper.showToast(context, if (NetworkHelper.isNetworkAvailable(context)) { R.string.general_errors_connection_issue_message_error } else { R.string.general_no_connection_error })
    }

    /**
     * With the 2000 ms default, a hideLoading 1500 ms later clears isLoading, so the posted check
     * skips fadeIn. If show, hide and show again all happen within the delay, the first callback
     * sees true and reveals the bar early.
     */
    open fun showLoading() {
        isLoading = true
        contentView?.fadeOut()
        // The progress bar only appears if loading is still going on after loadingDelay
        progressBar?.postDelayed({
            if (isLoading) {
                progressBar?.fadeIn()
            }
        }, loadingDelay)
    }

    open fun hideLoading() {
        contentView?.fadeIn()

        // Also fades the content in when showLoading was never called.
        progressBar?.fadeOut()
        isLoading = false
    }

    open fun handleOwnAnimations(): Boolean {
        return false
    }

    open val allowNavigation: Boolean
        get() = true

    override fun onBackPressed(): Boolean {
        return false
    }

    /**
     * On TV this shows a full-screen dialog with only an OK button. Elsewhere it shows a
     * cancelable alert with Cancel and a help button that builds its label from the
     * contact-support text. onDismiss is attached in both cases.
     */
    fun showMessage(@StringRes message: Int, onDismiss: ((DialogInterface?) -> Unit)? = null) {
        if (Device.getType() == Device.Type.TV) {
            TvFullScreenDialog()
                    .setTitle(message)
                    .setNegativeButton(R.string.general_ok_button)
                    .setOnDismissListener(onDismiss)
                    .show(parentFragmentManager)
        } else {
            context?.showDialogIfNotFinishing(
                    builder = { builder ->
                        builder.setMessage(message)
                        builder.setCancelable(true)

                        if (Device.getType() != Device.Type.TV && context != null) {
                            builder.setPositiveButton(
                                    VHXApplication.context.getString(
                                            R.string.subscription_plans_help_notice_text,
                                            context?.getString(R.string.general_contact_support_text)
                                    )
                            ) { _: DialogInterface?, _: Int -> VHXApplication.openZendeskActivityOrEmail(context!!) }
                        }
                        builder.setOnDismissListener(onDismiss)
                        builder.setNegativeButton(R.string.general_cancel_button, null)
                    }
            )
        }
    }

    /**
     * The TV branch matches showMessage but has no dismiss listener, and other devices get a
     * toast.
     */
    protected fun showShortMessage(@StringRes message: Int) {
        when (Device.getType()) {
            Device.Type.TV -> {
                TvFullScreenDialog()
                        .setTitle(message)
                        .setNegativeButton(R.string.general_ok_button)
                        .also {
                            it.show(parentFragmentManager)
                        }
            }
            else -> {
                VHXApplication.showToast(message)
            }
        }
    }

    /**
     * The resource overloads resolve the string and go through the property setters, so a blank
     * string still hides the view.
     */
    fun setTitle(@StringRes titleRes: Int) {
        title = VHXApplication.context.getString(titleRes)
    }

    fun setDescription(@StringRes descriptionRes: Int) {
        description = VHXApplication.context.getString(descriptionRes)
    }

    fun setTitle(title: CharSequence?) { this.title = title }

    fun setDescription(description: CharSequence?) { this.description = description }

    /**
     * Has no effect on TV, because the logoDrawable setter skips that device type.
     */
    fun setLogoDrawable(drawable: Drawable?) { logoDrawable = drawable }

    /*
     * Helpers
     */

    protected fun sendStepEvent(event: String, bundle: Bundle = Bundle()) {
        // The same string serves as the request key and the bundle key. A new result on that key
        // replaces one that was not yet consumed, and each call without a bundle gets a fresh
        // empty one.
        bundle.putString("GateFragment.stepEvent", event)
        setFragmentResult("GateFragment.stepEvent", bundle)
    }
}

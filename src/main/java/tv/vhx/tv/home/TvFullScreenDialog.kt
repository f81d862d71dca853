/*
 * A full-screen TV dialog is configured through chained setters before it is shown and keeps its
 * header, title, footer, error code, two optional buttons and listeners in plain fields. The
 * companion factories turn string resources into text, and they store an optional theme in the
 * arguments bundle, which onCreate reads to pick the dialog style. onViewCreated copies the stored
 * fields into the inflated layout and decides what is visible and which button gets focus, so most
 * setters only take effect if called before the view is created. The progress setters also work
 * afterwards.
 */
package tv.vhx.tv.home

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import kotlinx.android.synthetic.main.dialog_tv_fullscreen.view.*
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.util.ui.theme.ThemeManager

class TvFullScreenDialog : DialogFragment() {
    private var headerString: String? = null
    private var titleString: CharSequence? = null
    private var footerString: CharSequence? = null
    private var errorCodeString: String? = null
    private var negativeButtonAction: (() -> Unit)? = null
    /**
     * A value of 0 means there is no negative button, and onViewCreated hides it; the same rule
     * applies to positiveButtonTextRes.
     */
    private var negativeButtonTextRes = 0
    private var positiveButtonAction: (() -> Unit)? = null
    private var positiveButtonTextRes = 0
    private var positiveButtonHasFocus: Boolean = false
    private var showAppVersion: Boolean = false

    private var onDismissListener: ((DialogInterface) -> Unit)? = null
    private var onCancelListener: ((DialogInterface) -> Unit)? = null
    /**
     * When this is set, onCreate reports it as an analytics screen event.
     */
    private var screen: Screen? = null

    companion object {
        fun newInstance(
            header: String,
            title: String,
            @StyleRes theme: Int? = null,
            screen: Screen? = null
        ): TvFullScreenDialog {
            val fragment = TvFullScreenDialog()
            fragment.setHeader(header)
            fragment.setTitle(title)
            theme?.let { fragment.setTheme(theme) }
            screen?.let { fragment.setScreen(screen) }
            return fragment
        }

        /**
         * A null resource becomes an empty string rather than null. For example, newInstance(title
         * = someRes) passes header "" to setHeader, so headerString is non-null and the header
         * view is shown with empty text.
         */
        fun newInstance(
            @StringRes
            header: Int? = null,
            @StringRes
            title: Int? = null,
            @StyleRes
            theme: Int? = null,
            screen: Screen? = null
        ) =
            newInstance(
                header?.let { VHXApplication.getString(it) } ?: "",
                title?.let { VHXApplication.getString(it) } ?: "",
                theme,
                screen
            )

        /**
         * titleRes fills the header and messageRes fills the title, so the names shift by one slot
         * compared with the overload they delegate to.
         */
        fun newInstance(@StringRes titleRes: Int, @StringRes messageRes: Int? = null, @StyleRes style: Int? = null, screen: Screen? = null) =
            newInstance(header = titleRes, title = messageRes, theme = style, screen = screen)

        /**
         * Unlike the other factories, this one calls setHeader only for a non-empty message, so an
         * empty message leaves headerString null and the header GONE. No theme is set here.
         */
        fun newInstance(message: String, singleTextLine: String, screenName: Screen) =
            TvFullScreenDialog().setTitle(singleTextLine).setScreen(screenName).apply { if (message.isNotEmpty()) setHeader(message) }

        private const val THEME_RES = "theme_res"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fallback style is used only when arguments is null. In this class, only setTheme
        // creates arguments, and it always writes THEME_RES.
        setStyle(
            STYLE_NO_FRAME,
            arguments?.getInt(THEME_RES) ?: R.style.TvFullScreenDialog
        )

        screen?.let {
            AnalyticsClient.sendScreenEvent(it)
        }
    }

    override fun onStart() {
        super.onStart()

        // The fade animation is applied on every start, once the dialog window exists.
        dialog?.window?.setWindowAnimations(R.style.TvDialogFadeAnimation)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.dialog_tv_fullscreen, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null header removes the view from the layout. An empty string still shows it, see the
        // Int factory.
        if (headerString != null) {
            requireView().header.text = headerString
            requireView().header.visibility = View.VISIBLE
        } else {
            requireView().header.visibility = View.GONE
        }
        requireView().title.text = titleString
        // A missing footer or error code uses INVISIBLE rather than GONE, so the view keeps its
        // space in the layout.
        footerString?.let {
            requireView().footerText.text = it
            requireView().footerText.visibility = View.VISIBLE
        } ?: run {
            requireView().footerText.visibility = View.INVISIBLE
        }
        errorCodeString?.let {
            requireView().errorCodeText.text = it
            requireView().errorCodeText.visibility = View.VISIBLE
        } ?: run {
            requireView().errorCodeText.visibility = View.INVISIBLE
        }

        val focusColor = ContextCompat.getColor(view.context, R.color.focusColor)

        if (negativeButtonTextRes != 0) {
            requireView().negativeButton.setText(negativeButtonTextRes)
            requireView().negativeButton.visibility = View.VISIBLE
            requireView().negativeButton.setOnClickListener {
                negativeButtonAction?.invoke()
                dismiss()
            }
        } else {
            requireView().negativeButton.visibility = View.GONE
        }

        if (positiveButtonTextRes != 0) {
            // theme is the style set in onCreate. With the destructive style, the positive label
            // is coloured from the error colour through ThemeManager.
            if (theme == R.style.TvFullScreenDialog_Destructive) {
                requireView().positiveButton.setTextColor(
                    ThemeManager.getTextColor(ContextCompat.getColor(view.context, R.color.error_color))
                )
            }
            requireView().positiveButton.setText(positiveButtonTextRes)
            requireView().positiveButton.visibility = View.VISIBLE
            // The click runs the optional action first and then always dismisses, so a button with
            // no action just closes the dialog.
            requireView().positiveButton.setOnClickListener {
                positiveButtonAction?.invoke()
                dismiss()
            }
        } else {
            requireView().positiveButton.visibility = View.GONE
        }

        // Focus goes to the positive button only if positiveButtonRequestFocus was called and the
        // button is visible; in every other case the negative button is asked for focus.
        if (positiveButtonHasFocus && requireView().positiveButton.visibility == View.VISIBLE) {
            requireView().positiveButton?.requestFocus()
        } else {
            requireView().negativeButton?.requestFocus()
        }

        // The version view is looked up by id and may be absent, so every step is null-safe. When
        // the user is logged in, the email goes on the first line and the version on the second.
        view.findViewById<TextView>(ott.pminternational.R.id.app_version)?.apply apply@{
            this@apply.visibility = if (showAppVersion) {
                View.VISIBLE
            } else {
                View.GONE
            }
            this@apply.text = when (VHXApplication.preferences.isLoggedIn) {
                true -> "${VHXApplication.preferences.userEmail}\n${VHXApplication.displayVersion}"
                false -> VHXApplication.displayVersion
            }
        }

        // This applies any showProgress or hideProgress call made before the view existed.
        requireView().progressBar.visibility = progressBarVisibilityCache
    }

    /**
     * This holds the progress visibility while there is no view, so the progress calls can be made
     * at any point in the lifecycle.
     */
    private var progressBarVisibilityCache: Int = View.GONE

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // The listener runs after the framework's dismiss handling, and this happens for button
        // clicks as well as cancels.
        onDismissListener?.let { it(dialog) }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        onCancelListener?.let { it(dialog) }
    }

    /**
     * This reuses the existing arguments bundle or creates one, then assigns it back so the theme
     * is read in onCreate.
     */
    private fun setTheme(@StyleRes theme: Int) {
        val arguments = arguments ?: bundleOf()
        arguments.putInt(THEME_RES, theme)
        this.arguments = arguments
    }

    fun setHeader(header: String): TvFullScreenDialog {
        headerString = header
        return this
    }

    fun setHeader(
        @StringRes stringRes: Int
    ): TvFullScreenDialog {
        headerString = VHXApplication.getString(stringRes)
        return this
    }

    fun setTitle(title: CharSequence): TvFullScreenDialog {
        titleString = title
        return this
    }

    fun setTitle(@StringRes stringRes: Int): TvFullScreenDialog {
        titleString = VHXApplication.getString(stringRes)
        return this
    }

    fun setFooterText(text: CharSequence): TvFullScreenDialog {
        footerString = text
        return this
    }

    fun setFooterText(@StringRes stringRes: Int): TvFullScreenDialog {
        footerString = VHXApplication.getString(stringRes)
        return this
    }

    fun setErrorCodeText(text: String): TvFullScreenDialog {
        errorCodeString = text
        return this
    }

    fun setErrorCodeText(@StringRes stringRes: Int): TvFullScreenDialog {
        errorCodeString = VHXApplication.getString(stringRes)
        return this
    }

    fun setScreen(screen: Screen): TvFullScreenDialog {
        this.screen = screen
        return this
    }

    /**
     * This must be called before the view is created, because it only sets the flag that
     * onViewCreated reads.
     */
    fun positiveButtonRequestFocus() {
        positiveButtonHasFocus = true
    }

    fun setNegativeButton(
        @StringRes stringRes: Int,
        action: (() -> Unit)? = null
    ): TvFullScreenDialog {
        this.negativeButtonTextRes = stringRes
        this.negativeButtonAction = action
        return this
    }

    fun setPositiveButton(
        @StringRes stringRes: Int,
        action: (() -> Unit)? = null
    ): TvFullScreenDialog {
        this.positiveButtonTextRes = stringRes
        this.positiveButtonAction = action
        return this
    }

    fun setOnDismissListener(onDismissListener: ((DialogInterface) -> Unit)? = null): TvFullScreenDialog {
        this.onDismissListener = onDismissListener
        return this
    }

    fun setOnCancelListener(onCancelListener: ((DialogInterface) -> Unit)? = null): TvFullScreenDialog {
        this.onCancelListener = onCancelListener
        return this
    }

    /**
     * showAppVersion and cancelability are set before showing, so they are in place when the view
     * is built. The class name is used as the fragment tag.
     */
    fun show(
        fragmentManager: FragmentManager,
        showAppVersion: Boolean = false,
        cancelable: Boolean = true
    ) {
        this.showAppVersion = showAppVersion
        isCancelable = cancelable
        show(fragmentManager, TvFullScreenDialog::class.java.name)
    }

    /**
     * The cache is updated first; the progress bar itself is updated only while a view exists.
     */
    fun showProgress(): TvFullScreenDialog {
        progressBarVisibilityCache = View.VISIBLE
        if (view != null) {
            requireView().progressBar.visibility = View.VISIBLE
        }
        return this
    }

    fun hideProgress(): TvFullScreenDialog {
        progressBarVisibilityCache = View.GONE
        if (view != null) {
            requireView().progressBar.visibility = View.GONE
        }
        return this
    }
}

/*
 * Binds an empty-state list row: a theme-tinted icon, a title, a primary action button and a
 * sign-in button. The primary button's label comes from subscriber status, stored unsent receipt
 * data, login state and branding flags, and that label decides which ActionListener method a click
 * calls. The sign-in button appears only for logged-out users and always calls the sign-up
 * callback. On mobile, every button ignores further taps for one second after a click.
 */
package tv.vhx.lists

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

/**
 * The owner supplies actionListener, and all button clicks report through it; the holder itself
 * never navigates.
 */
class EmptyListViewHolder(view: View, private val actionListener: ActionListener) : RecyclerView.ViewHolder(view) {

    interface ActionListener {

        fun onExploreBtnClicked()

        fun onSignUpBtnClicked()
    }

    /**
     * Recycled holders can be bound again, and each call resets texts, visibility and click
     * listeners, replacing the listeners set by the previous bind.
     */
    fun bind(@DrawableRes icon: Int, @StringRes title: Int, subscriber: Boolean) {

        // Read once so both buttons in this bind see the same login state.
        val loggedIn = VHXApplication.preferences.isLoggedIn

        itemView.apply {
            // The drawable is tinted with the theme's primary text color, resolved from the view's
            // context.
            findViewById<ImageView>(R.id.empty_icon).apply {
                setImageDrawable(
                    ThemeManager.getTintedDrawable(
                        context,
                        icon,
                        ThemeManager.getAttributeColor(context, R.attr.primaryTextColor)
                    )
                )
            }

            findViewById<TextView>(R.id.title_text).apply {
                setText(title)
            }

            findViewById<TextView>(R.id.start_exploring_button).apply {
                // Subscribers never see this button, but its label and listener are still assigned
                // below.
                visibility = if (subscriber) View.GONE else View.VISIBLE

                val unsentReceiptData = VHXApplication.preferences.unsentReceiptData

                // Case order matters. A pending receipt beats any other receipt, and receipt data
                // beats login state. For example, a logged-in user with non-null, non-pending
                // receipt data gets the resume-registration label, not subscribe.
                val text = when {
                    unsentReceiptData?.isPending == true -> R.string.subscription_tvod_purchase_pending_button
                    unsentReceiptData != null -> R.string.subscription_resume_registration_button
                    loggedIn -> {
                        when {
                            // The free check comes before the free-trial check, so a build that is
                            // both gets the free-account label.
                            Branded.isFree() -> R.string.subscription_start_create_account_button_avod
                            Branded.freeTrial -> R.string.subscription_create_account_button_free_trial
                            else -> R.string.subscription_subscribe_button
                        }
                    }
                    else -> R.string.library_empty_state_explore_button
                }

                setText(resources.getString(text))

                // Only the plain explore label leads to onExploreBtnClicked. Every other label,
                // including pending-purchase and resume-registration, calls onSignUpBtnClicked.
                if (text == R.string.library_empty_state_explore_button) {
                    val clickDelayInMillis = TimeUnit.SECONDS.toMillis(1)
                    setOnClickListener {
                        if (Device.isMobile) {
                            // On mobile the button turns unclickable and a posted runnable
                            // re-enables it after 1000 ms, so a double tap fires once. Other
                            // devices are not throttled.
                            isClickable = false
                            postDelayed({ isClickable = true }, clickDelayInMillis)
                        }

                        actionListener.onExploreBtnClicked()
                    }
                } else {
                    val clickDelayInMillis = TimeUnit.SECONDS.toMillis(1)
                    setOnClickListener {
                        if (Device.isMobile) {
                            isClickable = false
                            postDelayed({ isClickable = true }, clickDelayInMillis)
                        }

                        actionListener.onSignUpBtnClicked()
                    }
                }
            }

            findViewById<TextView>(R.id.sign_in_no_items_button).apply {
                setText(
                    if (Branded.disableSignUp) {
                        resources.getString(R.string.library_empty_state_sign_in_text_sign_in_only)
                    } else {
                        resources.getString(R.string.library_empty_state_sign_in_text)
                    }

                )
                visibility = if (loggedIn) View.GONE else View.VISIBLE

                val clickDelayInMillis = TimeUnit.SECONDS.toMillis(1)
                setOnClickListener {
                    if (Device.isMobile) {
                        isClickable = false
                        postDelayed({ isClickable = true }, clickDelayInMillis)
                    }

                    actionListener.onSignUpBtnClicked()
                }
            }
        }
    }
}

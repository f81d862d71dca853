/*
 * Shows a notification row with a title, a positive button, an optional negative button and a
 * dismiss control. The nested Builder inflates a phone or tablet layout and fills in texts and the
 * callback. Every click is turned into an Action and passed through dispatchAction to
 * onActionCallback; with no callback set, a click does nothing. On mobile, each button turns
 * unclickable for one second after a click.
 */
package tv.vhx.notifications

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import kotlin.math.max
import tv.vhx.R
import tv.vhx.util.Device

class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var onActionCallback: ((Action) -> Unit)? = null
    var tag: Any? = null

    private val titleTextView: TextView = itemView.findViewById(R.id.notification_title_textview)
    private val positiveButton: TextView = itemView.findViewById(R.id.notification_positive_button)
    private val negativeButton: TextView = itemView.findViewById(R.id.notification_negative_button)
    private val dismissButton: View = itemView.findViewById(R.id.notification_dismiss_button)
    private val buttonsSeparator: View = itemView.findViewById(R.id.notification_buttons_separator)

    init {
        // Give the positive and the negative buttons the same minimum width.
        val maxEms = max(positiveButton.length(), negativeButton.length())
        // length() counts the characters of whatever text the inflated layout holds at
        // construction, and that count is used as ems. For example, lengths 3 and 6 give both
        // buttons minEms 6.
        positiveButton.minEms = maxEms
        negativeButton.minEms = maxEms

        val clickDelayInMillis = TimeUnit.SECONDS.toMillis(1)
        positiveButton.setOnClickListener {
            if (Device.isMobile) {
                // The button is disabled and then re-enabled 1000 ms later through postDelayed, so
                // quick repeated taps dispatch a single POSITIVE.
                positiveButton.isClickable = false
                positiveButton.postDelayed({ positiveButton.isClickable = true }, clickDelayInMillis)
            }

            dispatchAction(Action.POSITIVE)
        }

        val negativeClickDelayInMillis = TimeUnit.SECONDS.toMillis(1)
        negativeButton.setOnClickListener {
            if (Device.isMobile) {
                negativeButton.isClickable = false
                negativeButton.postDelayed({ negativeButton.isClickable = true }, negativeClickDelayInMillis)
            }

            dispatchAction(Action.NEGATIVE)
        }

        val dismissClickDelayInMillis = TimeUnit.SECONDS.toMillis(1)
        dismissButton.setOnClickListener {
            if (Device.isMobile) {
                dismissButton.isClickable = false
                dismissButton.postDelayed({ dismissButton.isClickable = true }, dismissClickDelayInMillis)
            }

            dispatchAction(Action.DISMISS)
        }
    }

    /**
     * Returns null only when the TextView's text is null; otherwise it returns a String copy of
     * the CharSequence.
     */
    var title: String?
        get() {
            return titleTextView.text?.toString()}
        set(value) { titleTextView.text = value }

    var positiveButtonTitle: String?
        get() { return positiveButton.text?.toString() }
        set(value) { positiveButton.text = value }

    var negativeButtonTitle: String?
        get() { return negativeButton.text?.toString() }
        set(value) {
            negativeButton.text = value
            // A null or blank title, such as "  ", hides both the negative button and its
            // separator, leaving a single-action row. Setting non-blank text shows them again.
            if (value.isNullOrBlank()) {
                negativeButton.visibility = View.GONE
                buttonsSeparator.visibility = View.GONE
            } else {
                negativeButton.visibility = View.VISIBLE
                buttonsSeparator.visibility = View.VISIBLE
            }
        }

    /**
     * Evaluates to null when no callback is set, otherwise to the callback's Unit.
     */
    fun dispatchAction(action: Action): Unit? = onActionCallback?.invoke(action)

    enum class Action {
        POSITIVE,
        NEGATIVE,
        DISMISS
    }

    /**
     * The holder is created eagerly when the Builder is constructed. Every setter mutates that
     * same instance, so build() returns it unchanged, and repeated calls return the same object.
     */
    class Builder(container: ViewGroup) {

        /**
         * createView reads container.context directly, because the context property below is not
         * yet initialized when this initializer runs.
         */
        val viewHolder = NotificationViewHolder(createView(container))
        val context: Context = container.context

        /**
         * The resource overloads resolve the string with the container's context and then delegate
         * to the String overloads.
         */
        fun setTitle(@StringRes stringResourceId: Int): Builder {
            return setTitle(context.getString(stringResourceId))
        }

        fun setTitle(title: String): Builder {
            this.viewHolder.title = title
            return this
        }

        fun setPositiveButton(@StringRes stringResourceId: Int): Builder {
            return setPositiveButton(context.getString(stringResourceId))
        }

        fun setPositiveButton(title: String): Builder {
            this.viewHolder.positiveButtonTitle = title
            return this
        }

        fun setNegativeButton(@StringRes stringResourceId: Int): Builder {
            return setNegativeButton(context.getString(stringResourceId))
        }

        /**
         * Goes through negativeButtonTitle, so a blank title also hides the negative button and
         * separator.
         */
        fun setNegativeButton(title: String): Builder {
            this.viewHolder.negativeButtonTitle = title
            return this
        }

        /**
         * Replaces any callback set earlier; only the last block receives actions.
         */
        fun onActionCallback(block: (action: Action) -> Unit): Builder {
            this.viewHolder.onActionCallback = block
            return this
        }

        fun build(): NotificationViewHolder {
            return this.viewHolder
        }

        private fun createView(container: ViewGroup): View {
            val inflater = LayoutInflater.from(container.context)
            // Only TABLET gets the tablet layout; every other Device.type falls back to the phone
            // layout.
            val layoutResId = when (Device.type) {
                Device.Type.TABLET -> R.layout.notification_view_holder_tablet
                else -> R.layout.notification_view_holder_phone
            }

            // With attachToRoot false, the view gets layout params from the container but is not
            // added to it, because RecyclerView attaches item views itself.
            return inflater.inflate(layoutResId, container, false)
        }
    }
}

/*
 * Builds each settings card in code, with no layout file. The card is a horizontal, focusable
 * LinearLayout: the title takes the spare width and the value sits at the right end.
 * onBindViewHolder fills both texts from a Settings entry and reads the preference at bind time. A
 * changed value therefore shows only once the item is bound again. Unbinding does nothing, since
 * no listeners are attached.
 */
package tv.vhx.tv.home.settings

import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.Presenter
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * A settings entry as a wide card: its title and, for an option, its current value (on or off,
 * the chosen item of a list); a group shows an arrow.
 */
class TvSettingsCardPresenter : Presenter() {

    private class CardViewHolder(view: LinearLayout, val title: TextView, val value: TextView) : ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val context = parent.context
        /**
         * Half of margin_32dp, used as vertical padding and doubled for horizontal padding. For
         * example, 32 px gives 16 px top and bottom and 32 px left and right.
         */
        val padding = context.resources.getDimensionPixelSize(R.dimen.margin_32dp) / 2
        val title = TextView(context).apply {
            textSize = 20f
            setTextColor(context.getColor(R.color.white))
        }
        val value = TextView(context).apply {
            textSize = 18f
            gravity = Gravity.END
            setTextColor(context.getColor(R.color.white))
        }
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            isFocusable = true
            isFocusableInTouchMode = true
            setBackgroundResource(R.drawable.tv_card_background)
            setPadding(padding * 2, padding, padding * 2, padding)
            // Cards are three times tv_card_width wide, with height from the content.
            layoutParams = ViewGroup.LayoutParams(context.resources.getDimensionPixelSize(R.dimen.tv_card_width) * 3, ViewGroup.LayoutParams.WRAP_CONTENT)
            // A width of 0 with weight 1 gives the title all the width the value leaves.
            addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(value, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        return CardViewHolder(card, title, value)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val holder = viewHolder as CardViewHolder
        // Items that are not Settings are skipped, and the card keeps whatever texts it held.
        val setting = item as? Settings ?: return
        holder.title.text = setting.title
        // Actions fall to else and show no value.
        holder.value.text = when (setting) {
            is Settings.Group -> "›"
            is Settings.Option -> when (val preference = setting.preference) {
                is Preference.BooleanPreference -> VHXApplication.getString(if (preference.getValue()) R.string.tv_settings_on_text else R.string.tv_settings_off_text)
                is Preference.StringPreference -> if (preference.isSelected) "✓" else ""
                is Preference.ListPreference -> preference.options.firstOrNull { it.isSelected }?.name.orEmpty()
            }
            else -> ""
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) = Unit
}

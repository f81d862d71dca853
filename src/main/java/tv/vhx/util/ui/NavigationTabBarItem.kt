/*
 * Builds one tab of the bar from a MenuItem. It inflates the given layout, copies the item's icon,
 * title, id and visibility onto it, and adds the view to the parent in init, so tabs appear in the
 * order their items are built. Writing isSelected updates the view's selected state and recolours
 * the icon and label through applyState. getMenuItems lists a Menu's items by index, from 0 up to
 * size minus one.
 */
package tv.vhx.util.ui

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import tv.vhx.R

/**
 * One tab of a [NavigationTabBarView]: [itemLayout] inflated and added to the bar, showing the
 * menu item's icon and title in the accent colour while selected.
 */
class NavigationTabBarItem(
        parent: NavigationTabBarView,
        val menuItem: MenuItem,
        itemLayout: Int,
        private val accentColor: Int?,
        private val tintColor: Int?,
        private val textColor: Int?
) {
    val view: View = LayoutInflater.from(parent.context).inflate(itemLayout, parent, false)

    private val icon: ImageView? = view.findViewById(R.id.navigation_tab_bar_item_icon)
    private val label: TextView? = view.findViewById(R.id.navigation_tab_bar_item_label)

    /**
     * The type is non-null, so every item layout must contain a view with this id.
     */
    val notificationBadge: View = view.findViewById(R.id.navigation_tab_bar_item_badge)

    var isSelected: Boolean = false
        set(value) {
            field = value
            applyState()
        }

    init {
        icon?.setImageDrawable(menuItem.icon)
        label?.text = menuItem.title
        view.id = menuItem.itemId
        view.visibility = if (menuItem.isVisible) View.VISIBLE else View.GONE
        parent.addView(view)
        applyState()
    }

    private fun applyState() {
        view.isSelected = isSelected
        // A selected tab uses the accent colour and falls back to the plain colour when no accent
        // is given. For example, with no accent and a white tint, the selected icon stays white. A
        // null icon colour clears the icon's tint, while a null label colour leaves the label's
        // current colour as it is.
        val iconColor = if (isSelected) accentColor ?: tintColor else tintColor
        val labelColor = if (isSelected) accentColor ?: textColor else textColor
        icon?.imageTintList = iconColor?.let { ColorStateList.valueOf(it) }
        labelColor?.let { label?.setTextColor(it) }
    }
}

/** The items of [menu], in order. */
fun getMenuItems(menu: Menu): List<MenuItem> = (0 until menu.size()).map { menu.getItem(it) }

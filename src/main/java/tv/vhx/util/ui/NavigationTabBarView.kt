package tv.vhx.util.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.view.menu.MenuBuilder
import tv.vhx.R
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

/**
 * A bottom navigation bar built from a menu resource, tinting its items with the accent, icon and
 * text colors.
 */
class NavigationTabBarView : LinearLayout {

    /**
     * Without attributes no menu resource is set, so setupMenu inflates no menu and the styled
     * colors stay null.
     */
    constructor(context: Context) : super(context) {
        initView(null)
    }

    /**
     * Attributes supply the menu resource, layouts and colors; setupMenu runs once here, so later
     * changes to those properties do not rebuild the items.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initView(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int, defStyleRes: Int) : super(context, attrs, defStyle, defStyleRes) {
        initView(attrs)
    }

    /**
     * The menu resource to inflate.
     */
    private var menuResourceId: Int = -1

    /**
     * A layout resource inflated for each of the menu items.
     */
    var itemLayout = R.layout.navigation_tab_bar_item_layout

    /**
     * Optional layout resource for between each menu item.
     */
    var separatorLayout = -1

    /**
     * The highlight color used for an items icon and its label's text.
     */
    var accentColor: Int? = null

    /**
     * The default color used for an items icon. Falls back to a text color derived from the
     * theme's `tabBarBackgroundColor`.
     */
    var menuTintColor: Int? = null

    /**
     * The default color used for an items label text. Falls back to a text color derived from the
     * theme's `tabBarBackgroundColor`.
     */
    var menuTextColor: Int? = null

    private lateinit var menu: MenuBuilder

    /**
     * A running list of the individual menu items.
     */
    private val tabBarItems = mutableListOf<NavigationTabBarItem>()

    /**
     * A running list of the separator views, one between each pair of neighbouring items.
     */
    private val separators = mutableListOf<View>()

    var onNavigationTabSelected: ((MenuItem) -> Unit)? = null

    fun getMenu() = menu

    private fun initView(attrs: AttributeSet?) {
        attrs?.let {
            var typedArray = context.obtainStyledAttributes(it, R.styleable.NavigationTabBarView, 0, 0)
            menuResourceId = typedArray.getResourceId(R.styleable.NavigationTabBarView_menuResource, menuResourceId)
            itemLayout = typedArray.getResourceId(R.styleable.NavigationTabBarView_itemLayout, itemLayout)
            separatorLayout = typedArray.getResourceId(R.styleable.NavigationTabBarView_separatorLayout, separatorLayout)
            // -1 marks a missing color, so an opaque white (0xFFFFFFFF, also -1 as an Int) is
            // treated as unset and dropped.
            accentColor = typedArray.getColor(R.styleable.NavigationTabBarView_accentColor, -1)
            accentColor = accentColor.takeIf { a -> a != -1 }

            menuTintColor = typedArray.getColor(R.styleable.NavigationTabBarView_menuTintColor, -1)
            // Unset tint falls back to the text color chosen for the theme's tab bar background,
            // so icons contrast with the bar.
            menuTintColor = menuTintColor?.takeIf { t -> t != -1 }
                ?: ThemeManager.getTextColor(ThemeManager.getAttributeColor(context, R.attr.tabBarBackgroundColor))

            menuTextColor = typedArray.getColor(R.styleable.NavigationTabBarView_menuTextColor, -1)
            menuTextColor = menuTextColor?.takeIf { t -> t != -1 }
                ?: ThemeManager.getTextColor(ThemeManager.getAttributeColor(context, R.attr.tabBarBackgroundColor))

            typedArray.recycle()
        }
        setupMenu()
    }

    private fun setupMenu() {
        menu = MenuBuilder(context)
        // Inflating into a MenuBuilder gives the MenuItems without attaching a real menu; with
        // no menu resource set (-1) the bar stays empty.
        if (menuResourceId != -1) MenuInflater(context).inflate(menuResourceId, menu)

        with(LayoutInflater.from(context)) {
            // Skipping the first item means separators only go between neighbours: n items give
            // n-1 separators, and separators[i] sits before item i+1.
            getMenuItems(menu).forEach { menuItem ->
                if (tabBarItems.isNotEmpty() && separatorLayout > 0) {
                    val separator = inflate(separatorLayout, this@NavigationTabBarView, false)
                    separator.setBackgroundColor(ThemeManager.getDividerColor(
                        ThemeManager.getAttributeColor(this@NavigationTabBarView.context, R.attr.tabBarBackgroundColor)))
                    addView(separator)
                    separators.add(separator)
                }
                val item = NavigationTabBarItem(this@NavigationTabBarView, menuItem, itemLayout, accentColor, menuTintColor, menuTextColor)
                item.view.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // ignore further clicks for a short while
                        if (Device.isMobile()) {
                            // Disabling the view for 400 ms on mobile drops rapid repeat taps, so
                            // one tap selects once.
                            item.view.isClickable = false
                            item.view.postDelayed({ item.view.isClickable = true }, 400)
                        }
                        onMenuSelected(item.menuItem)
                    }
                })
                tabBarItems.add(item)
            }
        }
    }

    /**
     * Attempts to find an attached separator for the given item.
     *
     * Separators sit between neighbouring items, so the first item owns the separator following it
     * and every other item owns the separator preceding it. This will be used when hiding an item
     * for instance making sure its attached separator hides with it.
     */
    private fun findAttachedSeparator(id: Int): View? {
        // Pairs each item with its index; the index picks the owning separator. An unknown id
        // yields null and no separator.
        val index = tabBarItems
            .mapIndexed { i, it -> i to it }
            .find {
                val (_, item) = it
                item.menuItem.itemId == id
            }
            ?.first

        return when {
            // With three items and separators [s0, s1], item 0 owns s0, item 1 owns s0, item 2
            // owns s1; a single item has none.
            index == 0 -> separators.getOrNull(0)
            index != null && index > 0 -> separators.getOrNull(index - 1)
            else -> null
        }
    }

    /**
     * Only one item is marked selected; an id not in the bar clears every selection but still
     * reaches the callback.
     */
    internal fun onMenuSelected(menuItem: MenuItem) {
        // iterate through the nav items and mark the correct one as selected
        tabBarItems.forEach { item ->
            item.isSelected = (item.menuItem.itemId == menuItem.itemId)
        }
        onNavigationTabSelected?.invoke(menuItem)
    }

    /**
     * Unlike onMenuSelected this does not invoke onNavigationTabSelected, so it can mirror state
     * without re-triggering navigation.
     */
    fun selectMenuItem(id: Int) {
        tabBarItems.forEach { item ->
            item.isSelected = (item.menuItem.itemId == id)
        }
    }

    fun showMenuItem(id: Int) {
        tabBarItems.find { it.menuItem.itemId == id }?.view?.visibility = View.VISIBLE
        findAttachedSeparator(id)?.visibility = View.VISIBLE
    }

    fun hideMenuItem(id: Int) {
        tabBarItems.find { it.menuItem.itemId == id }?.view?.visibility = View.GONE
        findAttachedSeparator(id)?.visibility = View.GONE
    }

    fun setNotificationBadgeVisibility(id: Int, visible: Boolean) {
        tabBarItems.find { it.menuItem.itemId == id }?.let { item ->
            if (visible) {
                // Visibility is set at the start so the fade-in is seen, and again at the end in
                // case a running fade-out's GONE landed meanwhile.
                item.notificationBadge.animate()
                    .alpha(1.0f)
                    .setDuration(300)
                    .withStartAction { item.notificationBadge.visibility = View.VISIBLE }
                    .withEndAction { item.notificationBadge.visibility = View.VISIBLE }
                    .start()
            } else {
                // GONE is only set once the fade finishes, so the badge fades before leaving the
                // layout.
                item.notificationBadge.animate()
                    .alpha(0.0f)
                    .setDuration(300)
                    .withEndAction { item.notificationBadge.visibility = View.GONE }
                    .start()
            }
        }
    }
}

/*
 * Tab bar for HomeActivity that inflates a NavigationTabBarView, maps each tapped menu item to a
 * HomeTabBarItem, stores it as selectedTabItem and forwards it to the single listener set through
 * setOnTabSelectedListener. Selections made in code through selectTabItem take the same path, so
 * the listener fires for both taps and programmatic changes. hide and show slide the whole view by
 * its height over 200 ms, correcting by the cast mini controller height when that controller is
 * not visible. The view-based methods have no effect on the view before onViewCreated, because the
 * view references are null until then.
 */
package tv.vhx.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment

import io.reactivex.disposables.Disposable

import tv.vhx.R
import tv.vhx.util.ui.NavigationTabBarView

/**
 * This fragment contains the main actions available from [HomeActivity].
 */
class HomeTabBarFragment : Fragment() {

    companion object {
        const val ENTER_ANIM = R.anim.tab_bar_push_up_in
        const val EXIT_ANIM = R.anim.tab_bar_push_down_out
    }

    /**
     * Last tab chosen, either by a tap or through selectTabItem; it is null until the first
     * selection.
     */
    var selectedTabItem: HomeTabBarItem? = null

    /**
     * Called from onHiddenChanged with the new hidden flag; the default does nothing.
     */
    var onHiddenStateChanged: (hidden: Boolean) -> Unit = {}

    /**
     * Lazy so that resources are read only after the fragment is attached; reading them earlier
     * would throw.
     */
    private val castMiniControllerHeight by lazy {
        resources.getDimensionPixelSize(R.dimen.cast_mini_controller_icon_height)
    }

    private var disposable: Disposable? = null
    private var navigationTabBarView: NavigationTabBarView? = null
    private var castMiniController: View? = null
    private var tabSelectedListener: ((HomeTabBarItem) -> Unit)? = null

    /**
     * Ignores transit and nextAnim: every entering transaction uses ENTER_ANIM and every leaving
     * one uses EXIT_ANIM.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        return when (enter) {
            true -> AnimationUtils.loadAnimation(context, ENTER_ANIM)
            else -> AnimationUtils.loadAnimation(context, EXIT_ANIM)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fails fast when the fragment is created under any activity other than HomeActivity.
        if (activity !is HomeActivity) {
            throw UnsupportedOperationException("The parent activity of a " + javaClass.simpleName + " should be a " + HomeActivity::class.java.simpleName)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutInflater.from(context).inflate(R.layout.home_tab_bar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupNavigation(view)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        onHiddenStateChanged(hidden)
    }

    private fun setupNavigation(rootView: View) {
        navigationTabBarView = rootView.findViewById(R.id.navigation_tab_bar_view)
        // Taps go through findByMenuId, so an unknown menu id reaches the listener as BROWSE.
        navigationTabBarView?.onNavigationTabSelected = { menuItem ->
            val tabBarItem = HomeTabBarItem.findByMenuId(menuItem.itemId)
            selectedTabItem = tabBarItem
            tabSelectedListener?.invoke(tabBarItem)
        }
        castMiniController = rootView.findViewById(R.id.castMiniController)
    }

    /**
     * Updates the view, then the stored item, then notifies the listener; before the view exists,
     * only the last two steps take effect.
     */
    fun selectTabItem(homeTabBarItem: HomeTabBarItem) {
        navigationTabBarView?.selectMenuItem(homeTabBarItem.menuId)
        selectedTabItem = homeTabBarItem
        tabSelectedListener?.invoke(homeTabBarItem)
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    fun setOnTabSelectedListener(listener: (item: HomeTabBarItem) -> Unit) {
        tabSelectedListener = listener
    }

    fun showNotificationBadge(tabBarItem: HomeTabBarItem) {
        navigationTabBarView?.setNotificationBadgeVisibility(tabBarItem.menuId, true)
    }

    fun hideNotificationBadge(tabBarItem: HomeTabBarItem) {
        navigationTabBarView?.setNotificationBadgeVisibility(tabBarItem.menuId, false)
    }

    /**
     * Slides down by the view's height, then, if the cast mini controller is not visible, shifts
     * it further by that controller's height: a 150 px bar with a 40 px controller height ends at
     * 190.
     */
    fun hide() {
        val tabBarView = view ?: return
        tabBarView.post {
            ViewCompat.animate(tabBarView)
                    .translationY(tabBarView.height.toFloat())
                    .withEndAction {
                        val isCastControllerVisible = castMiniController?.isVisible ?: false
                        if (!isCastControllerVisible) {
                            // compensate the translation to account for the cast mini controller.
                            // although, only when it's not visible.
                            tabBarView.translationY = tabBarView.translationY + castMiniControllerHeight
                        }
                    }
                    .setDuration(200L)
                    .start()
        }
    }

    /**
     * Animates back to translationY 0 over 200 ms; the start action adjusts by the cast controller
     * height only when that controller is not visible, mirroring hide.
     */
    fun show() {
        val tabBarView = view ?: return
        tabBarView.post {
            ViewCompat.animate(tabBarView)
                    .translationY(0f)
                    .withStartAction {
                        val isCastControllerVisible = castMiniController?.isVisible ?: false
                        if (!isCastControllerVisible) {
                            // compensate the translation to account for the cast mini controller.
                            // although, only when it's not visible.
                            tabBarView.translationY = tabBarView.translationY - castMiniControllerHeight
                        }
                    }
                    .setDuration(200L)
                    .start()
        }
    }

    enum class HomeTabBarItem(val menuId: Int) {
        BROWSE(R.id.action_browse),
        SEARCH(R.id.action_search),
        LISTS(R.id.action_lists),
        PROFILE(R.id.action_profile);

        companion object {
            // Falls back to BROWSE when no item matches.
            fun findByName(name: String): HomeTabBarItem {
                // Compares exact, case-sensitive constant names, so "search" yields BROWSE, not
                // SEARCH.
                return values().find { it.name == name } ?: BROWSE
            }

            // Falls back to BROWSE when no item matches.
            fun findByMenuId(id: Int): HomeTabBarItem {
                return values().find { it.menuId == id } ?: BROWSE
            }
        }
    }
}

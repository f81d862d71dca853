package tv.vhx

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.home.HomeActivity

/**
 * Base of the app's screens. A fragment enters the foreground when it is shown again after being
 * hidden, or when the fragments stacked above it in [HomeActivity] are popped; [screen] is then
 * reported, as it is on every resume.
 */
abstract class BaseFragment : Fragment() {

    /** The analytics screen this fragment reports, or null when it reports none. */
    open val screen: Screen?
        get() = null

    /**
     * The JvmName keeps this getter from clashing with getHomeActivity() below.
     */
    val homeActivity: HomeActivity?
        @JvmName("homeActivityValue") get() = activity as? HomeActivity

    fun getHomeActivity(): HomeActivity? = homeActivity

    private var isOnTop = false

    /**
     * isOnTop holds the previous state, so only a change to the top reports the screen, not every
     * back-stack change.
     */
    private val backStackListener = FragmentManager.OnBackStackChangedListener {
        val onTop = homeActivity?.isFragmentVisible(this) == true
        // A fragment that reaches the top while not resumed reports its screen in onResume
        // instead.
        if (onTop && !isOnTop && isResumed) {
            onEnteredForeground()
        }
        isOnTop = onTop
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate and removed in onDestroy, so the listener spans the fragment's
        // life and not just its view's.
        parentFragmentManager.addOnBackStackChangedListener(backStackListener)
    }

    override fun onDestroy() {
        parentFragmentManager.removeOnBackStackChangedListener(backStackListener)
        super.onDestroy()
    }

    /** Inflates [layoutId] into [container] without attaching it; subclasses may wrap it. */
    open fun inflate(inflater: LayoutInflater?, layoutId: Int, container: ViewGroup?): View? =
            inflater?.inflate(layoutId, container, false)

    /**
     * The cast is unchecked: a wrong T fails where the result is used. The result is null when
     * there is no view or no match.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : View?> findViewById(@IdRes id: Int): T? = view?.findViewById<View>(id) as T?

    /** The window's soft-input mode while this fragment is resumed; null keeps the window's own. */
    open fun overrideWindowSoftInputMode(): Int? = null

    override fun onResume() {
        super.onResume()
        overrideWindowSoftInputMode()?.let { activity?.window?.setSoftInputMode(it) }
        // Refreshes isOnTop, so the next back-stack change compares against the current state.
        // onResume reports the screen itself.
        isOnTop = homeActivity?.isFragmentVisible(this) == true
        sendScreenEvent()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // A hidden fragment is not reported; showing it again while resumed counts as entering the
        // foreground.
        if (!hidden && isResumed) {
            onEnteredForeground()
        }
    }

    /** True when back was handled here; false lets the host go back. */
    open fun onBackPressed(): Boolean = false

    /**
     * An override that skips super stops reporting the screen here.
     */
    open fun onEnteredForeground() {
        sendScreenEvent()
    }

    /** Called by [HomeActivity] when the tab bar's height changes. */
    open fun onTabBarHeightChanged() {}

    /** The fragment shown under this one, which a modal blurs. */
    fun getVisibleFragmentBehind(): Fragment? = homeActivity?.findFragmentBehind(this)

    private fun sendScreenEvent() {
        val screen = screen ?: return
        // A hidden fragment, or one inside a hidden parent, is not on screen.
        if (generateSequence(this as Fragment) { it.parentFragment }.none { it.isHidden }) {
            AnalyticsClient.sendScreenEvent(screen)
        }
    }
}

package tv.vhx.home

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.robolectric.Robolectric
import tv.vhx.AppHost

/** The phone home screen as a test sees it: launched from its launcher, read and tapped through its views. */
class HomeScreen(intent: Intent? = null) {
    /**
     * setup() takes the activity through create, start, resume and visible before the test reads
     * its views.
     */
    val activity: HomeActivity = (intent?.let { Robolectric.buildActivity(HomeActivity::class.java, it) }
        ?: Robolectric.buildActivity(HomeActivity::class.java)).setup().get()

    init {
        // Past the splash: no longer added (a deep-linked screen opened over it may keep it, removed,
        // in its back-stack entry).
        AppHost.waitUntil { activity.supportFragmentManager.findFragmentByTag("SPLASH_SCREEN_TAG")?.isAdded != true }
    }

    val root: View get() = activity.window.decorView

    /** The views under [from], the activity's window by default. */
    fun views(from: View = root): Sequence<View> = sequence {
        yield(from)
        if (from is ViewGroup) for (i in 0 until from.childCount) yieldAll(views(from.getChildAt(i)))
    }

    /**
     * Matches only visible TextViews whose whole text equals the given text.
     */
    fun shown(text: String, from: View = root): View? =
        views(from).firstOrNull { it is TextView && it.isShown && it.text.toString() == text }

    fun waitShown(text: String, seconds: Int = 15): View {
        AppHost.waitUntil(seconds) { shown(text) != null }
        return shown(text)!!
    }

    fun string(id: Int, vararg args: Any): String = activity.getString(id, *args)

    /** Taps [view] or the nearest clickable view holding it, as a finger would. */
    fun tap(view: View) {
        var target: View? = view
        while (target != null && !target.isClickable) target = target.parent as? View
        checkNotNull(target) { "nothing clickable at $view" }.performClick()
        // Idling runs the work the click posted before the test looks again.
        AppHost.idle()
    }

    fun tap(text: String) = tap(waitShown(text))

    fun tapTab(id: Int) {
        activity.findViewById<View>(id).performClick()
        AppHost.idle()
    }

    /**
     * Returns the last fragment of that type that is added and not being removed, so one on its
     * way out doesn't count.
     */
    inline fun <reified T : Fragment> top(): T? =
        activity.supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull { it.isAdded && !it.isRemoving }

    /**
     * Tab fragments are looked up by the item's name as their tag.
     */
    fun tabShown(item: HomeTabBarFragment.HomeTabBarItem): Boolean =
        activity.supportFragmentManager.findFragmentByTag(item.name)?.isVisible == true
}

package tv.vhx.settings

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Checkable
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tv.vhx.AppHost
import tv.vhx.R
import tv.vhx.home.HomeActivity

/** What a user sees and taps in the settings area's tests. */
internal object SettingsUi {
    /** The home screen as launched, signed in or not; a signed-out user taps Browse on the welcome gate. */
    fun home(): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        AppHost.idle()
        // The Browse button exists only on the signed-out welcome gate. Signed-in starts skip this
        // click.
        home.findViewById<View>(R.id.start_browse_button)?.takeIf { it.isShown }?.performClick()
        AppHost.idle()
        return home
    }

    fun profile(home: HomeActivity): View {
        home.findViewById<View>(R.id.action_profile).performClick()
        AppHost.idle()
        return home.window.decorView
    }

    /**
     * Depth-first, exact text match, visible views only; returns the first match or null.
     */
    fun shown(root: View, text: String): TextView? {
        if (root is TextView && root.isShown && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) shown(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Taps the row or button that shows [text]. */
    fun tap(root: View, text: String) {
        var view: View? = shown(root, text)
        assertNotNull("\"$text\" is not shown", view)
        // Climbs to the first clickable ancestor. Rows inside an AdapterView are not clickable
        // themselves, so those are clicked through the list at their position.
        while (!view!!.isClickable) {
            val parent = view.parent
            if (parent is AdapterView<*>) {
                parent.performItemClick(view, parent.getPositionForView(view), 0)
                AppHost.idle()
                return
            }
            view = parent as View
        }
        view.performClick()
        AppHost.idle()
    }

    /** Whether the switch of the settings row titled [title] is on. */
    fun switchOf(screen: View, title: String): Boolean {
        var row = shown(screen, title) as View
        // Climbs until an ancestor contains the preference's switch widget, that is, the whole
        // settings row.
        while (row.findViewById<View>(androidx.preference.R.id.switchWidget) == null) row = row.parent as View
        return (row.findViewById<View>(androidx.preference.R.id.switchWidget) as Checkable).isChecked
    }

    fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    fun fragments(activity: FragmentActivity): List<Fragment> = AppHost.fragments(activity)

    /** The activities started since the last call. */
    fun started(): List<Intent> =
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()
}

package tv.vhx

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/**
 * The start command (README): plays the host's part only ([AppHost]). Robolectric creates the
 * application and the launcher activity that the manifest names (-Dapp=phone, or -Dapp=tv on a TV's
 * screen and UI mode), the main looper runs past the splash, and the visible view tree is printed.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class Start {
    @Test
    fun start() {
        // Chosen with -Dapp=tv; any other value or none starts the phone app.
        val tv = System.getProperty("app") == "tv"
        val context = AppHost.start()
        // Set before the activity is built, so the launcher activity gets TV resources.
        if (tv) RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television")
        // TV launchers are found by the leanback category, not the plain launcher one.
        val category = if (tv) Intent.CATEGORY_LEANBACK_LAUNCHER else Intent.CATEGORY_LAUNCHER
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(context.packageName)
        // first() fails when the manifest names no activity for this category.
        val activityName = context.packageManager.queryIntentActivities(launcher, 0).first().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(activityName) as Class<android.app.Activity>
        // setup takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(activityClass, launcher).setup().get()
        // About 4 s of looper time and 2 s of real time to get past the splash.
        AppHost.idle(40)
        println("== ${activity.javaClass.name}")
        print(activity.window.decorView, 0)
    }

    private fun print(view: View, depth: Int) {
        // isShown is false when the view or any ancestor is hidden, so whole hidden subtrees are
        // left out.
        if (!view.isShown) return
        // Ids made at runtime have no resource entry name; those views print without one.
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotBlank() }
        println("  ".repeat(depth) + view.javaClass.simpleName + (id?.let { " #$it" } ?: "") + (text?.let { " \"$it\"" } ?: ""))
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), depth + 1)
    }
}

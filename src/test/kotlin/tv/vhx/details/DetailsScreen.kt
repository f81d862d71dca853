package tv.vhx.details

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.robolectric.Robolectric
import tv.vhx.AppHost
import tv.vhx.R
import tv.vhx.home.HomeActivity
import tv.vhx.video.VideoDetailFragment

/** What the details tests do on the phone screen as a user: find shown text, tap it, read the screen. */
class DetailsScreen(val activity: FragmentActivity) {

    /** The shown text views, depth first. */
    fun texts(root: View = activity.window.decorView): List<TextView> = when {
        // A hidden view hides its whole subtree, so nothing under it is visited.
        !root.isShown -> emptyList()
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        root is TextView -> listOf(root)
        else -> emptyList()
    }

    fun shown(text: String): Boolean = texts().any { it.text.toString() == text }

    fun textOf(id: Int): String? = texts().firstOrNull { it.id == id }?.text?.toString()

    /** Taps the shown text [text] (or the nearest parent that takes taps) and lets the app work. */
    fun tap(text: String, idleTimes: Int = 30) {
        // The last match in depth-first order is taken; the error lists every shown text.
        var view: View? = texts().lastOrNull { it.text.toString() == text } ?: error("\"$text\" is not shown; shown: ${texts().map { it.text }}")
        // Climbs to the nearest ancestor that takes taps; none leaves view null and the !! throws.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
        AppHost.idle(idleTimes)
    }

    /** Taps the link [name] inside the collection's subtitle (a tag). */
    fun tapTag(name: String) {
        val subtitle = activity.findViewById<TextView>(R.id.collection_info_subtitle)
        // The cast fails unless the subtitle holds spans, and first throws if no tag has that
        // exact text.
        val text = subtitle.text as Spanned
        text.getSpans(0, text.length, ClickableSpan::class.java)
            .first { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() == name }
            .onClick(subtitle)
        AppHost.idle(30)
    }

    /**
     * Unlike AccessUser, fragments being removed are included here.
     */
    fun fragments(): List<Fragment> = AppHost.fragments(activity)

    inline fun <reified T : Fragment> fragment(): T? = fragments().filterIsInstance<T>().lastOrNull()

    /** The id of the video the open video screen plays. */
    val openVideoId: Long? get() = fragment<VideoDetailFragment>()?.arguments?.getLong(VideoDetailFragment.VIDEO_ID_EXTRA)

    companion object {
        /** Starts the app (signed in as the subscribed viewer unless [email] is null) and its home screen. */
        fun launch(email: String? = "viewer@example.com", password: String = "watch-1234", prepare: () -> Unit = {}): DetailsScreen {
            AppHost.start()
            // Runs after the server starts and before sign-in, so its changes are in place before
            // the app loads anything.
            prepare()
            email?.let { AppHost.signIn(it, password) }
            val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
            AppHost.idle(40)
            return DetailsScreen(activity)
        }
    }
}

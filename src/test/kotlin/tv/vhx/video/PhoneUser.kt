package tv.vhx.video

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import tv.vhx.AppHost
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.home.HomeActivity

/** Drives the phone app as its user does, for the video screen's tests (V6–V10). */
object PhoneUser {
    /** The app started (signed in as [email] unless null) on its home screen. */
    fun launch(email: String? = "viewer@example.com", password: String = "watch-1234"): HomeActivity {
        AppHost.start()
        if (email != null) AppHost.signIn(email, password)
        // The longer idle lets the home load its content.
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { AppHost.idle(20) }
    }

    /** Taps the shown view with [text] (and [id], if given), or its nearest clickable parent. */
    fun Activity.tap(text: String, id: Int? = null) {
        // The first match depth-first; throws if no such text is shown.
        var view: View? = find(window.decorView) { it is TextView && it.isShown && it.text.toString() == text && (id == null || it.id == id) }
            ?: error("no \"$text\" on screen")
        // Climbs to the nearest ancestor with a click listener; if none has one, the !! below
        // throws.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
        AppHost.idle()
    }

    fun find(view: View, predicate: (View) -> Boolean): View? {
        if (predicate(view)) return view
        // Returns the first match in pre-order and stops there.
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), predicate)?.let { return it }
        return null
    }

    fun FragmentActivity.fragments(): List<Fragment> = AppHost.fragments(this)

    val FragmentActivity.videoScreen: VideoDetailFragment
        get() = supportFragmentManager.findFragmentByTag("tv.vhx.video.VideoDetailFragment") as VideoDetailFragment

    val FragmentActivity.videoBar: VHXVideoActionBar get() = findViewById(R.id.video_top_bar)

    /** Taps an item ([R.id.menu_watchlist], [R.id.menu_sync], [R.id.menu_share]) of the video's action bar. */
    fun FragmentActivity.tapAction(itemId: Int) {
        val item = videoBar.menu.findItem(itemId)
        // The bar's buttons show with the player's controls: a tap on the player shows them.
        if (!item.isVisible) findViewById<View>(R.id.video_player_container).performClick()
        // Throws if the item stays hidden even after the controls were shown.
        check(item.isVisible) { "${item.title} is hidden" }
        item.actionView!!.performClick()
        AppHost.idle()
    }

    /** The device's network: Wi-Fi, mobile data or none. */
    @Suppress("DEPRECATION")
    fun network(type: Int?) {
        val manager = VHXApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null type leaves no active network.
        shadowOf(manager).setActiveNetworkInfo(type?.let {
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
        })
    }
}

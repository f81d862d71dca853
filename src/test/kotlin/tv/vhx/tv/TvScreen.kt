package tv.vhx.tv

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.view.inputmethod.EditorInfo
import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import tv.vhx.AppHost
import tv.vhx.R
import tv.vhx.tv.home.TvHomeActivity

/** What a TV user sees and does on the TV home, its screens and dialogs (views found by their text). */
internal object TvScreen {
    /**
     * Set by launch(); reading activity before it throws.
     */
    lateinit var controller: ActivityController<TvHomeActivity>
    val activity: TvHomeActivity get() = controller.get()

    /** Starts the TV launcher as the system does and lets the home load. */
    fun launch(): TvHomeActivity {
        // The intent the system uses to open a TV app from the leanback launcher.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
        controller = Robolectric.buildActivity(TvHomeActivity::class.java, intent).setup()
        AppHost.idle()
        return activity
    }

    /** Shown dialogs first (top one first), then the activity. */
    private fun roots(): List<View> =
        ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().map { it.window!!.decorView } + activity.window.decorView

    /**
     * Depth-first, each parent before its children.
     */
    private fun all(view: View): Sequence<View> = sequence {
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(all(view.getChildAt(i)))
    }

    /** A shown view whose text or content description is [label]. */
    fun find(label: CharSequence): View? = roots().firstNotNullOfOrNull { root ->
        all(root).firstOrNull { view ->
            view.isShown && label.toString().let { (view as? TextView)?.text?.toString() == it || view.contentDescription?.toString() == it }
        }
    }

    fun shows(label: CharSequence): Boolean = find(label) != null

    fun waitFor(label: CharSequence, seconds: Int = 10): View {
        // A timeout becomes an AssertionError naming the label.
        runCatching { AppHost.waitUntil(seconds) { shows(label) } }.onFailure { throw AssertionError("\"$label\" not shown") }
        return find(label)!!
    }

    /** Clicks the view showing [label] (or its clickable parent), as the remote's centre key does. */
    fun click(label: CharSequence) {
        waitFor(label)
        // Labels without a clickable ancestor are skipped; first() throws if no match has one.
        val target = roots().asSequence().flatMap { all(it) }
            .filter { it.isShown && label.toString().let { l -> (it as? TextView)?.text?.toString() == l || it.contentDescription?.toString() == l } }
            .mapNotNull { view -> generateSequence(view) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } }
            .first()
        target.performClick()
        AppHost.idle()
    }

    /** Types [text] into the shown text field and presses the keyboard's search key. */
    fun search(text: String) {
        // Dialog fields are found before the activity's, since roots() lists dialogs first.
        val field = roots().flatMap { all(it).toList() }.first { it is EditText && it.isShown } as EditText
        field.setText(text)
        AppHost.idle(2)
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        AppHost.idle()
    }

    fun fragments(): List<Fragment> = AppHost.fragments(activity)

    /**
     * The last added instance, so a fragment pushed on top wins over one below it.
     */
    inline fun <reified T : Fragment> fragment(): T? = fragments().filterIsInstance<T>().lastOrNull { it.isAdded }

    /** Moves to a page of the home's headers: 0 Browse, 1 Search, 2 Library, 3 Settings. */
    fun page(position: Int) {
        (activity.supportFragmentManager.findFragmentByTag("TvHomeActivity.home") as BrowseSupportFragment).setSelectedPosition(position)
        AppHost.idle()
    }

    fun string(id: Int, vararg args: Any): String = activity.getString(id, *args)

    /** The viewer starts "The First Climb" while two other devices of theirs stream: the too-many-devices prompt shows. */
    fun watchWhileTwoOtherDevicesStream() {
        AppHost.start()
        AppHost.signIn()
        // Two other devices stream, so this TV would be a third.
        otherDeviceWatches("bedroom", 201)
        otherDeviceWatches("kitchen", 205)
        launch()
        click("The First Climb")
        click(string(R.string.tv_action_watch_text))
        waitFor(string(R.string.general_prompt_too_many_devices_text))
    }

    /** Another device of [email] signs in and starts watching [videoId], as that device's app does. */
    fun otherDeviceWatches(device: String, videoId: Long, email: String = "viewer@example.com", password: String = "watch-1234") {
        val client = OkHttpClient()
        // A distinct agent per device name.
        val agent = "app device/$device"
        // An OAuth password grant as the app sends it.
        val grant = """{"grant_type":"password","username":"$email","password":"$password","client_id":"android-app-client","client_secret":"android-app-secret"}"""
        val token = client.newCall(Request.Builder().url(AppHost.server.url + "v1/oauth/token").header("X-OTT-Agent", agent)
            .post(grant.toRequestBody("application/json".toMediaType())).build()).execute().use { it.body!!.string() }
            .substringAfter("\"access_token\":\"").substringBefore('"')
        // Throws with the HTTP code unless the stream request succeeds.
        client.newCall(Request.Builder().url(AppHost.server.url + "v2/videos/$videoId/stream").header("X-OTT-Agent", agent)
            .header("Authorization", "Bearer $token").build()).execute().use { check(it.isSuccessful) { "stream: ${it.code}" } }
    }
}

/*
 * Drives the phone home screen end to end under Robolectric. Each test starts the app through
 * AppHost against the local API server, usually signs in, opens a HomeScreen, then taps views,
 * waits for text and checks fragments, player state or the server's stored objects. Tests edit the
 * server's state directly, or stop the server, to steer what the app fetches and to force
 * failures. The private helpers at the end reach the same server over plain HTTP as other phones
 * of the customer, so the app meets tokens revoked and streams held elsewhere. AppHost.start()
 * comes first in every test, and signIn before any screen that needs a customer.
 */
package tv.vhx.home

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowToast
import stubs.server.json
import stubs.server.long
import stubs.server.str
import tv.vhx.AppHost
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.lists.ListsFragment
import tv.vhx.ui.access.SessionEndedDialog
import tv.vhx.video.ConcurrentViewingDialog
import tv.vhx.video.ManageDevicesDialog
import tv.vhx.video.VideoDetailFragment
import java.net.HttpURLConnection
import java.net.URL

/** Jobs H1–H6: the phone home screen from the app's start, against the local API server. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class HomeJobsTest {

    /**
     * Signed out, the welcome gate covers the shell, and the tabs are only checked once browsing
     * is enabled.
     */
    @Test
    fun h1_homeShellShowsBrowseRowsPastSplashAndWelcomeGate_andSwitchesTabs() {
        AppHost.start()
        val home = HomeScreen()
        // Signed out: the welcome gate stands over the shell until the user chooses to browse.
        assertNotNull(home.activity.findSubscriptionFragment())
        // The gate may leave after the tap has idled, so the test waits for its fragment to go
        // before reading the preference.
        home.tap(home.activity.findViewById<View>(R.id.start_browse_button))
        AppHost.waitUntil { home.activity.findSubscriptionFragment() == null }
        assertTrue(VHXApplication.preferences.isBrowsingEnabled)

        // These titles come from the local server's catalogue; each waitShown allows up to 15
        // seconds for the rows to load.
        home.waitShown("The First Climb")
        home.waitShown("Mountain Stories")
        home.waitShown("Mountain Stories: Season 1")
        assertTrue(home.tabShown(HomeTabBarItem.BROWSE))

        // The loop ends on BROWSE, so the shell is back on the tab it started on when the rows are
        // checked again below.
        for ((id, item) in listOf(R.id.action_search to HomeTabBarItem.SEARCH, R.id.action_lists to HomeTabBarItem.LISTS,
                R.id.action_profile to HomeTabBarItem.PROFILE, R.id.action_browse to HomeTabBarItem.BROWSE)) {
            home.tapTab(id)
            AppHost.waitUntil { home.tabShown(item) }
            // Filtering every tab item and comparing with a one-element list fails if any other
            // tab fragment is still visible.
            assertEquals(listOf(item), HomeTabBarItem.values().filter { home.tabShown(it) })
        }
        // The rows are back (the featured pager has auto-scrolled past its first cell by now).
        home.waitShown("Mountain Stories: Season 1")
    }

    /**
     * Tapping a collection cell pushes CollectionDetailsFragment with that cell's id, here 102.
     */
    @Test
    fun h2_browseCellOpensItsCollection() {
        AppHost.start()
        AppHost.signIn()
        val home = HomeScreen()
        home.tap("Mountain Stories: Season 1")
        AppHost.waitUntil { home.top<CollectionDetailsFragment>() != null }
        assertEquals(102L, home.top<CollectionDetailsFragment>()!!.requireArguments().getLong("CollectionDetails.collectionId"))
        home.waitShown("Storm Front")
        // The detail screen sits over the browse tab, so the tab's fragment no longer counts as
        // visible.
        assertFalse(home.tabShown(HomeTabBarItem.BROWSE))
    }

    @Test
    fun h2_continueWatchingCellPlaysItsVideo() {
        AppHost.start()
        AppHost.signIn()
        // A play state for customer 1001 on video 202 at 300 of 1620 seconds, not completed, gives
        // the browse screen a continue-watching row.
        AppHost.server.state.add("play_states", json("customer_id" to 1001L, "video_id" to 202L, "timecode" to 300L, "duration" to 1620L, "completed" to false, "timestamp" to System.currentTimeMillis()))
        val home = HomeScreen()
        // The row's title sits two levels under the row, and the cell is then searched only inside
        // that row, so a same-titled cell in another row is not tapped.
        val row = home.waitShown(home.string(R.string.browse_continue_watching_title)).parent.parent as View
        home.tap(home.shown("Storm Front", row)!!)
        // Playback start can take long, hence the 20-second wait; the extra idle lets the player
        // settle before playbackInfo is read.
        AppHost.waitUntil(20) { home.activity.currentPlayer?.isPlaying == true }
        AppHost.idle(20)
        assertEquals(202L, home.activity.currentPlayer!!.playbackInfo!!.videoId)
    }

    @Test
    fun h2_featuredEventCellThatBecomesAPurchaseDropsTheCalendarButton() {
        AppHost.start()
        val state = AppHost.server.state
        // A pending live video 209 is placed in collection 100, the one that feeds the featured
        // row, so its cell shows the calendar button.
        state.add("videos", json("id" to 209L, "title" to "Summit Live", "content_type" to "video", "is_live_video" to true, "live_status" to "pending", "duration" to json("seconds" to 0)))
        state.find("collections", 100)!!.add("item_ids", Gson().toJsonTree(listOf(209L)))
        AppHost.signIn()
        val home = HomeScreen()
        // The cell view is kept and read again after the next poll, which proves the new item is
        // bound into the same view.
        val cell = home.waitShown("Summit Live").parent.parent as View
        assertTrue(cell.findViewById<View>(R.id.schedule_event_button).isShown)
        // The featured row's next poll brings a purchase in the event's place, into the same cell.
        synchronized(state) { state.find("collections", 100)!!.add("item_ids", Gson().toJsonTree(listOf(300L))) }
        // Twenty seconds leaves room for the featured row's next poll.
        AppHost.waitUntil(20) { cell.findViewById<TextView>(R.id.browse_cell_title).text == "The Long Descent" }
        assertFalse(cell.findViewById<View>(R.id.schedule_event_button).isShown)
        assertTrue(cell.findViewById<View>(R.id.watch_now_button).isShown)
    }

    @Test
    fun h2_failedMyListAddLeavesButtonOffAndSaysSo() {
        AppHost.start()
        AppHost.signIn()
        val home = HomeScreen()
        val featuredCell = home.waitShown("The First Climb").parent.parent as View
        val button = featuredCell.findViewById<View>(R.id.my_list_button)
        // With the server stopped before the tap, the add request fails.
        AppHost.server.stop()
        home.tap(button)
        val errors = listOf(R.string.general_actions_my_list_add_error, R.string.general_actions_my_list_remove_error).map { home.string(it) }
        // Waiting for either message and then asserting the add one makes a wrong message fail the
        // assertion instead of timing out.
        AppHost.waitUntil { ShadowToast.getTextOfLatestToast() in errors }
        assertEquals(errors[0], ShadowToast.getTextOfLatestToast())
        // The button turns selected only after the server answers, so a failed add leaves it off.
        assertFalse(button.isSelected)
    }

    /**
     * The Lists tab shows its empty placeholder before anything is added, and the featured cell's
     * button then adds video 201.
     */
    @Test
    fun h3_myListFromBrowseShowsOnListsTab_emptyPlaceholderBefore() {
        AppHost.start()
        AppHost.signIn()
        val home = HomeScreen()
        home.waitShown("The First Climb")
        home.tapTab(R.id.action_lists)
        home.waitShown(home.string(R.string.library_empty_state_my_list_text))

        home.tapTab(R.id.action_browse)
        // views() ignores visibility, unlike shown(), so the cell is found even before the browse
        // tab is drawn again.
        val featuredCell = home.views().first { it.id == R.id.browse_cell_title && (it as TextView).text == "The First Climb" }.parent.parent as View
        home.tap(featuredCell.findViewById<View>(R.id.my_list_button))
        // The server's watchlist must hold item 201 for customer 1001 before the button state is
        // checked.
        AppHost.waitUntil { AppHost.server.state.objects("watchlist").any { it.long("item_id") == 201L && it.long("customer_id") == 1001L } }
        // The button turns selected once the server's answer is back.
        AppHost.waitUntil { featuredCell.findViewById<View>(R.id.my_list_button).isSelected }

        home.tapTab(R.id.action_lists)
        home.waitShown("The First Climb")
        assertNull(home.shown(home.string(R.string.library_empty_state_my_list_text)))
        assertTrue(home.top<ListsFragment>()!!.isVisible)
    }

    /**
     * "mountain stories" matches the trailer and season 2 but not The First Climb; "volcano"
     * matches nothing.
     */
    @Test
    fun h4_searchTwoWordsFindsVideosAndCollections_oneWordFindsNone() {
        AppHost.start()
        AppHost.signIn()
        val home = HomeScreen()
        home.tapTab(R.id.action_search)
        val searchView = home.activity.findViewById<SearchView>(R.id.search_view)

        searchView.setQuery("mountain stories", true)
        home.waitShown("Mountain Stories: Trailer")
        // views() is used because the season 2 result may sit outside the visible part of its
        // list.
        AppHost.waitUntil { home.views().any { it is TextView && it.text == "Mountain Stories: Season 2" } }
        assertNull(home.shown("The First Climb"))

        searchView.setQuery("volcano", true)
        val noResults = home.string(R.string.search_no_results_message_text)
        // The no-results text appears in two views at once; waiting for both makes sure every
        // result list has updated.
        AppHost.waitUntil { home.views().count { it is TextView && it.text == noResults } == 2 }
        assertNull(home.shown("Mountain Stories: Trailer"))
    }

    @Test
    fun h4_searchOfflineShowsNoNetworkOverlay() {
        AppHost.start()
        AppHost.signIn()
        val home = HomeScreen()
        home.tapTab(R.id.action_search)
        // A null active network reports the device offline, and stopping the server makes any
        // request fail as well.
        shadowOf(home.activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        AppHost.server.stop()
        home.activity.findViewById<SearchView>(R.id.search_view).setQuery("mountain stories", true)
        AppHost.idle(20)
        // The safe call compared with true makes a missing retry button fail the assertion rather
        // than throw.
        assertTrue(home.activity.findViewById<View>(R.id.network_error_retry_button)?.isShown == true)
    }

    /**
     * Deep links arrive on a launcher intent: a video id in an extra, or a collection in the
     * intent's data path.
     */
    @Test
    fun h5_deepLinksOpenVideoAndCollection() {
        AppHost.start()
        AppHost.signIn()
        // A linked video plays even with autoplay off.
        VHXApplication.preferences.autoplay = false
        val video = HomeScreen(launcher().putExtra(HomeActivity.LAUNCH_VIDEO_EXTRA, 201L))
        AppHost.waitUntil(20) { video.activity.currentPlayer?.isPlaying == true }
        assertEquals(201L, video.top<VideoDetailFragment>()!!.requireArguments().getLong("VideoDetail.videoId"))
        // The extras are used once.
        assertFalse(video.activity.intent.hasExtra(HomeActivity.LAUNCH_VIDEO_EXTRA))

        // The collection id 101 is taken from the link's path.
        val collection = HomeScreen(launcher().setData(Uri.parse("https://streaming.example.com/collection/101")))
        AppHost.waitUntil { collection.top<CollectionDetailsFragment>() != null }
        assertEquals(101L, collection.top<CollectionDetailsFragment>()!!.requireArguments().getLong("CollectionDetails.collectionId"))
        // A collection link opens only the collection, no video detail over it.
        assertNull(collection.top<VideoDetailFragment>())
    }

    @Test
    fun h5_notificationDataOpensItsVideo() {
        AppHost.start()
        AppHost.signIn()
        // A push message's data comes as string extras.
        val home = HomeScreen(launcher().putExtra("video", "202"))
        // The string extra "202" arrives in VideoDetailFragment's arguments as the long 202.
        AppHost.waitUntil { home.top<VideoDetailFragment>() != null }
        assertEquals(202L, home.top<VideoDetailFragment>()!!.requireArguments().getLong("VideoDetail.videoId"))
    }

    @Test
    fun h6_invalidRefreshTokenShowsSessionEndedDialog() {
        AppHost.start()
        AppHost.signIn()
        val home = HomeScreen()
        home.waitShown("The First Climb")
        // The customer signs the other devices out from another phone: this one's tokens are revoked.
        post("v1/oauth/revoke_others", "phone-2", otherDeviceToken("phone-2"))

        // Opening the Lists tab sends a request that meets the revoked tokens.
        home.tapTab(R.id.action_lists)
        AppHost.waitUntil { home.top<SessionEndedDialog>() != null }
        val dialog = home.top<SessionEndedDialog>()!!.dialog as AlertDialog
        // Confirming the dialog signs out, finishes this activity and starts HomeActivity again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        assertFalse(VHXApplication.preferences.isLoggedIn)
        assertTrue(home.activity.isFinishing)
        assertEquals(HomeActivity::class.java.name, shadowOf(home.activity).nextStartedActivity.component?.className)
    }

    @Test
    fun h6_streamLimitShowsDevicesDialogWhoseRevokeReachesServer() {
        // Returns with ConcurrentViewingDialog already showing.
        val home = streamLimitReached()
        (home.top<ConcurrentViewingDialog>()!!.dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        AppHost.waitUntil { home.top<ManageDevicesDialog>()?.dialog?.isShowing == true }
        (home.top<ManageDevicesDialog>()!!.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val state = AppHost.server.state
        // The revoke sent from the devices dialog must reach the server for every token of phone-2
        // and phone-3.
        AppHost.waitUntil { state.tokens.filter { it.deviceId in others }.all { it.revoked } }
        AppHost.waitUntil { home.top<ManageDevicesDialog>() == null }
        // Playback is tried again, and this phone now streams alone.
        AppHost.waitUntil(20) { state.objects("streams").any { it.str("device_id") !in others } }
        assertTrue(state.objects("streams").none { it.str("device_id") in others })
    }

    @Test
    fun h6_streamLimitRetryPlaysAfreshOnceAnotherStreamStops() {
        // Removing phone-3's stream on the server frees one slot, so the retry from the dialog's
        // positive button can play.
        val home = streamLimitReached()
        AppHost.server.state.remove("streams") { it.str("device_id") == "phone-3" }
        (home.top<ConcurrentViewingDialog>()!!.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.waitUntil(20) { home.activity.currentPlayer?.isPlaying == true }
        // The player's controls show once playback starts afresh.
        assertTrue(home.activity.currentPlayer!!.controls!!.view.isShown)
    }

    /**
     * Device names of the two other phones that take the stream slots.
     */
    private val others = listOf("phone-2", "phone-3")

    /** Two other phones of the customer watch now: the limit of two is reached when a video is opened. */
    private fun streamLimitReached(): HomeScreen {
        // Each other phone signs in for its own token and requests video 201's stream, which the
        // server counts against the limit.
        AppHost.start()
        AppHost.signIn()
        others.forEach { get("v2/videos/201/stream", it, otherDeviceToken(it)) }
        val home = HomeScreen()
        home.tap("The First Climb")
        // The same video is opened here, so this phone's request finds the limit reached.
        AppHost.waitUntil(20) { home.top<ConcurrentViewingDialog>()?.dialog?.isShowing == true }
        return home
    }

    /**
     * The same intent a tap on the launcher icon sends; deep-link extras and data are added to it.
     */
    private fun launcher() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    /** Another phone of the customer signs in; its access token. */
    private fun otherDeviceToken(device: String): String {
        // A password grant with the site's client id and secret read from the server's state, sent
        // as the named device.
        val site = AppHost.server.state.site
        val body = """{"grant_type":"password","username":"viewer@example.com","password":"watch-1234",""" +
            """"client_id":"${site.str("client_id")}","client_secret":"${site.str("client_secret")}"}"""
        // The !! makes a response without an access token fail at once.
        return request("POST", "v1/oauth/token", device, null, body).str("access_token")!!
    }

    private fun get(path: String, device: String, token: String) = request("GET", path, device, token, null)

    /**
     * A POST always sends the empty JSON object as its body.
     */
    private fun post(path: String, device: String, token: String) = request("POST", path, device, token, "{}")

    /**
     * Sends one JSON request to the local server as the given device and returns the parsed
     * response object.
     */
    private fun request(method: String, path: String, device: String, token: String?, body: String?): JsonObject {
        val connection = URL(AppHost.server.url + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        // The device name in this header lets the server keep each token and stream apart per
        // phone.
        connection.setRequestProperty("X-OTT-Agent", "android device/$device")
        // A null token leaves the Authorization header off, as the token request needs.
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        body?.let {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // The body is written before responseCode is read, since reading the code sends the
            // request.
            connection.outputStream.use { out -> out.write(it.toByteArray()) }
        }
        // Any status other than 200 throws IllegalStateException naming the method, path and code.
        check(connection.responseCode == 200) { "$method $path: ${connection.responseCode}" }
        // A body that is not a JSON object makes asAsJsonObject throw.
        return JsonParser.parseString(connection.inputStream.reader().readText()).asJsonObject
    }
}

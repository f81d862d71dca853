package tv.vhx.details

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Single
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowDialog
import tv.vhx.AppHost
import tv.vhx.R
import tv.vhx.api.ApiServicesV2
import tv.vhx.api.RestClient
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.tvod.TvodDetailsFragment
import tv.vhx.util.chromecast.ThemeMediaRouteButton
import tv.vhx.video.metadata.MetadataSearchFragment
import java.io.IOException
import java.lang.reflect.Proxy

/** Jobs D1–D3, each from the app's start as a user runs it. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class DetailsJobsTest {

    /** D1: a collection opens from Browse with its header, tags, trailer, cast button and paged-in items. */
    @Test
    fun collectionDetailsOpenFromBrowse() {
        // Signed in as the subscribed viewer.
        val screen = DetailsScreen.launch()
        screen.tap("Mountain Stories")

        assertNotNull(screen.fragment<CollectionDetailsFragment>())
        assertEquals("Mountain Stories", screen.textOf(R.id.collection_info_title))
        assertEquals("2 seasons, nature, documentary", screen.textOf(R.id.collection_info_subtitle))
        assertEquals("A series about life above the tree line.", screen.textOf(R.id.expandable_about))
        assertEquals("Mountain Stories: Season 1", screen.textOf(R.id.collection_select_button))
        // Only the first season's items, in shown order.
        assertEquals(listOf("The First Climb", "Storm Front", "The Hut"), screen.texts().filter { it.id == R.id.item_title }.map { it.text.toString() })
        val toolbar = screen.activity.findViewById<Toolbar>(R.id.collection_toolbar)
        // without Play services (as here) the cast button gets no routes to offer
        assertTrue((toolbar.menu.findItem(R.id.action_cast).actionView as ThemeMediaRouteButton).routeSelector.isEmpty)

        screen.tap("Trailer")
        assertEquals(207L, screen.openVideoId)
    }

    /** D2: a purchased TVOD opens from the purchases list with its items and extras; an extra downloads through the redirect. */
    @Test
    fun purchasedTvodOpensWithItemsAndExtras() {
        val screen = DetailsScreen.launch()
        screen.tap("Library")
        assertTrue(screen.shown("2 items"))
        screen.tap("The Long Descent")

        assertNotNull(screen.fragment<TvodDetailsFragment>())
        assertEquals("Buy or rent the feature film.", screen.textOf(R.id.expandable_about))
        assertEquals(listOf("The Long Descent"), screen.texts().filter { it.id == R.id.item_title }.map { it.text.toString() })
        assertEquals("Download", screen.textOf(R.id.extra_file_action))

        screen.tap("Route Map")
        // nextStartedActivity takes the intent off Robolectric's queue, so it can be read only
        // once.
        val opened = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The extra's file link resolves against the local test server's URL.
        assertEquals("${AppHost.server.url}files/route-map.txt", opened.dataString)

        screen.tap("Watch now")
        assertEquals(208L, screen.openVideoId)
    }

    /** D2: a product that the store doesn't sell in the app says so when its purchase button is tapped. */
    @Test
    fun productNotSoldInTheAppTellsSo() {
        // Signed in as the guest account instead of the subscribed viewer.
        val screen = DetailsScreen.launch("guest@example.com", "guest-1234")
        // Brings the third row on screen so its cards are laid out and their titles are shown.
        screen.activity.findViewById<RecyclerView>(R.id.featured_collection_view).scrollToPosition(2)
        AppHost.idle()
        screen.tap("The Long Descent")
        // The safe call allows for the button not existing yet while the screen loads.
        AppHost.waitUntil { screen.activity.findViewById<View>(R.id.purchase_button)?.isShown == true }
        screen.activity.findViewById<View>(R.id.purchase_button).performClick()
        // The dialog's texts must be, in order, the title, the message and the OK button.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(listOf(R.string.product_purchase_unavailable_error_title_text, R.string.product_purchase_unavailable_text, R.string.general_ok_button).map { screen.activity.getString(it) },
            screen.texts(dialog.window!!.decorView).map { it.text.toString() })
    }

    /** D3: a tag of a collection opens the metadata search with the matching videos; a result opens its video. */
    @Test
    fun tagOpensMetadataSearch() {
        val screen = DetailsScreen.launch()
        screen.tap("Mountain Stories")

        screen.tapTag("documentary")
        assertNotNull(screen.fragment<MetadataSearchFragment>())
        assertTrue(screen.shown("No videos match this search."))
        // Back to the collection, so its subtitle with the tags is on screen again.
        screen.activity.onBackPressed()
        AppHost.idle(20)

        screen.tapTag("nature")
        assertEquals("Nature", screen.activity.findViewById<Toolbar>(R.id.toolbar).title)
        val results = screen.texts(screen.fragment<MetadataSearchFragment>()!!.requireView()).filter { it.id == R.id.item_title }
        assertEquals(listOf("The First Climb"), results.map { it.text.toString() })
        screen.tap("The First Climb")
        assertEquals(201L, screen.openVideoId)
    }

    /** D3: a next page that keeps failing shows the network error; Retry pages the rest in, with no loading row left. */
    @Test
    fun metadataSearchShowsAFailingNextPageAndPagesInOnRetry() {
        // 81 results in pages of 24 arrive as 24, 24, 24 and 9, so three next pages must load
        // before the count reaches 81.
        val screen = DetailsScreen.launch {
            // 80 more "nature" videos: 81 results, pages of 24
            repeat(80) { stubs.server.json("title" to "Nature $it", "content_type" to "video", "metadata" to mapOf("tags" to listOf(mapOf("name" to "nature"))))
                .let { AppHost.server.state.add("videos", it) } }
        }
        // a network on which every next page fails until the user retries
        var failing = true
        // The real service is kept so the proxy can forward every call to it.
        val api = RestClient.apiServicesV2
        // The static field is swapped for a proxy; args[3] is taken as the page, so page 1 still
        // loads and only later pages fail.
        RestClient::class.java.getDeclaredField("apiServicesV2").apply { isAccessible = true }.set(null,
            Proxy.newProxyInstance(api.javaClass.classLoader, arrayOf(ApiServicesV2::class.java)) { _, method, args ->
                if (failing && method.name == "search" && args[3] as Int > 1) Single.error<Any>(IOException("offline"))
                else method.invoke(api, *args.orEmpty())
            })
        screen.tap("Mountain Stories")
        screen.tapTag("nature")
        val retry = screen.activity.findViewById<View>(R.id.network_error_retry_button)
        AppHost.waitUntil(20) { retry.isShown }

        // Cleared before the click, so the retried request goes through to the real service.
        failing = false
        retry.performClick()
        // The count reaching exactly 81 means every page is in and no loading row is left.
        val list = screen.activity.findViewById<RecyclerView>(R.id.searchResultRecyclerView)
        // the user scrolls to the end until every page is in
        AppHost.waitUntil(20) { list.scrollToPosition(list.adapter!!.itemCount - 1); list.adapter!!.itemCount == 81 }
    }
}

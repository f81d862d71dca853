package tv.vhx.details

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.isoDate
import stubs.server.json
import tv.vhx.AppHost
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.home.HomeActivity
import tv.vhx.tvod.TvodDetailsFragment
import tv.vhx.util.adapters.pagination.PaginatedAdapter
import tv.vhx.video.metadata.MetadataSearchFragment
import java.util.Date

/** The rules the details jobs rest on: rental expiry and its cleanup, item counts, seasons, paging to the end, a video opened with its collection. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class DetailsRulesTest {

    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private val hour = 3_600_000L

    /** Rentals: the purchases list tells the item count and the time left or "Expired"; opening an expired one locks it and removes only expired rows from the cache. */
    @Test
    fun rentalExpiryLabelsAndCleanup() {
        val screen = DetailsScreen.launch {
            val state = AppHost.server.state
            // The first purchase becomes a rental that expired 48 hours ago, so it shows
            // "Expired".
            state.objects("purchases").first().apply {
                addProperty("purchase_type", "rental")
                addProperty("expires_at", isoDate(Date(System.currentTimeMillis() - 48 * hour)))
            }
            state.add("products", json("id" to 301, "title" to "River Pass", "description" to "Rent the race.", "sku" to "river-pass", "item_ids" to listOf(205)))
            // A second rental of one item that ends 5 hours from now, shown as "1 item • 5 hours
            // left".
            state.add("purchases", json("customer_id" to 1001, "product_id" to 301, "purchase_type" to "rental",
                "purchased_at" to isoDate(Date()), "expires_at" to isoDate(Date(System.currentTimeMillis() + 5 * hour))))
        }
        screen.tap("Library")
        assertTrue(screen.shown("2 items • Expired"))
        assertTrue(screen.shown("1 item • 5 hours left"))

        screen.tap("The Long Descent")
        assertEquals("Unlock", screen.textOf(R.id.extra_file_action))
        // Cleanup runs in the background, so the cache is polled until only the unexpired product
        // 301 is left.
        AppHost.waitUntil { VHXApplication.database.tvodDao().getAll().blockingGet().map { it.id } == listOf(301L) }
    }

    /** A series shows one season at a time; picking another season pages in its items. */
    @Test
    fun seasonPickerShowsTheChosenSeason() {
        val screen = DetailsScreen.launch()
        screen.tap("Mountain Stories")
        screen.tap("Mountain Stories: Season 1")
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        // Position 1 is the second season (positions start at 0).
        picker.listView.performItemClick(null, 1, 1)
        AppHost.idle(30)
        assertEquals("Mountain Stories: Season 2", screen.textOf(R.id.collection_select_button))
        assertEquals(listOf("Thaw"), screen.texts().filter { it.id == R.id.item_title }.map { it.text.toString() })
    }

    /** A link to a video of a collection opens the collection and the video over it. */
    @Test
    fun collectionLinkWithVideoOpensTheVideoOverIt() {
        // Launched by hand rather than through DetailsScreen.launch, because the activity needs an
        // intent carrying both extras.
        AppHost.start()
        AppHost.signIn()
        val intent = Intent(Intent.ACTION_MAIN)
            .putExtra(HomeActivity.LAUNCH_COLLECTION_EXTRA, 101L)
            .putExtra(HomeActivity.LAUNCH_VIDEO_EXTRA, 202L)
        val screen = DetailsScreen(Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get())
        AppHost.idle(60)
        assertEquals("Mountain Stories", screen.textOf(R.id.collection_info_title))
        assertEquals(202L, screen.openVideoId)
    }

    /** Long lists page in to their end: a collection's items, a TVOD's items, and a tag's search results; no loader row stays. */
    @Test
    fun listsPageInToTheirEnd() {
        // 28 clips, ids 9001 to 9028, titled "Clip 1" to "Clip 28".
        val ids = (1..28).map { 9000L + it }
        val screen = DetailsScreen.launch {
            val state = AppHost.server.state
            ids.forEach { id ->
                state.add("videos", json("id" to id, "title" to "Clip ${id - 9000}", "is_free" to true, "content_type" to "video",
                    "duration" to json("seconds" to 60), "metadata" to json("tags" to listOf(json("name" to "clip")))))
            }
            state.find("collections", 104)!!.apply {
                // Gson's add replaces the existing item_ids; 2 + 28 = 30 items, which is ids.size
                // + 2.
                add("item_ids", com.google.gson.Gson().toJsonTree(listOf(205L, 206L) + ids))
                add("metadata", json("tags" to listOf(json("name" to "clip"))))
            }
            // 1 + 28 + 1 = 30 ids, checked below as ids.size + 2.
            state.find("products", 300)!!.add("item_ids", com.google.gson.Gson().toJsonTree(listOf(208L) + ids + 400L))
        }
        // The row sits below the app-review prompt and the first rows.
        screen.activity.findViewById<RecyclerView>(R.id.browse_list).apply { scrollToPosition(adapter!!.itemCount - 1) }
        AppHost.idle()
        screen.tap("Free to Watch")
        assertPagedToEnd(screen.activity.findViewById(R.id.collection_items_view), ids.size + 2)

        screen.tapTag("clip")
        val results = screen.fragment<MetadataSearchFragment>()!!.requireView().findViewById<RecyclerView>(R.id.searchResultRecyclerView)
        // Only the 28 new clips carry the "clip" tag.
        scrollToEnd(results)
        // All results, and no loader row after them.
        assertEquals(ids.size, results.adapter!!.itemCount)

        // One back leaves the search, the second leaves the collection, returning to Browse where
        // Library is.
        screen.activity.onBackPressed()
        screen.activity.onBackPressed()
        AppHost.idle(20)
        screen.tap("Library")
        screen.tap("The Long Descent")
        assertPagedToEnd(screen.fragment<TvodDetailsFragment>()!!.requireView().findViewById(R.id.collection_items_view), ids.size + 2)
    }

    /** While a TVOD's next page loads (its loader row shown), each row still shows its own item. */
    @Test
    fun tvodRowsKeepTheirItemsWhileTheNextPageLoads() {
        val ids = (1..28).map { 9000L + it }
        val screen = DetailsScreen.launch {
            val state = AppHost.server.state
            ids.forEach { id -> state.add("videos", json("id" to id, "title" to "Clip ${id - 9000}", "content_type" to "video", "duration" to json("seconds" to 60))) }
            state.find("products", 300)!!.add("item_ids", com.google.gson.Gson().toJsonTree(listOf(208L) + ids))
        }
        screen.tap("Library")
        screen.tap("The Long Descent")
        val list = screen.fragment<TvodDetailsFragment>()!!.requireView().findViewById<RecyclerView>(R.id.collection_items_view)
        val adapter = list.adapter as PaginatedAdapter<*, *>
        // The server holds its answers (its handlers take the state's lock) while the second page is asked for.
        synchronized(AppHost.server.state) {
            list.scrollToPosition(adapter.itemCount - 1)
            AppHost.waitUntil { adapter.getState() == PaginatedAdapter.State.Loading }
            AppHost.idle()
            val rows = (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }.filterIsInstance<VHXListItemHolder>()
            assertTrue(rows.isNotEmpty())
            // Adapter position p shows items[p - 1]; for example, the row at position 1 must show
            // items[0].
            rows.forEach { assertEquals((adapter.items[it.layoutPosition - 1] as Item).title, it.itemView.findViewById<TextView>(R.id.item_title).text.toString()) }
        }
    }

    /** Scrolled to its end, [list] holds all [total] items and no loader row. */
    private fun assertPagedToEnd(list: RecyclerView, total: Int) {
        scrollToEnd(list)
        val adapter = list.adapter as PaginatedAdapter<*, *>
        assertEquals(total, adapter.items.size)
        assertEquals(PaginatedAdapter.State.Done, adapter.getState())
        // No position may use the loader row's view type.
        assertTrue((0 until adapter.itemCount).none { adapter.getItemViewType(it) == R.layout.cell_loading })
    }

    private fun scrollToEnd(list: RecyclerView) {
        // Each round asks for the end and lets one page load, so at most five next pages arrive.
        repeat(5) {
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            AppHost.idle(10)
        }
    }
}

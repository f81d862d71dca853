/*
 * Sets up one browse row as either a horizontal collection list or a featured paging carousel.
 * Which one depends on the list view the layout contains. The constructor configures the list
 * once, and bind later attaches a row adapter and records the position that title taps report.
 */
package tv.vhx.browse

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator
import tv.vhx.BaseHolder
import tv.vhx.R
import tv.vhx.util.Device

class BrowseRowHolder(
        itemView: View,
        private var onActionListener: BrowseAdapter.OnActionListener? = null
) : BaseHolder(itemView) {

    /**
     * Falls back to the featured view when the normal list id is absent. isFeatured depends on
     * which of the two was found.
     */
    private val rowList : RecyclerView? = if (itemView.findViewById<RecyclerView?>(R.id.browse_row_list) != null) {
        itemView.findViewById(R.id.browse_row_list)
    } else {
        itemView.findViewById(R.id.featured_collection_view)
    }

    private val pageIndicator : ScrollingPagerIndicator? = itemView.findViewById(R.id.page_indicator)
    private val title : TextView? = itemView.findViewById(R.id.browse_list_cell_title)
    private val titleWrapper : View? = itemView.findViewById(R.id.browse_row_title_wrapper)

    /**
     * Stays -1 until bind runs, so a title tap before that reports -1.
     */
    private var rowPosition : Int = -1

    init {
        if (isFeatured()) {
            initForFeaturedRow()
        } else {
            initForNormalRow(itemView.context)
        }


        titleWrapper?.let {
                val delay = TimeUnit.SECONDS.toMillis(1)
                it.setOnClickListener { view ->
                    // Debounce taps on mobile devices
                    if (Device.isMobile) {
                        // Disabled for one second, so quick repeated taps fire only one callback.
                        view.isClickable = false
                        view.postDelayed({ view.isClickable = true }, delay)
                    }
                    onActionListener?.onTitleClick(view, rowPosition)
                }
            }
        }

    fun isFeatured() : Boolean {
        return rowList != null && rowList.id == R.id.featured_collection_view
    }

    private fun initForNormalRow(context: Context) {

        val resources = context.resources
        val padding : Int
        // Sets how many items are prefetched when this nested list first comes into view: 4 on
        // tablets, 3 otherwise.
        val initialPrefetch = when (Device.type) {
            Device.Type.TABLET -> INITIAL_PRE_FETCH_TABLET
            else -> INITIAL_PRE_FETCH_PHONE
        }

        padding = if (Device.type == Device.Type.TABLET) {
            resources.getDimensionPixelSize(R.dimen.tablet_browse_padding)
        } else {
            resources.getDimensionPixelSize(R.dimen.phone_browse_padding)
        }

        // Row padding minus item padding. For example, 48 px and 8 px leave 40 px on each list
        // edge.
        val headerPadding = padding - resources.getDimensionPixelSize(R.dimen.browse_item_padding)

        titleWrapper?.setPadding(padding, titleWrapper.paddingTop, padding, titleWrapper.paddingBottom)

        rowList?.apply {
            setHasFixedSize(true)
            setPadding(headerPadding, paddingTop, headerPadding, paddingBottom)
            (layoutManager as LinearLayoutManager).initialPrefetchItemCount = initialPrefetch
        }
    }

    private fun initForFeaturedRow() {
        rowList?.apply {
            setHasFixedSize(true)
            // Snaps to one item per fling so the carousel moves page by page. It is attached once
            // per holder, here in the constructor.
            PagerSnapHelper().attachToRecyclerView(this)
        }
    }

    private fun tabletCurrentWidth(resources: Resources) : Int {
        return if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Device.largerScreenDimension
        } else {
            Device.smallerScreenDimension
        }
    }

    private fun bindFeaturedRow(adapter : BrowseRowAdapter) {
        rowList?.apply {
            this.adapter = adapter
            // Caching as many views as there are items lets off-screen pages stay bound.
            setItemViewCacheSize(adapter.itemCount)
            pageIndicator?.attachToRecyclerView(this)

            // For example, a 1080 px phone side gives 1080 / 1.1428572 ≈ 945 px. A 1920 px
            // landscape tablet gives 1920 / 2.6666667 = 720 px.
            val itemSize = if (Device.type == Device.Type.PHONE) {
                Device.smallerScreenDimension.toFloat() / 1.1428572f
            } else {
                tabletCurrentWidth(resources).toFloat() / 2.6666667f
            }.toInt()

            layoutParams.height = (itemSize)
            titleWrapper?.layoutParams?.height = (itemSize)
        }
    }

    private fun bindRow(adapter : BrowseRowAdapter) {
        title?.text = adapter.collection.title
        rowList?.apply {
            // With false, current item views are kept and rebound through the new adapter instead
            // of being removed and recycled.
            swapAdapter(adapter, false)
        }
    }

    fun setRecycledViewPool(sharedViewPool: RecyclerView.RecycledViewPool) {
        // Lets rows share recycled item views.
        rowList?.setRecycledViewPool(sharedViewPool)
    }

    fun bind(adapter: BrowseRowAdapter, rowPosition: Int, useFeaturedLayout: Boolean = false) {
        this.rowPosition = rowPosition
        adapter.run {
            // The adapter gets the position before it is attached. useFeaturedLayout picks the
            // layout on its own, without checking isFeatured.
            bindAdapterToRow(rowPosition)
            if (useFeaturedLayout) { bindFeaturedRow(adapter) } else { bindRow(adapter) }
        }
    }

    companion object {
        private const val INITIAL_PRE_FETCH_PHONE = 3
        private const val INITIAL_PRE_FETCH_TABLET = 4
    }

}

/*
 * Two fixed adapters hold the search results for the life of the pager adapter, while the
 * ViewPager builds and drops a plain RecyclerView for each page. A rebuilt page reattaches to its
 * adapter and shows the same results.
 */
package tv.vhx.search

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.SafeLinearLayoutManager

/**
 * The two result tabs of the search screen: videos ([SearchFragment.VIDEOS_TAB]) and collections
 * ([SearchFragment.COLLECTIONS_TAB]), each a list of its own [SearchAdapter].
 */
class SearchPagerAdapter : PagerAdapter() {

    val videoAdapter = SearchAdapter()
    val collectionAdapter = SearchAdapter()

    fun setOnSearchItemSelectedListener(listener: (SearchAdapter.SearchItemSelectedResult) -> Unit) {
        // Both tabs share one listener; each result carries the view and item that were tapped.
        videoAdapter.onSearchItemSelectedListener = listener
        collectionAdapter.onSearchItemSelectedListener = listener
    }

    override fun getCount(): Int = 2

    override fun getPageTitle(position: Int): CharSequence = VHXApplication.getString(
        if (position == SearchFragment.VIDEOS_TAB) R.string.search_videos_tab_title else R.string.search_collections_tab_title
    )

    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        RecyclerView(container.context).apply {
            layoutManager = SafeLinearLayoutManager(container.context)
            // Any position other than the videos tab gets the collections adapter.
            adapter = if (position == SearchFragment.VIDEOS_TAB) videoAdapter else collectionAdapter
            container.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        // Only the view is dropped; the adapter keeps its results for the next page built.
        container.removeView(item as View)
    }

    override fun isViewFromObject(view: View, item: Any): Boolean = view === item
}

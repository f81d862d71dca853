// Replacement for Kotlin Android Extensions (removed from Kotlin): the views of
// R.layout.fragment_tv_search, looked up by id in a view of that layout.
package kotlinx.android.synthetic.main.fragment_tv_search.view

import android.view.View
import android.view.ViewGroup
import tv.vhx.R
import tv.vhx.tv.home.search.TvSearchBar
import tv.vhx.tv.home.search.TvSearchFrame

val View.resultsContainer: ViewGroup? get() = findViewById(R.id.resultsContainer)
val View.searchBar: TvSearchBar? get() = findViewById(R.id.searchBar)
val View.searchFrame: TvSearchFrame? get() = findViewById(R.id.searchFrame)

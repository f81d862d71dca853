// Replacement for Kotlin Android Extensions (removed from Kotlin): the views of
// R.layout.fragment_tv_search, looked up by id in the fragment's view.
package kotlinx.android.synthetic.main.fragment_tv_search

import android.view.View
import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.tv.home.search.TvSearchBar
import tv.vhx.tv.home.search.TvSearchFrame

/**
 * Not cached, unlike the extensions.
 */
val Fragment.searchBar: TvSearchBar get() = requireView().findViewById(R.id.searchBar)
val Fragment.searchTitle: View get() = requireView().findViewById(R.id.searchTitle)
val Fragment.searchFrame: TvSearchFrame get() = requireView().findViewById(R.id.searchFrame)

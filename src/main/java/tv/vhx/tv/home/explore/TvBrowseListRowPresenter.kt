/*
 * Keeps Leanback browse rows fresh: each time a row is bound, its ItemArrayAdapter is refreshed if
 * that adapter reports itself outdated. Selector gives every row a new TvBrowseListRowPresenter.
 * For the first regular row only, it swaps in a header presenter that adds a top margin to each
 * header view it creates.
 */
package tv.vhx.tv.home.explore

import android.view.ViewGroup
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.RowPresenter
import tv.vhx.R
import tv.vhx.extension.setMargins
import tv.vhx.tv.presenter.NoAlphaRowHeaderPresenter
import tv.vhx.tv.presenter.NoShadowListRowPresenter
import tv.vhx.tv.utils.ItemArrayAdapter

class TvBrowseListRowPresenter: NoShadowListRowPresenter() {

    override fun onBindRowViewHolder(holder: RowPresenter.ViewHolder, item: Any?) {
        super.onBindRowViewHolder(holder, item)
        (item as? ListRow)?.let { listRow ->
            (listRow.adapter as? ItemArrayAdapter)?.let { adapter ->
                if (adapter.outdated) {
                    // The refresh runs after the base bind and only for ListRows backed by an
                    // ItemArrayAdapter flagged outdated, so up-to-date rows are not reloaded on
                    // every bind.
                    adapter.refresh()
                }
            }
        }
    }

    class Selector: PresenterSelector() {

        /**
         * Every row gets a refreshing presenter; only the first regular row's header has extra top
         * margin.
         */
        override fun getPresenter(item: Any?): Presenter {
            return if (item is TvBrowseAdapter.FirstRegularListRow) {
                TvBrowseListRowPresenter().apply {
                    headerPresenter = object : NoAlphaRowHeaderPresenter() {
                        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
                            return super.onCreateViewHolder(parent).apply {
                                // The margin is set once per created header view in
                                // onCreateViewHolder, not on each bind, so rebinding does not
                                // reapply it.
                                val marginTop = view.resources.getDimensionPixelSize(R.dimen.tv_first_regular_row_margin_top)
                                view.setMargins(top = marginTop)
                            }
                        }
                    }
                }
            }
            else {
                TvBrowseListRowPresenter()
            }
        }
    }
}

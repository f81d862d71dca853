package tv.vhx.tv.details

import androidx.leanback.widget.ObjectAdapter
import tv.vhx.tv.utils.PagedTypedArrayAdapter

/**
 * Starts the grid's entrance transition once its first items are in, then stops observing.
 */
class AdapterDataObserver(
    private val fragment: TvItemsGridFragment,
    private val adapter: PagedTypedArrayAdapter<*>
) : ObjectAdapter.DataObserver() {

    override fun onChanged() {
        if (adapter.size() > 0) {
            // The observer unregisters before starting, so later pages added to the grid never
            // start the transition again.
            adapter.unregisterObserver(this)
            fragment.startEntranceTransition()
        }
    }
}

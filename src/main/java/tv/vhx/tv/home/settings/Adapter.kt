package tv.vhx.tv.home.settings

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Presenter

/**
 * The entries of a settings grid, typed.
 */
class Adapter<T : Any>(presenter: Presenter) : ArrayObjectAdapter(presenter) {

    /**
     * Appends at the end; only entries of type T can be added this way.
     */
    fun addAll(items: Collection<T>) = addAll(size(), items)
}

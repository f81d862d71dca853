/*
 * Returns the hosting activity's ViewModelStore on each call; requireActivity throws if the
 * fragment is not yet attached.
 */
package tv.vhx.tv.details

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProvider(private val fragment: Fragment) : () -> ViewModelStore {

    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}

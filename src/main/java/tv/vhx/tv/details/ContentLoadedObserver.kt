/*
 * Reacts to the adapter's data change and, if the actions flag is still false, waits until it
 * turns true. It then starts the fragment's entrance transition and detaches itself from the
 * adapter. For Collection or Tvod items, it also decrements the Espresso idling counter.
 */
package tv.vhx.tv.details

import androidx.leanback.widget.ObjectAdapter
import androidx.lifecycle.MutableLiveData
import tv.vhx.EspressoIdlingResource
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.tvod.Tvod
import tv.vhx.tv.details.adapter.TvItemDetailsAdapter

class ContentLoadedObserver(private val actionsLoadedLiveData: MutableLiveData<Boolean>?, private val fragment: TvItemDetailsFragment, private val newAdapter: TvItemDetailsAdapter) : ObjectAdapter.DataObserver() {

    override fun onChanged() {
        fun onContentLoaded() {
            super.onChanged()
            fragment.startEntranceTransition()
            // runCatching absorbs the exception thrown when this observer is no longer registered,
            // so a repeated finish cannot crash.
            runCatching {
                newAdapter.unregisterObserver(this)
            }
            val item = fragment.model.item.value
            // Only Collection and Tvod items release the idling resource here; other item types
            // leave the counter untouched.
            if (item is Collection || item is Tvod) {
                EspressoIdlingResource.decrement()
            }

        }

        //Wait until the actions have loaded before finishing the content load
        if (actionsLoadedLiveData?.value == false) {
            // Only an explicit false defers; a null LiveData or a null value finishes at once
            // through the else branch. Earlier observers are cleared first, so repeated onChanged
            // calls leave a single waiting observer.
            synchronized(actionsLoadedLiveData) {
                actionsLoadedLiveData.removeObservers(fragment.viewLifecycleOwner)
                actionsLoadedLiveData.observe(fragment.viewLifecycleOwner) {
                    if (it) {
                        // Observers are removed before finishing, so a later true value cannot run
                        // the finish step a second time.
                        actionsLoadedLiveData.removeObservers(fragment.viewLifecycleOwner)
                        // Posting to the UI handler runs the finish step after the current
                        // LiveData dispatch has returned.
                        VHXApplication.uiHandler.post {
                            onContentLoaded()
                        }
                    }
                }
            }
        } else {
            onContentLoaded()
        }
    }
}

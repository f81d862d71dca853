/*
 * When invoked, hands the given collection fragment to HomeActivity.navigateToFragment along with
 * the collection id as a string.
 */
package tv.vhx.home

import tv.vhx.collection.CollectionDetailsFragment

private class HomeActivityOpenCollectionAction(
        private val activity: HomeActivity,
        private val fragment: CollectionDetailsFragment,
        private val collectionId: Long
) : () -> Unit {
    override fun invoke() {
        activity.navigateToFragment(fragment, collectionId.toString())
    }
}

/*
 * When invoked, hands the collection fragment and the collection id as a string to
 * HomeActivity.navigateToFragment; it takes no video id.
 */
package tv.vhx.home

import tv.vhx.collection.CollectionDetailsFragment

private class HomeActivityOpenCollectionAndVideoAction(
        private val activity: HomeActivity,
        private val fragment: CollectionDetailsFragment,
        private val collectionId: Long
) : () -> Unit {
    override fun invoke() {
        activity.navigateToFragment(fragment, collectionId.toString())
    }
}

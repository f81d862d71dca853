package tv.vhx.home

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Whether a tab of the home tab bar shows its notification badge. Only the lists tab has one: it
 * is raised when new purchases or downloads arrive and cleared once the user opens the lists.
 */
object NotificationBadgeManager {

    /**
     * Starts false, so a new subscriber gets the current state at once and sees no badge until one
     * is raised.
     */
    private val libraryBadge = BehaviorSubject.createDefault(false)

    /** Emits the badge state of [item], the current one first; null for a tab without a badge. */
    fun getBadgeObservable(item: HomeTabBarFragment.HomeTabBarItem): Observable<Boolean>? = when (item) {
        // Repeated values, such as clearing twice, are not re-emitted.
        HomeTabBarFragment.HomeTabBarItem.LISTS -> libraryBadge.distinctUntilChanged()
        else -> null
    }

    fun updateShowBadgeForLibrary(show: Boolean) {
        libraryBadge.onNext(show)
    }
}

package tv.vhx.extension

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Looks a view up by [resourceId] through [finder] each time the property is read, so a fragment
 * whose view is created again gets the new view.
 */
class LazyBinder<T>(private val finder: (Int) -> T?, private val resourceId: Int) : ReadOnlyProperty<Any?, T?> {

    /**
     * No caching: it returns null while the view does not exist, e.g. before onCreateView or after
     * onDestroyView.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): T? = finder(resourceId)
}

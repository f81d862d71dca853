package tv.vhx.extension

/**
 * Maps each element and keeps only non-null results, in order.
 */
internal inline fun <T, X> Collection<T>.flattenMap(transform: (T) -> X): List<X> {
    val list = ArrayList<X>()
    this.forEach {
        // Skip null results of the transform
        transform(it)?.let {item ->
            list.add(item)
        }
    }

    return list
}

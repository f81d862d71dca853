package tv.vhx.api.client

/**
 * List result of API calls that includes page info. This result wraps a traditional VimeoOTTApiResult and exposes two additional properties:
 * page, totalItems.
 *
 * page: (Int) The page associated with the returned data
 * totalItems: (Int) The total number of items, or TOTAL_ITEMS_UNDEFINED when unknown.
 */
class VimeoOTTApiListResult<T>(
    elements: List<T>? = null,
    val page: Int,
    val totalItems: Int = TOTAL_ITEMS_UNDEFINED,
    fromLocalStorage: Boolean = false,
    error: ErrorType? = null
): VimeoOTTApiResult<List<T>>(elements, fromLocalStorage, error) {

    companion object {
        /**
         * Sentinel for an unknown total; real counts are never negative, so -1 cannot clash.
         */
        private const val TOTAL_ITEMS_UNDEFINED: Int = -1

        /**
         * Local reads carry no total count, so totalItems stays TOTAL_ITEMS_UNDEFINED.
         */
        fun <T> fromLocalStorage(value: List<T>?, page: Int): VimeoOTTApiListResult<T> {
            return VimeoOTTApiListResult<T>(value, page, fromLocalStorage = true)
        }
    }
}

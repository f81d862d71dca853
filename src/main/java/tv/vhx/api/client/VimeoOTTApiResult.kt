package tv.vhx.api.client

/**
 * Result of API calls.
 *
 * value: (T) A generic type. The actual value depends on the given request.
 * fromLocalStorage: (Boolean) Whether or not the given result came from local storage.
 * error: (ErrorType) The error associated with the request. If an error is provided, value and/or fromLocalStorage may still be returned.
 */
open class VimeoOTTApiResult<T>(
    val value: T? = null,
    val fromLocalStorage: Boolean = false,
    val error: ErrorType? = null
) {
    companion object {
        /**
         * Marks a cached value; error stays null, so only fromLocalStorage tells it apart from a
         * network result.
         */
        fun <T> fromLocalStorage(value: T): VimeoOTTApiResult<T> {
            return VimeoOTTApiResult(value, fromLocalStorage = true)
        }
    }
}

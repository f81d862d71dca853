package tv.vhx.util

/** The state of a network load: running, done, or failed with a message and its cause. */
data class NetworkState(val status: Status, val message: String? = null, val exception: Throwable? = null) {

    enum class Status { RUNNING, SUCCESS, FAILED }

    companion object {
        /**
         * Shared instances; as a data class, equality compares values, so either form of check
         * works.
         */
        val LOADED = NetworkState(Status.SUCCESS)
        val LOADING = NetworkState(Status.RUNNING)

        fun error(message: String?, exception: Throwable? = null) = NetworkState(Status.FAILED, message, exception)
    }
}

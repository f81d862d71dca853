package tv.vhx.billing

/** The outcome of a store purchase, with what it produced when it succeeded. */
class PurchaseResult<T>(val type: Type, val value: T? = null) {

    /**
     * The value defaults to null whatever the type, so a FAILED or CANCELED result usually carries
     * none.
     */
    enum class Type {
        SUCCESS,
        FAILED,
        CANCELED
    }
}

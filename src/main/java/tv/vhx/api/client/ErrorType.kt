package tv.vhx.api.client

/** Why a VimeoOTTApiResult carries no value. */
enum class ErrorType {
    /**
     * New kinds go at the end, so the existing ordinals stay the same.
     */
    NETWORK,
    NOT_FOUND,
    UNAUTHORIZED,
    SERVER,
}

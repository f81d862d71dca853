package tv.vhx.home

import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * Simply shows a generic connection error toast.
 */
private object HomeActivityNavigateErrorHandler : (Throwable) -> Unit {
    /**
     * The error itself is ignored; every failure shows the same connection toast.
     */
    override fun invoke(error: Throwable) {
        VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
    }
}

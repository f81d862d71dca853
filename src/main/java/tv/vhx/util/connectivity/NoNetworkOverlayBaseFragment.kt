package tv.vhx.util.connectivity

import android.view.ViewGroup
import tv.vhx.BaseFragment

/**
 * A screen that covers its content with a [NetworkErrorView] while it cannot load for want of a
 * network; the view's retry button calls [onNetworkRetry].
 */
abstract class NoNetworkOverlayBaseFragment : BaseFragment() {

    /** Where the overlay goes: the fragment's root view unless a subclass says otherwise. */
    open val noNetworkOverlayContainer: ViewGroup?
        get() = view as? ViewGroup

    private var networkErrorView: NetworkErrorView? = null

    /** Shows the overlay; if it is already shown, a retry failed and its spinner stops. */
    fun showNoNetworkOverlay() {
        // Only one overlay is kept: a second call means the retry just run failed, so its spinner
        // stops instead.
        networkErrorView?.let {
            it.stopLoading()
            return
        }
        // With no container yet, such as before the view exists, nothing is shown.
        val container = noNetworkOverlayContainer ?: return
        networkErrorView = NetworkErrorView(container.context).apply {
            showOnContainer(container)
            setOnRetryButtonListener {
                startLoading()
                onNetworkRetry()
            }
        }
    }

    fun hideNoNetworkOverlay() {
        networkErrorView?.dismiss()
        networkErrorView = null
    }

    open fun onNetworkRetry() {}

    override fun onDestroyView() {
        // The overlay belonged to the destroyed view; clearing it lets the next view get a fresh
        // one.
        networkErrorView = null
        super.onDestroyView()
    }
}

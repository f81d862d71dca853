package tv.vhx.tv

import android.os.Bundle
import android.view.View
import androidx.leanback.app.ErrorSupportFragment
import tv.vhx.R

/**
 * Full-screen load error with a retry button. A click shows the loading state and runs the retry
 * action; the owner calls [stopLoading] once the new attempt is over.
 */
class TvErrorFragment : ErrorSupportFragment() {

    /**
     * Until a retry action is set, a click only shows the loading state.
     */
    private var retryAction: () -> Unit = {}
    private var loading = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDefaultBackground(true)
        message = getString(R.string.general_content_load_title_error)
        setButtonClickListener {
            // Clicks are ignored from the first one until stopLoading, so one error starts only
            // one retry.
            if (!loading) {
                loading = true
                updateButton()
                retryAction()
            }
        }
        updateButton()
    }

    fun setRetryAction(action: () -> Unit) {
        retryAction = action
    }

    fun stopLoading() {
        loading = false
        updateButton()
    }

    private fun updateButton() {
        // getString needs an attached fragment. Before the view is created, the label is set later
        // in onViewCreated.
        if (context == null) return
        buttonText = getString(if (loading) R.string.tv_loading_text else R.string.general_retry_button)
    }

    companion object {
        fun newInstance(retryAction: () -> Unit) = TvErrorFragment().apply { setRetryAction(retryAction) }
    }
}

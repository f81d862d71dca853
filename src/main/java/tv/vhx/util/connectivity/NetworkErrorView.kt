package tv.vhx.util.connectivity

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import tv.vhx.R
import tv.vhx.extension.fadeIn
import tv.vhx.extension.fadeOut
import tv.vhx.extension.removeFromParent

/**
 * "No connection" message with a retry button, shown over a container's content or placed in a
 * layout. While a retry runs it shows a spinner instead of the button.
 */
class NetworkErrorView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val retryButton: View
    private val progressBar: View
    private var shownOnContainer = false

    init {
        LayoutInflater.from(context).inflate(R.layout.view_network_error, this, true)
        retryButton = findViewById(R.id.network_error_retry_button)
        progressBar = findViewById(R.id.network_error_progress)
        // Touches must not reach the content underneath.
        isClickable = true
    }

    /** Adds this view over the whole of [container] and fades it in. */
    fun showOnContainer(container: ViewGroup) {
        // A view has one parent at most; adding it while it is still attached elsewhere throws.
        removeFromParent()
        container.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        shownOnContainer = true
        // Clears a spinner left from an earlier retry.
        stopLoading()
        fadeIn()
    }

    fun setOnRetryButtonListener(listener: () -> Unit) {
        retryButton.setOnClickListener { listener() }
    }

    fun startLoading() {
        // INVISIBLE keeps the button's space while the spinner shows.
        retryButton.visibility = View.INVISIBLE
        progressBar.visibility = View.VISIBLE
    }

    fun stopLoading() {
        retryButton.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
    }

    /** Hides the view; one shown on a container is also removed from it. */
    fun dismiss(animate: Boolean = true) {
        stopLoading()
        // A view placed in a layout only turns GONE, so it can be shown again; one added over a
        // container is taken off it.
        val hide: View.() -> Unit = {
            if (shownOnContainer) removeFromParent() else visibility = View.GONE
            shownOnContainer = false
        }
        // Without animation it hides at once.
        if (animate) fadeOut(endAction = hide) else hide()
    }
}

/*
 * A base fragment that wraps each subclass layout in a shared modal frame. It switches between a
 * centered dialog sized to the screen's smaller dimension and full-width content. refreshLayout
 * re-applies the width and the blurred dim backdrop when the view is created, on configuration
 * changes outside picture-in-picture, and whenever useModalLayout changes. Tapping the backdrop
 * calls onDimBackgroundPressed.
 */
package tv.vhx

import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import java.util.concurrent.TimeUnit
import tv.vhx.extension.fadeIn
import tv.vhx.extension.fadeOut
import tv.vhx.extension.isInPictureInPictureMode
import tv.vhx.extension.lazyBind
import tv.vhx.util.Device
import tv.vhx.util.connectivity.NoNetworkOverlayBaseFragment
import tv.vhx.util.ui.BlurView
import tv.vhx.util.AuthenticationObserver

abstract class ModalBaseFragment : NoNetworkOverlayBaseFragment(), AuthenticationObserver {

    private val isOnPortrait: Boolean
        get() = Device.orientation == Configuration.ORIENTATION_PORTRAIT

    /**
     * In landscape with useModalLayout false the content spans its parent. Portrait forces the
     * smaller-dimension width even when the modal layout is off.
     */
    val modalWidth: Int
        get() = if (isOnPortrait || useModalLayout) Device.smallerScreenDimension else ViewGroup.LayoutParams.MATCH_PARENT

    var contentView: View? = null
        private set

    override val noNetworkOverlayContainer: ViewGroup?
        get() = contentView as? ViewGroup

    protected var hasStartedPostponedTransition: Boolean = false

    val dimBackgroundView: BlurView? by lazyBind(R.id.modal_blur_view)

    /**
     * Controls which layout is to be used. Case true, the modal dialog UI will show. Case false, the content view fills the screen.
     */
    var useModalLayout: Boolean = true
        set(value) {
            // Skipping equal values avoids re-running the fade and blur setup when nothing
            // changed.
            if (field != value) {
                field = value
                refreshLayout()
            }
        }

    /**
     * Returns null without an inflater. Otherwise contentView is the subclass layout, centered
     * inside the modal frame, and the frame is what gets returned.
     */
    override fun inflate(inflater: LayoutInflater?, layoutId: Int, container: ViewGroup?): View? {
        if (inflater == null) {
            return null
        }

        val parent = inflater.inflate(R.layout.fragment_modal, container, false) as FrameLayout
        contentView = inflater.inflate(layoutId, parent, false)
        parent.addView(contentView)
        (contentView?.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.gravity = Gravity.CENTER
        }
        return parent
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs after inflate, so contentView already exists when its width is set.
        refreshLayout()

        // Delay the postponed enter transition by 500ms.
        Handler().postDelayed({
            startPostponedEnterTransition()
        }, 500)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // In picture-in-picture mode the width and backdrop are not re-applied.
        if (!isInPictureInPictureMode()) {
            refreshLayout()
        }
    }

    override fun startPostponedEnterTransition() {
        super.startPostponedEnterTransition()
        hasStartedPostponedTransition = true
    }

    open fun onDimBackgroundPressed(): Unit? = activity?.onBackPressed()

    private fun refreshLayout() {
        if (useModalLayout) {
            dimBackgroundView?.let { dimBackgroundView ->
                dimBackgroundView.alpha = 0f
                // Reusing a modal's own blurSource makes stacked modals blur the same underlying
                // content instead of another backdrop.
                dimBackgroundView.blurSource = getVisibleFragmentBehind()?.let { fragment ->
                    if (fragment is ModalBaseFragment && fragment.useModalLayout) {
                        fragment.dimBackgroundView?.blurSource
                    } else {
                        fragment.view as? ViewGroup
                    }
                }
                val delayMillis = TimeUnit.SECONDS.toMillis(1)
                // On mobile the backdrop ignores taps for one second after each press, which
                // limits repeated back presses.
                dimBackgroundView.setOnClickListener {
                    // Block repeated taps on mobile for a short while
                    if (Device.isMobile) {
                        dimBackgroundView.isClickable = false
                        dimBackgroundView.postDelayed({ dimBackgroundView.isClickable = true }, delayMillis)
                    }
                    onDimBackgroundPressed()
                }
                // Alpha was set to zero above, so the backdrop appears by fading in after 250 ms.
                dimBackgroundView.postDelayed({
                    dimBackgroundView.fadeIn()
                }, 250)
            }
        } else {
            dimBackgroundView?.let {
                it.fadeOut()
            }
        }
        contentView?.layoutParams?.width = modalWidth
    }

}

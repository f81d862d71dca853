package tv.vhx.extension

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import java.util.concurrent.TimeUnit
import tv.vhx.util.Device

fun View.onClick(delayMillis : Long = TimeUnit.SECONDS.toMillis(1), action: View.(View) -> Unit) {
    setOnClickListener {
        // Only on mobile is the view made unclickable for delayMillis after a click, which drops
        // repeated taps in that window.
        if(Device.isMobile) {
            isClickable = false
            postDelayed({
                isClickable = true
            }, delayMillis)
        }
        action(this)
    }
}

fun View.onLongClick(action: View.() -> Boolean) {
    setOnLongClickListener {
        // Disables the view for one second after a long press; the result of action still tells
        // the framework whether the press was consumed.
        isEnabled = false
        postDelayed({ isEnabled = true }, TimeUnit.SECONDS.toMillis(1))
        action()
    }
}

fun View.touchEventInsideViewBounds(motionEvent: MotionEvent?): Boolean {
    if(motionEvent == null){
        return false
    }
    // Get x position of left edge of the view.
    val viewLocation = IntArray(2)
    this.getLocationOnScreen(viewLocation)
    val viewLeft = viewLocation[0]

    // Get the width of the view.
    val viewWidth = this.width
    // Bounds are inclusive, so a touch exactly on the right or bottom edge counts as inside. Raw
    // coordinates are screen based, matching getLocationOnScreen.
    val viewRight = viewLeft + viewWidth

    // Get x position of clicked item on the screen.
    val touchX = motionEvent.rawX

    // If touchX is within the view's bounds, check the y position too.
    if (viewLeft.toFloat() <= touchX && touchX <= viewRight.toFloat()) {

        // Get y position of the top edge of the view
        val viewTop = viewLocation[1]

        // Get the height of the view
        val viewHeight = this.height
        val viewBottom = viewTop + viewHeight

        // Get the y position of the touch event on the screen
        val touchY = motionEvent.rawY

        // If touchY is within the view's bounds, the touch is inside the view.
        if (viewTop.toFloat() <= touchY && touchY <= viewBottom.toFloat()) {
            return true
        }
    }
    return false
}

fun ViewGroup.children(): List<View> {
    return (0 until childCount).map { getChildAt(it) }
}

fun ViewGroup.inflate(@LayoutRes layoutRes: Int): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, false)
}

fun ViewGroup.inflateAttached(@LayoutRes layoutRes: Int): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, true)
}

/**
 * Returns null when the view has no ViewGroup parent, so callers can tell nothing was removed.
 */
fun View.removeFromParent(): Unit? = (this.parent as? ViewGroup)?.removeView(this)

fun View.setPadding(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    return setPadding(
            left ?: paddingLeft,
            top ?: paddingTop,
            right ?: paddingRight,
            bottom ?: paddingBottom
    )
}

/**
 * Null arguments keep the current margin. Returns null without changing anything when the layout
 * params carry no margins.
 */
fun View.setMargins(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null): Unit? {
    val layoutParams = this.layoutParams
    if(layoutParams is ViewGroup.MarginLayoutParams) {
        val prev = margins
        layoutParams.setMargins(
                left ?: prev.left,
                top ?: prev.top,
                right ?: prev.right,
                bottom ?: prev.bottom
        )
        requestLayout()
        return Unit
    }
    return null
}

val View.margins: Rect get() {
    val layoutParams = this.layoutParams
    if(layoutParams is ViewGroup.MarginLayoutParams) {
        return Rect(
                layoutParams.leftMargin,
                layoutParams.topMargin,
                layoutParams.rightMargin,
                layoutParams.bottomMargin
        )
    } else {
        // Views without margin layout params report all zero margins.
        return Rect(0, 0, 0, 0)
    }
}

@Suppress("UNCHECKED_CAST")
fun <T : View> View.lazyBind(@IdRes resourceId: Int) = LazyBinder<T>({ findViewById(it) }, resourceId)

fun View.show(animated: Boolean = true) {
    if(animated){
        // The empty end action overrides fadeIn's default, so visibility is set only by the start
        // action.
        fadeIn { }
    }else {
        visibility = View.VISIBLE
    }
}

fun View.hide(animated: Boolean = true, endAction: View.() -> Unit = {}) {
    if(animated) {
        this.fadeOut(endAction = {visibility = View.GONE; endAction() } )
    }else{
        visibility = View.GONE
    }
}

var View.isFullyEnabled: Boolean
    get() = isEnabled && alpha == 1f
    set(value) {
        // The view stays enabled either way; false only dims it to 0.7 alpha, so the getter then
        // reads false.
        isEnabled = true
        alpha = if(value) 1f else 0.7f
    }

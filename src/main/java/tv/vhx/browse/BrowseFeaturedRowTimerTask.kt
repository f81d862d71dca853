/*
 * Advances a featured RecyclerView by one item every eight seconds, using a Handler loop that
 * reposts itself. create clears any earlier loop before starting a new one. destroy stops the loop
 * and drops the view, and invalidate skips only the next scroll.
 */
package tv.vhx.browse

import android.content.Context
import android.os.Handler
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference
import tv.vhx.util.SafeLinearLayoutManager

object BrowseFeaturedRowTimerTask : Runnable {
    private const val SCROLL_TIME_MS = 8000L

    private var handler: Handler? = null
    private var reference: WeakReference<RecyclerView>? = null
    private var valid : Boolean = true

    fun create(reference: RecyclerView) : BrowseFeaturedRowTimerTask  {
        destroy()
        valid = true
        // Handler() binds to the calling thread's Looper, so create must run on a thread that has
        // one.
        handler = Handler()
        this.reference = WeakReference(reference)
        handler?.postDelayed(this, SCROLL_TIME_MS)
        return this
    }

    fun destroy() {
        valid = false
        handler?.removeCallbacks(this)
        handler = null
        reference = null
    }

    fun invalidate() {
        valid = false
    }

    override fun run() {

        val reference = reference
        // Reached only after destroy, and the loop ends without reposting. A view that has been
        // collected still reposts.
        if (reference == null) {
            handler?.removeCallbacks(this)
            return
        } else {
            val view = reference.get()
            if (view != null && valid) {

                val llm = view.layoutManager

                if (llm is SafeLinearLayoutManager) {
                    val position = llm.findFirstVisibleItemPosition() + 1

                    val context = view.context
                    val smoothScroller = object : LinearSmoothScroller(context) {
                        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                            // Milliseconds per pixel. At 320 dpi this is 0.1875, so a 1000 px
                            // scroll takes about 188 ms.
                            return 60f / displayMetrics.densityDpi
                        }
                    }
                    smoothScroller.targetPosition = position
                    llm.startSmoothScroll(smoothScroller)
                }
            }
        }

        // Reset here so an invalidate call skips just one tick.
        valid = true
        handler?.postDelayed(this, SCROLL_TIME_MS)
    }

}

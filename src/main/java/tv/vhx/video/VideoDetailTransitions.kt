package tv.vhx.video

import android.view.Gravity
import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionSet

/**
 * The moves between the video screen's layouts (see [VideoDetailConstraints]): views change
 * bounds while the ones that appear or disappear fade, and [endAction] runs once at the end, or
 * when the transition is cancelled.
 */
abstract class VideoDetailTransition(endAction: () -> Unit) : TransitionSet() {
    init {
        // The bounds changes and the fades run at the same time, all within 300 ms.
        ordering = ORDERING_TOGETHER
        duration = DURATION
        addListener(object : TransitionListenerAdapter() {
            // onTransitionEnd and onTransitionCancel can both arrive, so this flag limits
            // endAction to one run. The flag is per instance, so running the same transition
            // object again does not repeat it.
            private var done = false

            override fun onTransitionEnd(transition: Transition) = finish()

            override fun onTransitionCancel(transition: Transition) = finish()

            private fun finish() {
                if (!done) {
                    done = true
                    endAction()
                }
            }
        })
    }

    private companion object {
        const val DURATION = 300L
    }
}

/** Back to the full screen; from the dismissed state the player slides up from the bottom. */
class ExpandVideoDetailTransition(isDismissed: Boolean, endAction: () -> Unit) : VideoDetailTransition(endAction) {
    init {
        addTransition(ChangeBounds())
        // In the dismissed state the player is below the screen, so it slides up. Otherwise the
        // appearing views fade in.
        addTransition(if (isDismissed) Slide(Gravity.BOTTOM) else Fade())
    }
}

/** Down to the mini player bar. */
class CollapseVideoDetailTransition(endAction: () -> Unit) : VideoDetailTransition(endAction) {
    init {
        addTransition(ChangeBounds())
        addTransition(Fade())
    }
}

/** The mini player bar leaves through the bottom. */
class DismissVideoDetailTransition : VideoDetailTransition({}) {
    // Nothing runs at the end.
    init {
        addTransition(ChangeBounds())
        addTransition(Slide(Gravity.BOTTOM))
    }
}

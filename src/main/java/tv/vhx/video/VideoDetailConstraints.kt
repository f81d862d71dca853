package tv.vhx.video

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.transition.Transition
import androidx.transition.TransitionManager
import tv.vhx.R

/**
 * The video screen's layouts over its root [container]: the player above the details (EXPANDED,
 * as inflated), the player alone (FULL_SCREEN), a mini player bar at the bottom under the metadata
 * search (COLLAPSED) and the search alone (DISMISSED). The top bar, seek bar and error view keep
 * the visibility the screen gives them.
 */
class VideoDetailConstraints(private val container: ConstraintLayout, private val modalWidth: Int) {

    enum class State { FULL_SCREEN, EXPANDED, COLLAPSED, DISMISSED }

    var state: State = State.EXPANDED
        private set

    private val player = R.id.video_player_container
    private val selfManaged = intArrayOf(R.id.video_top_bar, R.id.outer_seek_bar, R.id.video_error_view)
    private val collapsedViews = intArrayOf(R.id.video_thumbnail_collapsed, R.id.collapsed_info_container, R.id.collapsed_close_button)

    /**
     * Cloned from the container as it is when this class is built, so the layout must already be
     * inflated. Every other set derives from this one.
     */
    private val expanded = ConstraintSet().apply {
        clone(container)
        // A modalWidth of 0 or less leaves the player uncapped.
        if (modalWidth > 0) constrainMaxWidth(player, modalWidth)
        collapsedViews.forEach { setVisibility(it, ConstraintSet.GONE) }
        setVisibility(R.id.container_metadata_search, ConstraintSet.GONE)
        setVisibility(R.id.video_info_container, ConstraintSet.VISIBLE)
    }

    private val fullScreen = ConstraintSet().apply {
        clone(expanded)
        constrainMaxWidth(player, 0)
        // Dropping the ratio lets the player stretch from its top down to the parent's bottom.
        setDimensionRatio(player, null)
        connect(player, BOTTOM, PARENT_ID, BOTTOM)
        // The seek bar leaves its place below the player and moves to the player's bottom edge,
        // over the video.
        clear(R.id.outer_seek_bar, TOP)
        connect(R.id.outer_seek_bar, BOTTOM, player, BOTTOM)
        setVisibility(R.id.video_info_container, ConstraintSet.GONE)
    }

    private val collapsed = ConstraintSet().apply {
        clone(expanded)
        val height = container.resources.getDimensionPixelSize(R.dimen.video_detail_collapsed_height_size)
        // A 16:9 box from the height, truncated: 90 px gives 160, and 100 px gives 177.
        val width = height * 16 / 9
        clear(player, TOP)
        clear(player, END)
        setDimensionRatio(player, null)
        constrainWidth(player, width)
        constrainHeight(player, height)
        connect(player, BOTTOM, PARENT_ID, BOTTOM)
        // The collapsed views are laid out along the player.
        collapsedViews.forEach { setVisibility(it, ConstraintSet.VISIBLE) }
        clear(R.id.outer_seek_bar, TOP)
        // The seek bar sits on the player's top edge, above the mini bar.
        connect(R.id.outer_seek_bar, BOTTOM, player, TOP)
        clear(R.id.video_top_bar, TOP)
        // The top bar's bottom is tied to the parent's top, which pushes it out of sight above the
        // screen.
        connect(R.id.video_top_bar, BOTTOM, PARENT_ID, TOP)
        setVisibility(R.id.video_info_container, ConstraintSet.GONE)
        setVisibility(R.id.container_metadata_search, ConstraintSet.VISIBLE)
        connect(R.id.container_metadata_search, BOTTOM, player, TOP)
    }

    private val dismissed = ConstraintSet().apply {
        clone(collapsed)
        clear(player, BOTTOM)
        // The player's top meets the parent's bottom, putting the player just below the screen.
        // The seek bar follows it.
        connect(player, TOP, PARENT_ID, BOTTOM)
        clear(R.id.outer_seek_bar, BOTTOM)
        connect(R.id.outer_seek_bar, TOP, player, TOP)
        collapsedViews.forEach { setVisibility(it, ConstraintSet.GONE) }
        // The search now reaches the bottom of the screen, filling the space the bar left.
        connect(R.id.container_metadata_search, BOTTOM, PARENT_ID, BOTTOM)
    }

    /**
     * Ignore mode keeps applyTo from touching these views' visibility, in every one of the four
     * sets.
     */
    init {
        listOf(expanded, fullScreen, collapsed, dismissed).forEach { set ->
            selfManaged.forEach { set.setVisibilityMode(it, ConstraintSet.VISIBILITY_MODE_IGNORE) }
        }
    }

    /**
     * Lays the screen out for [state]. A change that comes with a [transition] (already begun on
     * the container) animates; any other first ends running transitions and applies at once.
     */
    fun applyConstraints(state: State, transition: Transition? = null) {
        // Without a transition, any running one is ended first so it cannot finish on top of the
        // new layout.
        if (transition == null) TransitionManager.endTransitions(container)
        this.state = state
        when (state) {
            State.FULL_SCREEN -> fullScreen
            State.EXPANDED -> expanded
            State.COLLAPSED -> collapsed
            State.DISMISSED -> dismissed
        }.applyTo(container)
    }
}

package tv.vhx.util

/** Names shared by the views of a shared-element transition. */
object TransitionNames {
    /**
     * The source view and the target view must both carry exactly this name.
     */
    const val VIDEO_LAYOUT = "video_layout"
}

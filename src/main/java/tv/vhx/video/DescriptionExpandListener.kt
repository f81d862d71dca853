/*
 * Reacts to the description expanding or collapsing by showing or hiding the fragment's view-less
 * text and metadata container together.
 */
package tv.vhx.video

import android.view.View
import tv.vhx.util.ui.ExpandableTextView

internal class DescriptionExpandListener(
    private val blankDescription: Boolean,
    private val expandableDescription: ExpandableTextView,
    private val fragment: VideoDetailFragment
) : (Boolean) -> Unit {
    override fun invoke(expanded: Boolean) {
        if (expanded) {
            // A blank description is hidden while expanded and shown again on collapse, so it
            // never sits alongside the metadata.
            if (blankDescription) {
                expandableDescription.visibility = View.GONE
            }
            // Either view may be null, in which case its visibility change is skipped.
            fragment.view_less_textview?.visibility = View.VISIBLE
            fragment.metadata_container?.visibility = View.VISIBLE
        } else {
            if (blankDescription) {
                expandableDescription.visibility = View.VISIBLE
            }
            fragment.view_less_textview?.visibility = View.GONE
            fragment.metadata_container?.visibility = View.GONE
        }
    }
}

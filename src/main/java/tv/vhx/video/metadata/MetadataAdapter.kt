/*
 * Shows one row per cast or crew member in a RecyclerView, with the cast first. The two lists are
 * copied into one mutable list, and bind and click both index into that list. A click hands the
 * member and its current position to onClick. clear empties the list and redraws, so every row
 * goes.
 */
package tv.vhx.video.metadata

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.video.metadata.CastMember
import com.valrebex.player.ott.models.video.metadata.CrewMember
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import tv.vhx.R
import tv.vhx.extension.inflate

/**
 * A video's cast, then its crew, one row each (name and character or role); tapping a row hands
 * its member and position to [onClick], which opens the videos of that person.
 */
class MetadataAdapter(
    cast: List<CastMember>?,
    crew: List<CrewMember>?,
    private val onClick: (SearchableMetadata, Int) -> Unit
) : RecyclerView.Adapter<MetadataAdapter.MetadataViewHolder>() {

    /**
     * Null lists count as empty. With 2 cast and 1 crew, positions 0 and 1 are cast and position 2
     * is crew.
     */
    private val members: MutableList<SearchableMetadata> = (cast.orEmpty() + crew.orEmpty()).toMutableList()

    class MetadataViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.metadata_name)
        val role: TextView = view.findViewById(R.id.metadata_role)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MetadataViewHolder(parent.inflate(R.layout.row_metadata))

    override fun onBindViewHolder(holder: MetadataViewHolder, position: Int) {
        val member = members[position]
        holder.name.text = member.queryValue
        // The second line shows a cast member's character or a crew member's role. Any other kind
        // of metadata sets null, which leaves the line empty.
        holder.role.text = when (member) {
            is CastMember -> member.character
            is CrewMember -> member.role
            else -> null
        }
        holder.itemView.setOnClickListener {
            // The position is read when the row is clicked, not when it was bound, so a moved row
            // reports its new index. A row with no position, such as one being removed, ignores
            // the click.
            holder.adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { index ->
                onClick(members[index], index)
            }
        }
    }

    override fun getItemCount(): Int = members.size

    fun clear() {
        members.clear()
        notifyDataSetChanged()
    }
}

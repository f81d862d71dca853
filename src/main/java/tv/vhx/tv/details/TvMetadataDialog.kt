/*
 * setMetadata filters and stores the series and the non-empty sections. onCreateView builds a
 * scrolling column of headers and focusable entries from them, so setMetadata must come before the
 * view is created for anything to show. An entry's click records its position and passes its value
 * to the selection action without dismissing the dialog. restoreFocus moves focus to the recorded
 * entry, and onViewCreated calls it, so a rebuilt view returns to the last pick.
 */
package tv.vhx.tv.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.valrebex.player.ott.models.video.metadata.CrewMember
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import com.valrebex.player.ott.models.video.metadata.Series
import tv.vhx.R

/**
 * The metadata of an item as a list to pick from: its series, cast, crew, genres and tags. A
 * pick goes to [setOnItemSelected]'s action (a [Series] or a [SearchableMetadata]); the dialog
 * stays, so that it is there again when the user comes back.
 */
class TvMetadataDialog : DialogFragment() {

    private var series: Series? = null
    private val sections = ArrayList<Pair<Int, List<SearchableMetadata>>>()
    private var onItemSelected: ((Any) -> Unit)? = null
    private val entries = ArrayList<View>()
    private var lastSelected = 0

    fun setMetadata(
        series: Series?,
        cast: List<SearchableMetadata>?,
        crew: List<SearchableMetadata>?,
        genres: List<SearchableMetadata>?,
        tags: List<SearchableMetadata>?
    ) {
        // A series without an id or with a blank name is dropped, and no series header is shown.
        this.series = series?.takeIf { it.id != null && !it.name.isNullOrBlank() }
        sections.clear()
        // On-screen order after the series is cast, crew, genres, tags. Blank values are removed
        // and an empty or null section is skipped; e.g. genres "" and "Drama" give one Drama
        // entry, while tags holding only " " give no tags header.
        listOf(
            R.string.tv_metadata_cast_text to cast,
            R.string.tv_metadata_crew_text to crew,
            R.string.tv_metadata_genres_text to genres,
            R.string.tv_metadata_tags_text to tags
        ).forEach { (title, values) ->
            values?.filter { it.queryValue.isNotBlank() }?.takeIf { it.isNotEmpty() }?.let { sections.add(title to it) }
        }
    }

    fun setOnItemSelected(action: (Any) -> Unit) {
        onItemSelected = action
    }

    fun show(fragmentManager: FragmentManager) {
        show(fragmentManager, TvMetadataDialog::class.java.name)
    }

    /** Gives the focus back to the entry picked last. */
    fun restoreFocus() {
        // getOrNull makes this a no-op when no entries exist yet or the index is past the end.
        entries.getOrNull(lastSelected)?.requestFocus()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.TvFullScreenDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val padding = resources.getDimensionPixelSize(R.dimen.margin_32dp)
        val list = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding * 3, padding, padding * 3, padding)
        }
        // Entries are rebuilt with the view, so indexes restart at 0 and follow the order of the
        // addEntry calls.
        entries.clear()
        fun addHeader(@StringRes title: Int) = list.addView(TextView(context).apply {
            setText(title)
            textSize = 16f
            setTextColor(context.getColor(R.color.white))
            setPadding(0, padding / 2, 0, padding / 4)
        })
        fun addEntry(label: String, value: Any) {
            // The position this entry will take in entries, captured for its click handler.
            val index = entries.size
            val entry = TextView(context).apply {
                text = label
                textSize = 22f
                isFocusable = true
                isClickable = true
                setTextColor(context.getColor(R.color.white))
                setBackgroundResource(R.drawable.tv_focus_background)
                setPadding(padding / 4, padding / 4, padding / 4, padding / 4)
                setOnClickListener {
                    // Recorded before the action runs, so a later restoreFocus targets this entry.
                    lastSelected = index
                    onItemSelected?.invoke(value)
                }
            }
            entries.add(entry)
            list.addView(entry)
        }
        series?.let { series ->
            addHeader(R.string.tv_metadata_series_text)
            // When present, the series entry is index 0.
            addEntry(series.name.orEmpty(), series)
        }
        sections.forEach { (title, values) ->
            addHeader(title)
            values.forEach { value ->
                val role = (value as? CrewMember)?.role?.takeIf { it.isNotBlank() }
                // Only crew members with a non-blank role show it, as in "Name (Director)"; the
                // value passed on is the metadata itself, not the label.
                addEntry(if (role != null) "${value.queryValue} ($role)" else value.queryValue, value)
            }
        }
        return ScrollView(context).apply { addView(list) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        restoreFocus()
    }
}

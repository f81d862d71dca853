/*
 * Keeps its own copy of the suggestion texts and reports taps and clear requests through one
 * listener, which is handed to each holder when it binds.
 */
package tv.vhx.search

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R

/**
 * Lists the recent searches shown before a query is submitted.
 */
class SearchSuggestionAdapter(context: Context) : RecyclerView.Adapter<SearchSuggestionHolder>() {

    sealed class SuggestionSelectedResult {
        class OnRecentSelected(val position: Int, val text: String) : SuggestionSelectedResult()
        class OnRecentCleared(val position: Int, val text: String) : SuggestionSelectedResult()
    }

    private val inflater = LayoutInflater.from(context)
    private val suggestions = mutableListOf<String>()
    private var listener: ((SuggestionSelectedResult) -> Unit)? = null

    fun setListener(listener: (SuggestionSelectedResult) -> Unit) {
        this.listener = listener
    }

    fun setData(data: List<String>) {
        suggestions.clear()
        suggestions.addAll(data)
        notifyDataSetChanged()
    }

    fun add(text: String, position: Int) {
        // Out-of-range positions are clamped: with 3 suggestions, position 7 appends at 3 and -1
        // inserts at 0.
        suggestions.add(position.coerceIn(0, suggestions.size), text)
        // Clamped against the new size so the row notified is the one inserted: position 7, with 4
        // items now, notifies row 3.
        notifyItemInserted(position.coerceIn(0, suggestions.size - 1))
    }

    fun remove(position: Int) {
        // A position outside the list is ignored.
        if (position in suggestions.indices) {
            suggestions.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    override fun getItemCount(): Int = suggestions.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchSuggestionHolder =
        SearchSuggestionHolder(inflater.inflate(R.layout.search_suggestion_item, parent, false))

    override fun onBindViewHolder(holder: SearchSuggestionHolder, position: Int) {
        // Set on each bind so a listener given after rows exist still reaches them.
        holder.listener = listener
        holder.bind(suggestions[position])
    }
}

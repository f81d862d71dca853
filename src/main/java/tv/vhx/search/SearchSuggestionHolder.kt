/*
 * Shows one recent search title. Each bind gives the row and its clear button new click listeners
 * that carry this holder, the title and a 1000 ms delay, so a recycled holder acts on the title it
 * was bound to last rather than an earlier one.
 */
package tv.vhx.search

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import tv.vhx.R

/**
 * One recent search: a tap searches it again, the clear button forgets it.
 */
class SearchSuggestionHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var listener: ((SearchSuggestionAdapter.SuggestionSelectedResult) -> Unit)? = null

    private val text: TextView = itemView.findViewById(R.id.suggestion_text)
    private val clearButton: View = itemView.findViewById(R.id.suggestion_clear)

    fun bind(title: String) {
        text.text = title
        val delayMillis = TimeUnit.SECONDS.toMillis(1)
        itemView.setOnClickListener(SearchSuggestionHolderClickListener(itemView, delayMillis, this, title))
        clearButton.setOnClickListener(SearchSuggestionHolderRecentClearedClickListener(clearButton, delayMillis, this, title))
    }
}

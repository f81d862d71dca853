/*
 * Flattens the sections into one fixed row list at construction. A null article id tells a heading
 * from an article, and it decides the view type, the layout and whether the row is clickable. An
 * article row's listener holds the item, and the item's onClick passes its id to onArticleClick.
 */
package tv.vhx.support

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.extension.inflate
import tv.vhx.support.HelpCenterViewModel.HelpCenterSection

/** The help centre list: each section's name, then the titles of its articles, which open on tap. */
class HelpCenterAdapter(
    sections: List<HelpCenterSection>,
    private val onArticleClick: (Long) -> Unit
) : RecyclerView.Adapter<HelpCenterAdapter.Holder>() {

    /** A row: a section heading when [articleId] is null, else an article. */
    inner class HelpCenterItem(val title: String, val articleId: Long?) {
        fun onClick() {
            articleId?.let(onArticleClick)
        }
    }

    class Holder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    /**
     * E.g. section A with articles 1 and 2, then section B with article 3, give five rows: A, 1,
     * 2, B, 3.
     */
    private val items = sections.flatMap { section ->
        listOf(HelpCenterItem(section.name, null)) + section.articles.map { HelpCenterItem(it.title, it.id) }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = if (items[position].articleId == null) SECTION else ARTICLE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(parent.inflate(if (viewType == SECTION) R.layout.help_center_section_item else R.layout.help_center_article_item) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.textView.text = item.title
        // Headings have their own view type, so a recycled heading view never carries an article's
        // listener.
        if (item.articleId != null) {
            holder.textView.setOnClickListener(HelpCenterItemClickListener(holder.textView, TimeUnit.SECONDS.toMillis(1), item))
        }
    }

    private companion object {
        const val SECTION = 0
        const val ARTICLE = 1
    }
}

/*
 * Handles one section's fetched articles: it keeps titled articles that carry a listed label,
 * removes the section if none remain, and publishes the shared list once every section still in it
 * has articles.
 */
package tv.vhx.support

import tv.vhx.support.HelpCenterViewModel.HelpCenterArticle
import tv.vhx.support.HelpCenterViewModel.HelpCenterSection
import zendesk.support.Article

internal class SectionFillHandler(
    private val hcSection: HelpCenterSection,
    private val helpCenterSectionList: MutableList<HelpCenterSection>,
    private val model: HelpCenterViewModel,
    private val labelsToInclude: Array<String>
) : (List<Article>) -> Unit {

    override fun invoke(articleList: List<Article>) {
        articleList.filter { article -> article.labelNames.any { labelsToInclude.contains(it) } }
            .mapNotNull { article -> article.title?.let { title -> HelpCenterArticle(article.id, title) } }
            .forEach { hcSection.articles.add(it) }

        // Removing empty sections lets the check below pass. Example: with A and B, A keeps 2
        // articles while B is unfilled, so nothing is posted; B then keeps none, is removed, and
        // [A] is posted.
        if (hcSection.articles.isEmpty()) {
            helpCenterSectionList.remove(hcSection)
        }

        // Check if other section articles have been filled
        if (helpCenterSectionList.all { it.articles.isNotEmpty() }) {
            model.helpCenterSectionsLiveData.postValue(helpCenterSectionList)
            model.cacheAllArticles(helpCenterSectionList)
        }
    }
}

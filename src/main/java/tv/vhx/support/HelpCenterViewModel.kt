/*
 * Loads the help-center sections of one fixed category through the Zendesk help-center provider
 * and publishes them as LiveData. loadArticles fetches the sections, adds an empty
 * HelpCenterSection for each to a shared list, then fetches each section's articles and hands them
 * to a SectionFillHandler, which fills and publishes that list. Every callback comes from
 * newZendeskCallback, which sends failures and null results to loadErrorLiveData.
 */
package tv.vhx.support

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import tv.vhx.R
import tv.vhx.VHXApplication
import zendesk.support.Article
import zendesk.support.Section
import zendesk.support.Support

class HelpCenterViewModel : ViewModel() {

    companion object {
        const val BASE_CATEGORY_ID = 360004166233L
    }

    /**
     * Every use goes through ?., so requests are skipped when this is null.
     */
    private val provider = Support.INSTANCE.provider()?.helpCenterProvider()

    val helpCenterSectionsLiveData: MutableLiveData<List<HelpCenterSection>> = MutableLiveData()
    val loadErrorLiveData: MutableLiveData<Exception> = MutableLiveData()

    fun loadArticles() {
        val helpCenterSectionList = mutableListOf<HelpCenterSection>()
        // An article is kept only if one of its labels appears in this resource array.
        val labelsToInclude = VHXApplication.res.getStringArray(R.array.knowledgeBaseLabels)
        // Each section is registered first and then filled with its matching articles
        val callback = newZendeskCallback<List<Section>> { sections ->
            // With no sections there is nothing to fill, so the empty list is published at once.
            if (sections.isEmpty()) helpCenterSectionsLiveData.postValue(helpCenterSectionList)
            sections.forEach { section ->
                val hcSection = HelpCenterSection(section.id, section.name, mutableListOf())
                helpCenterSectionList.add(hcSection)
                provider?.getArticles(
                    section.id,
                    newZendeskCallback(SectionFillHandler(hcSection, helpCenterSectionList, this, labelsToInclude))
                )
            }
        }

        // The Elvis branch runs only when provider is null, because a completed call yields Unit.
        provider?.getSections(BASE_CATEGORY_ID, callback) ?: loadErrorLiveData.postValue(NullPointerException("Provider is null"))
    }

    /**
     * Each call returns a new LiveData that gets the article once; it stays empty if provider is
     * null or the result is dropped.
     */
    fun cacheArticle(articleId: Long): LiveData<Article> = MutableLiveData<Article>().apply {
        provider?.getArticle(articleId, newZendeskCallback<Article> { postValue(it) })
    }

    internal fun cacheAllArticles(sectionList: List<HelpCenterSection>) {
        // Requests every article without a callback, so no result is used here.
        sectionList.flatMap { it.articles }.forEach { article ->
            provider?.getArticle(article.id, null)
        }
    }

    internal fun <T> newZendeskCallback(block: (T) -> Unit) = object: ZendeskCallback<T>() {

        override fun onSuccess(result: T?) {
            // Results are dropped once nothing observes loadErrorLiveData, so a closed screen gets
            // no late updates; a screen in the background gets them when it returns.
            if (loadErrorLiveData.hasObservers()) {
                // A null result is reported as an error instead of reaching block.
                result?.run(block) ?: loadErrorLiveData.postValue(NullPointerException("Result is null"))
            }
        }

        override fun onError(errorResponse: ErrorResponse?) {
            // The exception message is the response body, or null when errorResponse is null.
            loadErrorLiveData.postValue(Exception(errorResponse?.responseBody))
        }
    }

    data class HelpCenterArticle(
        val id: Long,
        val title: String
    )

    data class HelpCenterSection(
        val id: Long,
        val name: String,
        val articles: MutableList<HelpCenterArticle>
    )
}

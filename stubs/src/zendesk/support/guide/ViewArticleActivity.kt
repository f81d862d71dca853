// Stand-in for the Zendesk SDK's article viewer (the SDK is not served; see zendesk/support):
// shows a help-centre article's title and body as read from the help centre.
package zendesk.support.guide

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.widget.ScrollView
import android.widget.TextView
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import zendesk.support.Article
import zendesk.support.Support

class ViewArticleActivity : Activity() {

    class Builder internal constructor(private val articleId: Long) {
        private var contactUsButtonVisible = true

        /** This stand-in has no contact button; the flag is kept with the request. */
        fun withContactUsButtonVisible(visible: Boolean): Builder = apply { contactUsButtonVisible = visible }

        fun show(context: Context) {
            context.startActivity(Intent(context, ViewArticleActivity::class.java)
                .putExtra(EXTRA_ARTICLE_ID, articleId)
                .putExtra(EXTRA_CONTACT_US, contactUsButtonVisible))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val textView = TextView(this).apply { setPadding(48, 48, 48, 48) }
        setContentView(ScrollView(this).apply { addView(textView) })
        Support.INSTANCE.provider()?.helpCenterProvider()?.getArticle(intent.getLongExtra(EXTRA_ARTICLE_ID, -1), object : ZendeskCallback<Article>() {
            override fun onSuccess(result: Article?) {
                title = result?.title
                // Html.fromHtml without an image getter shows no article images and renders only
                // basic tags.
                textView.text = Html.fromHtml("<h2>${result?.title.orEmpty()}</h2>${result?.body.orEmpty()}")
            }

            override fun onError(errorResponse: ErrorResponse?) {
                finish()
            }
        })
    }

    companion object {
        private const val EXTRA_ARTICLE_ID = "article_id"
        private const val EXTRA_CONTACT_US = "contact_us_button_visible"

        fun builder(articleId: Long): Builder = Builder(articleId)
    }
}

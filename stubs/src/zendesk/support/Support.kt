// Stand-in for Zendesk's support SDK (not served): help-centre sections and articles are read
// from, and support requests are filed with, the app's API server under /zendesk/api/v2/
// (served locally by stubs/server). Only the members the app calls.
package zendesk.support

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

enum class Support {
    INSTANCE;

    private var providerStore: ProviderStore? = null
    internal var requester: Pair<String, String>? = null

    /** Points the providers at the help centre of [baseUrl]; until then [provider] is null. */
    fun init(baseUrl: String) {
        // Takes a base URL, where Zendesk's Support.init takes the Zendesk instance; the providers
        // are rebuilt only when that URL changes.
        if (providerStore?.client?.baseUrl != baseUrl) providerStore = ProviderStore(ZendeskClient(baseUrl))
    }

    fun provider(): ProviderStore? = providerStore

    /** The name and e-mail that the next requests are filed under. */
    fun setIdentity(name: String, email: String) {
        requester = name to email
    }
}

class ProviderStore internal constructor(internal val client: ZendeskClient) {
    private val helpCenter = HelpCenterProvider(client)
    private val requests = RequestProvider(client)
    fun helpCenterProvider(): HelpCenterProvider = helpCenter
    fun requestProvider(): RequestProvider = requests
}

class Section(val id: Long, val name: String)

class Article(
    val id: Long,
    val title: String?,
    val body: String?,
    @SerializedName("label_names") val labelNames: List<String>
)

class HelpCenterProvider internal constructor(private val client: ZendeskClient) {
    private val articleCache = mutableMapOf<Long, Article>()

    fun getSections(categoryId: Long, callback: ZendeskCallback<List<Section>>?) =
        client.get("help_center/categories/$categoryId/sections.json", callback) { client.list(it, "sections", Section::class.java) }

    fun getArticles(sectionId: Long, callback: ZendeskCallback<List<Article>>?) =
        client.get("help_center/sections/$sectionId/articles.json", callback) { client.list(it, "articles", Article::class.java) }

    /** Answers from the cache once an article has been fetched. */
    fun getArticle(articleId: Long, callback: ZendeskCallback<Article>?) {
        articleCache[articleId]?.let { article -> client.main.post { callback?.onSuccess(article) } } ?: client.get(
            "help_center/articles/$articleId.json", callback
        ) { json -> client.gson.fromJson(json.get("article"), Article::class.java).also { articleCache[articleId] = it } }
    }
}

class CustomField(val id: Long, val value: Any?)

class CreateRequest {
    var subject: String? = null
    var description: String? = null
    var customFields: List<CustomField>? = null
    var tags: List<String>? = null
}

class Request(val id: Long)

class RequestProvider internal constructor(private val client: ZendeskClient) {
    fun createRequest(request: CreateRequest, callback: ZendeskCallback<Request>?) {
        val body = JsonObject().apply {
            add("request", client.gson.toJsonTree(mapOf(
                "subject" to request.subject,
                "comment" to mapOf("body" to request.description),
                "custom_fields" to request.customFields,
                "tags" to request.tags,
                "requester" to Support.INSTANCE.requester?.let { (name, email) -> mapOf("name" to name, "email" to email) }
            )))
        }
        client.post("requests.json", body, callback) { Request(it.getAsJsonObject("request").get("id").asLong) }
    }
}

/** JSON over HTTP to `<baseUrl>/zendesk/api/v2/`; callbacks run on the main thread. */
internal class ZendeskClient(val baseUrl: String) {
    val gson = Gson()
    val main = Handler(Looper.getMainLooper())
    private val http = OkHttpClient()
    private val root = "${baseUrl.trimEnd('/')}/zendesk/api/v2/".toHttpUrl()

    fun <T> list(json: JsonObject, key: String, type: Class<T>): List<T> = json.getAsJsonArray(key).map { gson.fromJson(it, type) }

    fun <T> get(path: String, callback: ZendeskCallback<T>?, parse: (JsonObject) -> T) =
        call(okhttp3.Request.Builder().url(root.resolve(path)!!).build(), callback, parse)

    fun <T> post(path: String, body: JsonObject, callback: ZendeskCallback<T>?, parse: (JsonObject) -> T) =
        call(okhttp3.Request.Builder().url(root.resolve(path)!!)
            .post(body.toString().toRequestBody("application/json".toMediaType())).build(), callback, parse)

    private fun <T> call(request: okhttp3.Request, callback: ZendeskCallback<T>?, parse: (JsonObject) -> T) {
        http.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { callback?.onError(ErrorResponse(e.message)) }
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.use { it.body?.string() }
                val result = if (response.isSuccessful) runCatching { parse(gson.fromJson(body, JsonObject::class.java)) }.getOrNull() else null
                // An unsuccessful status, an empty body or a body that parse cannot read all reach
                // onError with only the raw body. Zendesk's ErrorResponse also reports the HTTP
                // status, and this one does not keep it.
                main.post { if (result != null) callback?.onSuccess(result) else callback?.onError(ErrorResponse(body)) }
            }
        })
    }
}

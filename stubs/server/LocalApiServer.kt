/*
 * Stand-in (stubs/server): a small working replacement of the app's backend, for tests and the
 * start command. JDK HTTP server on 127.0.0.1 with an ephemeral port; state in memory, loaded from
 * site.json beside this file; every answer computed from the request and that state.
 *
 *     val server = LocalApiServer.start()   // server.url = "http://127.0.0.1:PORT/"
 *     … Preferences.baseUrl / RestClient.TEST_URL = server.url …
 *     server.stop()
 *
 * Routes live in RouteSet objects of this package, listed in routeSets():
 *
 *     object SupportRoutes : RouteSet {
 *         override fun register(router: Router) = with(router) {
 *             get("api/v2/help_center/sections") { page(state.rows("sections"), "sections") }
 *             post("api/v2/requests") { state.add("tickets", body) }
 *         }
 *     }
 */
package stubs.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors

class LocalApiServer private constructor(val state: State, val router: Router, private val http: HttpServer) {
    val url: String get() = "http://127.0.0.1:${http.address.port}/"

    fun stop() {
        http.stop(0)
        (http.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
    }

    companion object {
        /** Starts a server whose state is a fresh copy of site.json (or of [data]), on [port] (0: any free one). */
        @JvmStatic
        @JvmOverloads
        fun start(data: String = siteJson(), port: Int = 0): LocalApiServer {
            val state = State(JsonParser.parseString(data).asJsonObject)
            val router = Router(state)
            routeSets().forEach { it.register(router) }
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            http.createContext("/") { router.handle(it) }
            http.executor = Executors.newCachedThreadPool { r -> Thread(r, "local-api").apply { isDaemon = true } }
            http.start()
            return LocalApiServer(state, router, http)
        }

        private fun siteJson(): String =
            LocalApiServer::class.java.getResource("/site.json")!!.readText()

        /** The route sets, registered in this order. */
        private fun routeSets(): List<RouteSet> = listOf(AccountRoutes, CatalogueRoutes, SupportRoutes)
    }
}

interface RouteSet {
    fun register(router: Router)
}

/** An answer other than a 200 with the handler's JSON. */
class Reply(val status: Int, val body: Any? = null, val headers: Map<String, String> = emptyMap())

/** Thrown by a handler to answer with an error: {"error", "code" (if given), "message", "details"}. */
class HttpError(val status: Int, val error: String, message: String = error, val details: JsonObject? = null, val code: Int? = null) : Exception(message)

class Router internal constructor(val state: State) {
    private class Route(val method: String, val path: String, val handler: Call.() -> Any?) {
        val names = Regex("\\{(\\w+)}").findAll(path).map { it.groupValues[1] }.toList()
        val regex = Regex(path.trim('/').replace(Regex("\\{\\w+}"), "([^/]+)"))
    }

    private val routes = mutableListOf<Route>()

    /** "METHOD /path" of every route, in registration order. */
    val routeList: List<String> get() = routes.map { "${it.method} /${it.path.trim('/')}" }

    fun get(path: String, handler: Call.() -> Any?) = add("GET", path, handler)
    fun post(path: String, handler: Call.() -> Any?) = add("POST", path, handler)
    fun put(path: String, handler: Call.() -> Any?) = add("PUT", path, handler)
    fun delete(path: String, handler: Call.() -> Any?) = add("DELETE", path, handler)

    fun add(method: String, path: String, handler: Call.() -> Any?) {
        routes += Route(method, path, handler)
    }

    internal fun handle(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.rawPath.replace(Regex("/+"), "/").trim('/')
            val method = exchange.requestMethod.let { if (it == "HEAD") "GET" else it }
            val matching = routes.mapNotNull { route -> route.regex.matchEntire(path)?.let { route to it } }
            val (route, match) = matching.firstOrNull { it.first.method == method }
                ?: throw if (matching.isEmpty()) HttpError(404, "not_found", "No route for /$path") else HttpError(405, "method_not_allowed")
            val call = Call(exchange, route.names.zip(match.groupValues.drop(1).map { decode(it) }).toMap(), state)
            when (val result = synchronized(state) { route.handler(call) }) {
                is Reply -> result
                null, Unit -> Reply(204)
                else -> Reply(200, result)
            }
        } catch (e: HttpError) {
            Reply(e.status, JsonObject().apply {
                addProperty("error", e.error)
                e.code?.let { addProperty("code", it) }
                addProperty("message", e.message)
                e.details?.let { add("details", it) }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, JsonObject().apply { addProperty("error", "server_error"); addProperty("message", e.toString()) })
        }
        try {
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            val bytes = when (val body = reply.body) {
                null -> null
                is ByteArray -> body
                is String -> body.toByteArray()
                else -> GSON.toJson(body).toByteArray().also { exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8") }
            }
            val head = exchange.requestMethod == "HEAD" || bytes == null || reply.status == 204
            exchange.sendResponseHeaders(reply.status, if (head) -1 else bytes!!.size.toLong())
            if (!head) exchange.responseBody.write(bytes!!)
        } finally {
            exchange.close()
        }
    }
}

/** One request: its path parameters, query, body (JSON or form) and caller. */
class Call(val exchange: HttpExchange, val params: Map<String, String>, val state: State) {
    val query: Map<String, String> = form(exchange.requestURI.rawQuery)

    val body: JsonObject by lazy {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        when {
            text.isBlank() -> JsonObject()
            text.trimStart().startsWith("{") -> JsonParser.parseString(text).asJsonObject
            else -> JsonObject().apply { form(text).forEach { (k, v) -> addProperty(k, v) } }
        }
    }

    /** The server as the caller reached it, ending in "/". */
    val baseUrl: String get() = "http://${exchange.requestHeaders.getFirst("Host")}/"

    /** The device that sent the request, from the X-OTT-Agent header ("… device/ID"). */
    val deviceId: String? get() = header("X-OTT-Agent")?.substringAfter("device/", "")?.substringBefore(' ')?.ifEmpty { null }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun id(name: String = "id"): Long = params[name]?.toLongOrNull() ?: throw HttpError(404, "not_found", "Bad $name")

    /** A value of the body (searched one object deep too) or of the query. */
    fun arg(name: String): String? =
        (body.str(name) ?: body.entrySet().mapNotNull { (it.value as? JsonObject)?.str(name) }.firstOrNull() ?: query[name])?.ifEmpty { null }

    fun int(name: String, default: Int): Int = arg(name)?.toIntOrNull() ?: default

    /** The bearer token of the request; 401 when missing, unknown, expired or revoked. */
    fun token(): Token {
        val value = header("Authorization")?.removePrefix("Bearer ")?.trim()
            ?: throw HttpError(401, "invalid_token", "No token")
        return state.tokens.firstOrNull { it.access == value && it.isValid() }
            ?: throw HttpError(401, "invalid_token", "The access token is invalid or expired")
    }

    /** The signed-in customer of the request; 403 for an app (public) token. */
    fun customer(): JsonObject {
        val id = token().customerId ?: throw HttpError(403, "forbidden", "Sign in first")
        return state.find("customers", id) ?: throw HttpError(401, "invalid_token")
    }

    /** The customer if a user token came with the request, else null (a public token). */
    fun customerOrNull(): JsonObject? = token().customerId?.let { state.find("customers", it) }

    /** One page of [rows]: {"count", "total", "items"}, with page / per_page from the query. */
    fun page(rows: List<JsonElement>, key: String = "items"): JsonObject {
        val perPage = int("per_page", 24).coerceIn(1, 500)
        val page = int("page", 1).coerceAtLeast(1)
        val items = rows.drop((page - 1) * perPage).take(perPage)
        return JsonObject().apply {
            addProperty("count", items.size)
            addProperty("total", rows.size)
            addProperty("page", page)
            add(key, JsonArray().apply { items.forEach { add(it) } })
        }
    }
}

class Token(val access: String, val refresh: String?, val customerId: Long?, val deviceId: String?, var expiresAt: Long) {
    var revoked = false
    fun isValid() = !revoked && System.currentTimeMillis() < expiresAt
}

/** The server's data: the JSON of site.json (lists of rows, extended at run time) and the tokens. */
class State(val data: JsonObject) {
    val tokens = mutableListOf<Token>()
    private var nextId = 100_000L

    val site: JsonObject get() = data.getAsJsonObject("site")

    fun newId(): Long = nextId++

    /** The rows of a top-level list, created empty on first use. */
    fun rows(name: String): JsonArray = data.getAsJsonArray(name) ?: JsonArray().also { data.add(name, it) }

    fun objects(name: String): List<JsonObject> = rows(name).map { it.asJsonObject }

    fun find(name: String, id: Long): JsonObject? = objects(name).firstOrNull { it.long("id") == id }

    /** Adds a row, giving it an id and a creation date unless it has them. */
    fun add(name: String, row: JsonObject): JsonObject = row.also {
        if (!it.has("id")) it.addProperty("id", newId())
        if (!it.has("created_at")) it.addProperty("created_at", isoDate(Date()))
        rows(name).add(it)
    }

    fun remove(name: String, predicate: (JsonObject) -> Boolean): Int {
        val gone = objects(name).filter(predicate)
        gone.forEach { rows(name).remove(it) }
        return gone.size
    }
}

val GSON = GsonBuilder().serializeNulls().create()

fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
fun JsonObject.long(key: String): Long? = get(key)?.takeIf { it.isJsonPrimitive }?.asString?.toLongOrNull()
fun JsonObject.bool(key: String): Boolean = get(key)?.takeIf { it.isJsonPrimitive }?.asString == "true"
fun JsonObject.ids(key: String): List<Long> = getAsJsonArray(key)?.map { it.asLong }.orEmpty()
fun JsonObject.copy(): JsonObject = deepCopy()

fun json(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
    pairs.forEach { (key, value) -> add(key, if (value is JsonElement) value else GSON.toJsonTree(value ?: JsonNull.INSTANCE)) }
}

fun isoDate(date: Date): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)

fun decode(text: String): String = URLDecoder.decode(text, "UTF-8")

fun form(text: String?): Map<String, String> = text.orEmpty().split('&').filter { it.isNotEmpty() }
    .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }

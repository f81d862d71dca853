/*
 * Stand-in (stubs/server): the help centre and support requests that the app's Zendesk stand-in
 * (stubs/src/zendesk) reaches under /zendesk/api/v2/. Sections and articles are the state's
 * "help_center_sections" / "help_center_articles" (from help_center.json beside this file unless
 * the state has them); requests are stored in "tickets".
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object SupportRoutes : RouteSet {
    private const val ROOT = "zendesk/api/v2"

    override fun register(router: Router) = with(router) {
        if (!state.data.has("help_center_sections")) {
            JsonParser.parseString(helpCenterJson()).asJsonObject.entrySet().forEach { (key, rows) -> state.data.add(key, rows) }
        }
        get("$ROOT/help_center/categories/{id}/sections.json") {
            json("sections" to rowsWith("help_center_sections", "category_id", id()))
        }
        get("$ROOT/help_center/sections/{id}/articles.json") {
            json("articles" to rowsWith("help_center_articles", "section_id", id()))
        }
        get("$ROOT/help_center/articles/{id}.json") {
            json("article" to (state.find("help_center_articles", id()) ?: throw HttpError(404, "not_found", "Unknown article")))
        }
        post("$ROOT/requests.json") {
            val request = body.getAsJsonObject("request") ?: throw HttpError(422, "invalid", "request is missing")
            val description = request.getAsJsonObject("comment")?.str("body")
            if (description.isNullOrBlank()) throw HttpError(422, "invalid", "The description is empty")
            val requester = request.getAsJsonObject("requester")
            if (requester?.str("email").isNullOrBlank()) throw HttpError(422, "invalid", "The requester has no e-mail")
            val ticket = state.add("tickets", json(
                "subject" to request.str("subject"),
                "description" to description,
                "requester" to requester,
                "custom_fields" to (request.get("custom_fields") ?: JsonArray()),
                "tags" to (request.get("tags") ?: JsonArray()),
                "status" to "new"
            ))
            Reply(201, json("request" to ticket))
        }
    }

    /**
     * Every matching row comes back in one response with no paging fields, unlike Zendesk's Help
     * Center API, which splits its section and article lists into pages.
     */
    private fun Call.rowsWith(name: String, key: String, value: Long): JsonArray =
        JsonArray().apply { state.objects(name).filter { it.long(key) == value }.forEach { add(it) } }

    private fun helpCenterJson(): String =
        SupportRoutes::class.java.getResource("/help_center.json")!!.readText()
}

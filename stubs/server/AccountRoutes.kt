/*
 * Stand-in (stubs/server): the local API server's accounts: OAuth grants and revocation, sign-up,
 * magic links, the customer and what they may watch, store receipts, site configuration,
 * analytics events and devices' push tokens.
 */
package stubs.server

import com.google.gson.JsonObject
import java.security.MessageDigest
import java.util.Base64
import java.util.Date
import java.util.UUID

object AccountRoutes : RouteSet {
    private const val TOKEN_LIFETIME_MS = 2 * 60 * 60 * 1000L
    private const val LINK_LIFETIME_MS = 15 * 60 * 1000L

    override fun register(router: Router) = with(router) {
        post("v1/oauth/token") { grant() }
        post("v1/oauth/expire") {
            token()
            val expired = state.tokens.filter { it.access == arg("access_token") }
            if (expired.isEmpty()) throw HttpError(404, "not_found", "Unknown token")
            expired.forEach { it.expiresAt = System.currentTimeMillis() }
            json("expired" to expired.size)
        }
        // RFC 7009: the app authenticates with its client credentials; an unknown token is no error.
        post("v1/oauth/revoke") {
            checkClient()
            val value = arg("token")
            val revoked = state.tokens.filter { !it.revoked && value != null && (it.access == value || it.refresh == value) }
            revoked.forEach { it.revoked = true }
            endStreams(revoked)
            json("revoked" to revoked.size)
        }
        post("v1/oauth/revoke_others") {
            val own = token()
            val others = state.tokens.filter { !it.revoked && it.customerId == own.customerId && it.deviceId != own.deviceId && own.customerId != null }
            others.forEach { it.revoked = true }
            endStreams(others)
            json("revoked" to others.size)
        }
        // Single sign-on stand-in: the sign-in page (a form while no credentials came) sends a code to the app.
        get("v1/sso/authorize") {
            val redirect = arg("redirect_uri") ?: throw HttpError(400, "invalid_request", "redirect_uri is missing")
            if (arg("client_id") != state.site.str("client_id")) throw HttpError(401, "invalid_client", "Unknown client")
            val email = arg("email") ?: return@get Reply(200, "<form>" + query.entries.joinToString("") { (k, v) ->
                "<input type=hidden name=\"$k\" value=\"${v.replace("\"", "&quot;")}\">" } + "<input name=email><input name=password type=password><button>Sign in</button></form>")
            val customer = state.customerByEmail(email)?.takeIf { it.str("password") == arg("password") }
                ?: throw HttpError(401, "access_denied", "Wrong e-mail or password")
            val code = UUID.randomUUID().toString()
            state.add("sso_codes", json("code" to code, "customer_id" to customer.long("id"), "redirect_uri" to redirect, "challenge" to arg("code_challenge")))
            Reply(302, null, mapOf("Location" to "$redirect?code=$code" + (arg("state")?.let { "&state=${java.net.URLEncoder.encode(it, "UTF-8")}" } ?: "")))
        }
        get("v1/sso/logout") { Reply(302, null, mapOf("Location" to (arg("post_logout_redirect_uri") ?: baseUrl))) }
        post("v1/sign_up") { signUp() }
        post("login") { login() }
        get("login/activate/{code}") {
            val link = state.objects("magic_links").firstOrNull { it.str("code") == params["code"] && it.str("status") == "pending" }
                ?: throw HttpError(404, "not_found", "This link is not valid any more")
            if (link.long("expires_at")!! < System.currentTimeMillis()) throw HttpError(410, "expired", "This link has expired")
            link.addProperty("status", "activated")
            Reply(200, "You are signed in. Go back to the app.")
        }
        get("login/status/{code}") {
            token()
            val link = state.objects("magic_links").firstOrNull { it.str("code") == params["code"] }
                ?: throw HttpError(404, "not_found", "Unknown link")
            when {
                link.str("status") == "activated" -> {
                    link.addProperty("status", "used")
                    authenticated(issue(link.long("customer_id"), deviceId))
                }
                link.str("status") == "used" || link.long("expires_at")!! < System.currentTimeMillis() ->
                    throw HttpError(410, "expired", "This link has expired")
                else -> magicLink("${baseUrl}login/status/${params["code"]}")
            }
        }
        get("v1/customers/me") { customerJson(customer()) }
        get("v1/customers/me/products") {
            val customer = customer()
            val products = if (state.isSubscribed(customer)) listOf(json("id" to state.subscriptionProductId, "platform" to customer.str("platform"))) else emptyList()
            json("_embedded" to json("products" to products))
        }
        get("v1/customers/me/unlocked_products") { state.unlockedProductIds(customer()) }
        post("v1/customers/find_by_receipt") {
            token()
            val purchaseToken = arg("purchase_token") ?: throw HttpError(422, "invalid", "purchase_token is missing")
            val receipt = state.objects("receipts").firstOrNull { it.str("purchase_token") == purchaseToken }
                ?: throw HttpError(404, "not_found", "No customer has this receipt")
            val customer = state.find("customers", receipt.long("customer_id")!!)!!
            customerWithToken(customer, issue(customer.long("id"), deviceId))
        }
        post("v1/customers/{userId}/receipts") { associateReceipt() }
        get("v1/sites/{siteId}/configuration") {
            token()
            if (id("siteId") != state.site.long("id")) throw HttpError(404, "not_found", "Unknown site")
            state.site.getAsJsonObject("configuration")
        }
        get("v1/sites/{siteId}/products/{productId}/access") {
            val customer = customerOrNull()
            val product = state.find("products", id("productId")) ?: throw HttpError(404, "not_found", "Unknown product")
            json(
                "has_access" to (customer != null && product.long("id")!! in state.unlockedProductIds(customer)),
                "product" to json(
                    "id" to product.long("id"), "name" to product.str("title"),
                    "purchase_sku" to product.str("purchase_sku"), "rental_sku" to product.str("rental_sku")
                )
            )
        }
        post("v1/analytics") {
            if (body.entrySet().isEmpty()) throw HttpError(422, "invalid", "Empty event")
            state.add("analytics_events", body.copy().apply { addProperty("received_at", isoDate(Date())) })
            json("received" to true)
        }
        // A device's push token belongs to the customer of the request's token (nobody, with the app's public token).
        post("v1/push_tokens") {
            val customerId = token().customerId
            val pushToken = arg("token") ?: throw HttpError(422, "invalid", "token is missing")
            state.remove("push_tokens") { it.str("token") == pushToken }
            Reply(201, state.add("push_tokens", json(
                "token" to pushToken, "customer_id" to customerId, "platform" to arg("platform"),
                "site_id" to arg("site_id")?.toLongOrNull(), "enabled" to arg("enabled").toBoolean()
            )))
        }
    }

    private fun Call.checkClient() {
        if (arg("client_id") != state.site.str("client_id") || arg("client_secret") != state.site.str("client_secret")) {
            throw HttpError(401, "invalid_client", "Unknown client")
        }
    }

    private fun Call.grant(): JsonObject {
        checkClient()
        // With no grant_type, this stub infers one: refresh_token, then password, else
        // client_credentials. In RFC 6749, grant_type is required, and a request without it is an
        // invalid_request error.
        val grantType = arg("grant_type") ?: when {
            arg("refresh_token") != null -> "refresh_token"
            arg("password") != null -> "password"
            else -> "client_credentials"
        }
        return when (grantType) {
            "password" -> {
                val customer = state.customerByEmail(arg("username") ?: arg("email"))
                if (customer == null || customer.str("password") != arg("password")) {
                    // A failed grant answers with status 401 here, and so do the refresh and code
                    // checks below. RFC 6749 gives invalid_grant status 400 and keeps 401 for
                    // invalid_client.
                    throw HttpError(401, "invalid_grant", "Wrong e-mail or password")
                }
                issue(customer.long("id"), deviceId)
            }
            "refresh_token" -> {
                val old = state.tokens.firstOrNull { it.refresh != null && it.refresh == arg("refresh_token") && !it.revoked }
                    ?: throw HttpError(401, "invalid_grant", "The refresh token is invalid")
                old.revoked = true
                issue(old.customerId, old.deviceId ?: deviceId)
            }
            "client_credentials" -> issue(null, deviceId)
            "authorization_code" -> {
                val code = state.objects("sso_codes").firstOrNull { it.str("code") == arg("code") && it.str("redirect_uri") == arg("redirect_uri") }
                    ?: throw HttpError(401, "invalid_grant", "The code is invalid")
                val verifier = arg("code_verifier").orEmpty()
                // The verifier is always hashed with SHA-256, and code_challenge_method is never
                // read, so a plain challenge fails here. RFC 7636 accepts plain and uses it as the
                // default when no method is sent.
                val digest = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
                if (code.str("challenge") != null && code.str("challenge") != digest) throw HttpError(401, "invalid_grant", "PKCE check failed")
                state.remove("sso_codes") { it === code }
                issue(code.long("customer_id"), deviceId)
            }
            else -> throw HttpError(400, "unsupported_grant_type", grantType)
        }
    }

    /** A new token for the customer (null: the app's public token), as the token endpoint answers it. */
    private fun Call.issue(customerId: Long?, device: String?): JsonObject {
        val token = Token(
            "at-" + UUID.randomUUID(), if (customerId != null) "rt-" + UUID.randomUUID() else null,
            customerId, device, System.currentTimeMillis() + TOKEN_LIFETIME_MS
        )
        state.tokens += token
        return json(
            "access_token" to token.access, "token_type" to "bearer", "expires_in" to TOKEN_LIFETIME_MS / 1000,
            "refresh_token" to token.refresh, "scope" to if (customerId != null) "user" else "public"
        )
    }

    private fun Call.signUp(): Reply {
        token()
        val email = arg("email")?.trim()
        val password = arg("password")
        when {
            email == null || !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> throw HttpError(422, "invalid_email", "Enter a valid e-mail")
            password == null || password.length < 6 -> throw HttpError(422, "invalid_password", "The password needs 6 characters or more")
            state.customerByEmail(email) != null -> throw HttpError(422, "email_taken", "An account with this e-mail exists")
        }
        val customer = state.add("customers", json(
            "email" to email, "password" to password, "name" to (arg("name") ?: email!!.substringBefore('@')),
            "marketing_opt_in" to (arg("marketing_opt_in") ?: arg("marketingOptIn")).toBoolean(), "subscribed" to false
        ))
        return Reply(201, customerJson(customer))
    }

    /** A password sign-in when the body has a password, else a magic link mailed to the customer. */
    private fun Call.login(): JsonObject {
        token()
        val customer = state.customerByEmail(arg("email")) ?: throw HttpError(404, "not_found", "No account has this e-mail")
        arg("password")?.let { password ->
            if (customer.str("password") != password) throw HttpError(401, "invalid_grant", "Wrong e-mail or password")
            return authenticated(issue(customer.long("id"), deviceId))
        }
        val code = UUID.randomUUID().toString().replace("-", "")
        state.add("magic_links", json(
            "code" to code, "customer_id" to customer.long("id"), "status" to "pending",
            "expires_at" to System.currentTimeMillis() + LINK_LIFETIME_MS
        ))
        state.add("outbox", json("to" to customer.str("email"), "subject" to "Your sign-in link", "link" to "${baseUrl}login/activate/$code"))
        return magicLink("${baseUrl}login/status/$code")
    }

    private fun Call.associateReceipt(): Reply {
        // The app sends receipts with its public token: the path names the customer.
        val token = token()
        val customer = state.find("customers", id("userId")) ?: throw HttpError(404, "not_found", "Unknown customer")
        if (token.customerId != null && token.customerId != customer.long("id")) throw HttpError(403, "forbidden", "Not your account")
        val purchaseToken = arg("purchase_token") ?: throw HttpError(422, "invalid", "purchase_token is missing")
        if (arg("is_pending").toBoolean()) throw HttpError(422, "pending", "The purchase is still pending")
        state.objects("receipts").firstOrNull { it.str("purchase_token") == purchaseToken }?.let {
            if (it.long("customer_id") != customer.long("id")) throw HttpError(409, "conflict", "The receipt belongs to another account")
            return Reply(200, it)
        }
        val productId = arg("product_id")?.toLongOrNull() ?: arg("ott_product_id")?.toLongOrNull()
            ?: throw HttpError(422, "invalid", "product_id is missing")
        if (arg("is_subscription").toBoolean() || productId == state.subscriptionProductId) {
            customer.addProperty("subscribed", true)
            customer.addProperty("platform", "android")
        } else {
            val product = state.find("products", productId) ?: throw HttpError(404, "not_found", "Unknown product")
            val rental = arg("rental").toBoolean()
            val now = System.currentTimeMillis()
            state.add("purchases", json(
                "customer_id" to customer.long("id"), "product_id" to productId,
                "purchase_type" to if (rental) "rental" else "purchase", "purchased_at" to isoDate(Date(now)),
                "expires_at" to if (rental) isoDate(Date(now + 1000 * (product.long("rental_access_period") ?: 0))) else null
            ))
        }
        return Reply(201, state.add("receipts", json(
            "customer_id" to customer.long("id"), "product_id" to productId,
            "purchase_token" to purchaseToken, "billing_sku" to arg("billing_sku")
        )))
    }

    /** Revoked devices lose their streams. */
    private fun Call.endStreams(tokens: List<Token>) {
        val devices = tokens.mapNotNull { it.deviceId }.toSet()
        state.remove("streams") { it.str("device_id") in devices }
    }

    private fun customerJson(customer: JsonObject) =
        json("id" to customer.str("id"), "email" to customer.str("email"), "name" to customer.str("name"), "sso_id" to null)

    /** AuthenticationResponse: signed in. */
    private fun authenticated(token: JsonObject) = json("token" to token)

    /** AuthenticationResponse: a link was mailed; poll [statusUrl] until it is opened. */
    private fun magicLink(statusUrl: String) = json("token" to null, "status_url" to statusUrl)

    private fun customerWithToken(customer: JsonObject, token: JsonObject) =
        customerJson(customer).apply { add("token", token) }
}

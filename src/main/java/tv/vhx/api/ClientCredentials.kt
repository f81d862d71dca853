package tv.vhx.api

import tv.vhx.util.Branded

/** The app's OAuth client credentials, as the token endpoint takes them. */
class ClientCredentials : Map<String, String> by mapOf(
    "client_id" to Branded.getOauthClientId(),
    "client_secret" to Branded.getOauthClientSecret()
)

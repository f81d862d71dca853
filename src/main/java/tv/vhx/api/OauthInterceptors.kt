package tv.vhx.api

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import tv.vhx.VHXApplication
import tv.vhx.api.models.authentication.OAuthToken

/** A Retrofit header marking a call that goes out without a bearer token (the token calls). */
const val NO_AUTHORIZATION = "X-No-Authorization: true"
private const val NO_AUTHORIZATION_HEADER = "X-No-Authorization"
internal const val INVALID_REFRESH_TOKEN = "invalid_token"

/** Adds the signed-in user's token (the public one when signed out), refreshing it on a 401. */
class DefaultOauthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = authorize(chain, RestClient.Scope.DEFAULT)
}

/** Adds the app's public client-credentials token, refreshing it on a 401. */
class PublicOauthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = authorize(chain, RestClient.Scope.PUBLIC)
}

private fun storedToken(scope: RestClient.Scope): OAuthToken? = when (scope) {
    RestClient.Scope.DEFAULT -> VHXApplication.preferences.priorityOAuthToken
    RestClient.Scope.PUBLIC -> VHXApplication.preferences.publicOAuthToken
}

private fun Request.withToken(token: OAuthToken?): Request =
    token?.accessToken?.let { newBuilder().header("Authorization", "Bearer $it").build() } ?: this

private fun authorize(chain: Interceptor.Chain, scope: RestClient.Scope): Response {
    val request = chain.request()
    if (request.header(NO_AUTHORIZATION_HEADER) != null) {
        return chain.proceed(request.newBuilder().removeHeader(NO_AUTHORIZATION_HEADER).build())
    }
    val token = storedToken(scope)?.takeIf { it.accessToken != null } ?: RestClient.refreshToken(scope, null)
    val response = chain.proceed(request.withToken(token))
    if (response.code != 401) return response

    response.close()
    val refreshed = RestClient.refreshToken(scope, token)
    val retry = chain.proceed(request.withToken(refreshed))
    // The same token back means the refresh was refused: the user's session is over.
    val privateToken = VHXApplication.preferences.privateOAuthToken
    if (retry.code == 401 && scope == RestClient.Scope.DEFAULT && privateToken != null &&
        refreshed?.accessToken == token?.accessToken && privateToken.refreshToken != INVALID_REFRESH_TOKEN) {
        VHXApplication.preferences.privateOAuthToken = privateToken.copy(refreshToken = INVALID_REFRESH_TOKEN)
        RestClient.mutableInvalidRefreshTokenLiveData.postValue(INVALID_REFRESH_TOKEN)
    }
    return retry
}

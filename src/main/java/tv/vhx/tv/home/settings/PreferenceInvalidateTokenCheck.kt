package tv.vhx.tv.home.settings

import tv.vhx.VHXApplication

// True when the stored private token has been replaced by the test marker.
internal object PreferenceInvalidateTokenCheck : () -> Boolean {
    /**
     * Only the refresh token is compared; a null private token yields false.
     */
    override fun invoke() = VHXApplication.preferences.privateOAuthToken?.refreshToken == "invalid_token_test"
}

/*
 * Builds an anonymous user id by prefixing the stored random device id.
 */
package tv.vhx.api.analytics

import tv.vhx.VHXApplication

internal class AnonymousUserId {
    operator fun invoke(): String {
        return "anonymous-" + VHXApplication.preferences.randomDeviceId
    }
}

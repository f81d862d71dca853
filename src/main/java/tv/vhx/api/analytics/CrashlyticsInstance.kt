/*
 * Returns the Firebase Crashlytics instance, or null instead of throwing when it cannot be
 * obtained.
 */
package tv.vhx.api.analytics

import com.google.firebase.crashlytics.FirebaseCrashlytics

internal class CrashlyticsInstance {
    operator fun invoke(): FirebaseCrashlytics? {
        return try {
            FirebaseCrashlytics.getInstance()
        } catch (e: Exception) {
            null
        }
    }
}

/*
 * Serves as a Throwable callback whose invoke ignores every error it receives.
 */
package tv.vhx.support

internal object ContactSupportErrorHandler : (Throwable) -> Unit {
  override fun invoke(error: Throwable) {}
}

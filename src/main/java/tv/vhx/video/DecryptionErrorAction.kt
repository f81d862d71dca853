/*
 * A callback that, when invoked, shows the fragment's error message for the stored exception.
 */
package tv.vhx.video

internal class DecryptionErrorAction(
    private val fragment: VideoDetailFragment,
    private val exception: Exception
) : () -> Unit {
    override fun invoke() {
        fragment.showErrorMessage(exception)
    }
}

/*
 * Invoking it refreshes the fragment's model, as a plain no-argument callback.
 */
package tv.vhx.tv.details

internal class ModelRefreshAction(private val fragment: TvItemDetailsFragment) : () -> Unit {

    override fun invoke() {
        fragment.model.refresh()
    }
}

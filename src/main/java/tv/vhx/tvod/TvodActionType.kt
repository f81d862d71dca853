/*
 * Closed set of detail-screen actions: a tapped item with its view, or a network error.
 */
package tv.vhx.tvod

import android.view.View
import com.valrebex.player.ott.models.Item

sealed class TvodActionType {
    class SelectedItem(val view: View, val item: Item): TvodActionType()
    object NetworkError: TvodActionType()
}

/*
 * Builds a popup menu of comment actions anchored to a view, and reports the item the user picks
 * to itemSelectedListener as a CommentOption. Copy is always added. Delete is added only for the
 * owner, and report only for a logged-in user who is not the owner. show() and dismiss() go
 * through a MenuPopupHelper that wraps the built menu.
 */
package tv.vhx.comment

import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import tv.vhx.R
import tv.vhx.VHXApplication

class CommentOptionsPopupMenu(
    anchor: View,
    isOwner: Boolean
)
{
    enum class CommentOption {
        EDIT, COPY, DELETE, REPORT
    }

    private val builder = MenuBuilder(anchor.context).apply {
        // The order values 101–103 fix where each item sits, so copy always comes before delete or
        // report.
        rootMenu.add(Menu.NONE, R.id.options_popup_copy, 101, VHXApplication.getString(R.string.item_details_comments_copy_button))

        if (isOwner) {
            rootMenu.add(Menu.NONE, R.id.options_popup_delete, 102, VHXApplication.getString(R.string.item_details_comments_delete_button))
        } else if (VHXApplication.preferences.isLoggedIn) {
            rootMenu.add(Menu.NONE, R.id.options_popup_report, 103, VHXApplication.getString(R.string.item_details_comments_report_button))
        }

        setCallback(object : MenuBuilder.Callback {
            override fun onMenuItemSelected(menu: MenuBuilder, menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    R.id.options_popup_edit -> itemSelectedListener?.invoke(CommentOption.EDIT)
                    R.id.options_popup_copy -> itemSelectedListener?.invoke(CommentOption.COPY)
                    R.id.options_popup_report -> itemSelectedListener?.invoke(CommentOption.REPORT)
                    R.id.options_popup_delete -> itemSelectedListener?.invoke(CommentOption.DELETE)
                }

                // Returning true for any item, even an unmatched id, marks the selection as
                // handled.
                return true
            }

            override fun onMenuModeChange(menu: MenuBuilder) {}
        })
    }
    /**
     * Declared after builder because property initializers run in order, and the helper wraps the
     * finished menu.
     */
    private val helper = MenuPopupHelper(anchor.context, builder, anchor)

    /**
     * Read only when an item is picked, so it may be set after construction; while it is null,
     * selections are ignored.
     */
    var itemSelectedListener: ((CommentOption) -> (Unit))? = null

    fun show() {
        helper.show()
    }

    fun dismiss() {
        // The check makes dismiss() do nothing when the popup is not showing.
        if (helper.isShowing) {
            helper.dismiss()
        }
    }
}

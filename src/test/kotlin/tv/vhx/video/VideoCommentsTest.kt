/*
 * Opens The First Climb, switches to the comments tab, posts a comment and checks it both on
 * screen and in the server's comments table. It then deletes the comment through the options popup
 * that a long press opens. Finally it checks that the comment is gone from both places while a
 * comment from another author stays shown.
 */
package tv.vhx.video

import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import stubs.server.long
import stubs.server.str
import tv.vhx.AppHost
import tv.vhx.R
import tv.vhx.video.PhoneUser.tap

/** V8: comments on the video screen. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class VideoCommentsTest {
    /**
     * Reads, under the state's lock, the content of every comment stored for customer 1001.
     */
    private fun own() = synchronized(AppHost.server.state) {
        AppHost.server.state.objects("comments").filter { it.long("customer_id") == 1001L }.map { it.str("content") }
    }

    @Test
    fun commentIsPostedShownAndDeletedFromItsOptions() {
        val home = PhoneUser.launch()
        home.tap("The First Climb")
        AppHost.idle(20)
        // Tab index 1 is selected before the comment box is used; getTabAt returns null for a
        // missing tab, and the !! then throws.
        home.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        AppHost.idle()
        home.findViewById<EditText>(R.id.comment_box_input).setText("Clear skies up there")
        home.findViewById<View>(R.id.comment_box_post).performClick()
        // EditText is excluded because it is a TextView and the input box can still hold the same
        // text. isShown keeps rows that are hidden or scrolled out of the tree from matching.
        fun shown() = PhoneUser.find(home.window.decorView) { it is TextView && it !is EditText && it.isShown && it.text.toString() == "Clear skies up there" }
        AppHost.waitUntil { shown() != null }
        assertEquals(listOf("Clear skies up there"), own())

        (shown()!!.parent as View).performLongClick()
        AppHost.idle()
        // After the long press on the comment's row (the text's parent), the options list is the
        // ListView inside the latest popup window.
        val options = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        val list = PhoneUser.find(options) { it is ListView } as ListView
        // Picks the first row whose views include a Delete text; first throws
        // NoSuchElementException if no row has one.
        val delete = (0 until list.childCount).first { PhoneUser.find(list.getChildAt(it)) { v -> v is TextView && v.text.toString() == "Delete" } != null }
        list.performItemClick(list.getChildAt(delete), delete, list.adapter.getItemId(delete))
        AppHost.waitUntil { own().isEmpty() && shown() == null }
        // "What a view!" cannot belong to customer 1001, since own() is already empty, so it must
        // survive the delete and stay shown.
        assertTrue(PhoneUser.find(home.window.decorView) { it is TextView && it.isShown && it.text.toString() == "What a view!" } != null)
    }
}

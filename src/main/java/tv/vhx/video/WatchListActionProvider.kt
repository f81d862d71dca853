/*
 * Supplies a 48 dp watch-list toggle for an action bar and turns taps into add or remove calls on
 * the branded my-list manager. When the user is logged in, each tap flips the visible selection at
 * once; when logged out, it clears the selection and forwards a Forbidden watch-list action. Taps
 * are debounced by 500 ms before a call is made. The call's result then sets the final button
 * state and the toast. No call is sent until a video is set.
 */
package tv.vhx.video

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.core.view.ActionProvider
import com.jakewharton.rxbinding2.view.RxView
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.util.SizeHelper

class WatchListActionProvider(context: Context) : ActionProvider(context) {

    var video: OttVideo? = null
    var parentCollectionId: Long? = null
    /**
     * Taps send this listener only the Forbidden watch-list action, and only while the user is
     * logged out.
     */
    var onActionListener: ((VHXVideoActionBar.Action) -> Unit)? = null

    private var view: View? = null
    /**
     * Holds the selection until the action view exists; after that, selected reads the view's own
     * isSelected.
     */
    private var selectedState = false
    var selected: Boolean
        get() = view?.isSelected ?: selectedState
        set(value) {
            selectedState = value
            view?.isSelected = value
        }

    override fun onCreateActionView(): View {
        val imageView = ImageView(context)
        imageView.setImageResource(R.drawable.my_list_button_light)
        imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        // 48 dp converted to pixels, used as both the minimum width and the minimum height.
        val actionboxSize = SizeHelper.getPixels(context, 48f)
        imageView.minimumWidth = actionboxSize
        imageView.minimumHeight = actionboxSize
        imageView.isSelected = selected
        // Kept so that selected and onPerformDefaultAction can reach the button.
        view = imageView

        RxView.clicks(imageView)
            .filter {
                val loggedIn = VHXApplication.preferences.isLoggedIn
                if (loggedIn) {
                    selected = !selected
                } else {
                    selected = false
                    onActionListener?.invoke(VHXVideoActionBar.Action.Forbidden(VHXVideoActionBar.Action.Forbidden.Target.WATCH_LIST))
                }
                // Only logged-in taps with a video reach the network call; all other taps only
                // change the selection.
                loggedIn && video != null
            }
            .debounce(500, TimeUnit.MILLISECONDS)
            .flatMapSingle {
                val myListManager = VimeoOTTApiClient.brandedProductApiClient.myListManager
                video!!.let { video ->
                    val isSelected = myListManager.isOnMyList(video)
                    val apiCall = when {
                        isSelected -> myListManager.removeFromWatchlist(video, parentCollectionId, Screen.VIDEO_DETAIL)
                        else -> {
                            myListManager.addToWatchlist(video, parentCollectionId, Screen.VIDEO_DETAIL)
                        }
                    }
                    // The Single emits the new membership: true after an add and false after a
                    // remove.
                    apiCall.toSingle { !isSelected }
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                when {
                    // At error time, selected still holds the optimistic state from the tap, so
                    // selected means an add was attempted; the selection is then flipped back.
                    selected -> VHXApplication.showToast(R.string.general_actions_my_list_add_error)
                    !selected -> VHXApplication.showToast(R.string.general_actions_my_list_remove_error)
                }
                selected = !selected
            }
            // A failed call ends the stream; subscribing again keeps later taps sending calls.
            .retry()
            .subscribeBy(
                onNext = {
                    imageView.isSelected = it == true
                    when (it) {
                        // The button has just been set from this result, so its state matches the
                        // manager's reply even after several taps.
                        true -> VHXApplication.showToast(R.string.general_my_list_added_message_text)
                        false -> VHXApplication.showToast(R.string.general_my_list_removed_message_text)
                        else -> Unit
                    }
                }
            )

        return imageView
    }

    override fun onPerformDefaultAction(): Boolean {
        // Goes through the same click stream as a tap, so the login check and the debounce also
        // apply here.
        view?.callOnClick()
        return true
    }
}

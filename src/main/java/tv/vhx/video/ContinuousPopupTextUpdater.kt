/*
 * Builds the countdown line for the continuous-playback popup each time it is invoked with the
 * seconds left. It picks a singular or plural format string, fills in the number, and appends the
 * result in bold after the message text. The HTML result is then set on the popup's description.
 * Nothing happens while the fragment has no activity.
 */
package tv.vhx.video

import com.valrebex.player.controls.ContinuousPopupView
import tv.vhx.R
import tv.vhx.extension.toHtml

/**
 * Updates the continuous popup message with the seconds left.
 */
internal class ContinuousPopupTextUpdater(
    private val fragment: VideoDetailFragment,
    private val continuousPopupView: ContinuousPopupView
) : (Int) -> Unit {

    override fun invoke(secondsLeft: Int) {
        fragment.activity?.let { activity ->
            val text = when(secondsLeft) {
                // Only exactly 1 takes the singular text; 0, negative values and every other count
                // use the plural one.
                1 -> {
                    activity.resources.getString(R.string.video_player_continuous_playback_remaining_time_text)
                }
                else -> {
                    activity.resources.getString(R.string.video_player_continuous_playback_remaining_time_plural_text)
                }
            }
            val remainingTimeText = String.format(text, secondsLeft.toString())
            val messageText = "${activity.resources.getString(R.string.video_player_continuous_playback_message_text)} <strong>$remainingTimeText</strong>".toHtml()

            continuousPopupView.descriptionTextView.text = messageText
        }
    }
}

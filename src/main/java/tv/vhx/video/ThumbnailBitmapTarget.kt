/*
 * Shows a loaded thumbnail in the detail image view in one of two ways. While the fragment still
 * postpones its enter transition, it schedules that transition, sets the image at once and clears
 * the flag. Otherwise it sets the image and fades it in over 200 ms. Either way, the play button
 * appears only when neither autoPlay nor fixedFullscreenMode is set.
 */
package tv.vhx.video

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import tv.vhx.extension.FadeInStartRunnable
import tv.vhx.extension.scheduleStartPostponedTransition
import tv.vhx.util.imaging.ImageHelper

internal class ThumbnailBitmapTarget(
    private val fragment: VideoDetailFragment,
    private val imageView: ImageView,
    context: Context
) : ImageHelper.BitmapTarget(context) {
    // A thumbnail that can't be loaded must not hold the screen back: it goes on without one.
    override fun onLoadFailed(errorDrawable: Drawable?) = onBitmapLoaded(errorDrawable)

    override fun onBitmapLoaded(bitmapDrawable: Drawable?) {
        if (fragment.postponedEnterAnimation) {
            fragment.scheduleStartPostponedTransition(imageView)
            imageView.setImageDrawable(bitmapDrawable)

            // The flag is cleared so that later loads take the fade-in path instead of scheduling
            // the transition again.
            fragment.postponedEnterAnimation = false
            if (!fragment.autoPlay && !fragment.fixedFullscreenMode) {
                fragment.showPlayButton()
            }
        } else {
            imageView.setImageDrawable(bitmapDrawable)

            // FadeInStartRunnable runs as the fade begins, and ThumbnailFadeInRunnable decides on
            // the play button once it ends.
            imageView.animate()
                .alpha(1f)
                .setDuration(200L)
                .withStartAction(FadeInStartRunnable(imageView))
                .withEndAction(ThumbnailFadeInRunnable(imageView, fragment))
                .start()
        }
    }
}

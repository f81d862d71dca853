package tv.vhx.util.imaging

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import tv.vhx.util.ui.theme.ThemeManager

/** Loads images from URLs with Glide. */
object ImageHelper {

    /**
     * A load's receiver other than an ImageView. A subclass overrides the form it needs: the
     * drawable, or its bitmap when the image is a bitmap.
     */
    abstract class BitmapTarget(val context: Context) : CustomTarget<Drawable>() {

        open fun onBitmapLoaded(bitmapDrawable: Drawable?) {}

        open fun onBitmapLoaded(bitmap: Bitmap) {}

        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            // The cast picks the Drawable overload; the bitmap overload follows only for bitmap
            // images.
            onBitmapLoaded(resource as Drawable?)
            (resource as? BitmapDrawable)?.bitmap?.let { onBitmapLoaded(it) }
        }

        /**
         * This target keeps no reference to the resource, so a cleared load needs no action here.
         */
        override fun onLoadCleared(placeholder: Drawable?) {}
    }

    /** Loads [url] into [view], showing [placeholder] (none if 0) until it arrives or if it fails. */
    fun load(view: ImageView?, url: String?, @DrawableRes placeholder: Int = 0, listener: RequestListener<Drawable>? = null) {
        view ?: return
        var request = Glide.with(view).load(url)
        // The placeholder doubles as the error image, so a failed load keeps showing it.
        if (placeholder != 0) request = request.placeholder(placeholder).error(placeholder)
        request.listener(listener).into(view)
    }

    fun load(target: BitmapTarget, url: String?) {
        // Glide ties this load to the target's context and its lifecycle.
        Glide.with(target.context).load(url).into(target)
    }
}

/** Loads [url] into this view over the theme's placeholder, or over [placeholder]. */
fun ImageView.loadImage(url: String?, @DrawableRes placeholder: Int = ThemeManager.getPlaceholderDrawable(context)) {
    ImageHelper.load(this, url, placeholder)
}

package tv.vhx.extension

import android.os.Build
import android.view.View
import androidx.appcompat.widget.AppCompatSeekBar

/**
 * Split track settings are only API level 21+. These helpers avoid litter code with calls to [Build.VERSION.SDK_INT]
 */
var AppCompatSeekBar.appCompatSplitTrack: Boolean
    get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && splitTrack
    set(value) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) splitTrack = value }

fun AppCompatSeekBar.centerAlignSeekBar() {
    // After the first layout, move the seek bar up by half its height, then stop listening
    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            // Moves the bar up by half its height; e.g. a 40 px bar is raised 20 px.
            view?.y = view!!.y - (view.height / 2f)
            // Removed after the first call so later layouts do not move the bar again.
            this@centerAlignSeekBar.removeOnLayoutChangeListener(this)
        }
    })
}

fun AppCompatSeekBar.hideThumb() {
    // Alpha 0 makes the thumb invisible without removing it; showThumb restores full opacity, 255.
    thumb?.alpha = 0
}

fun AppCompatSeekBar.showThumb() {
    thumb?.alpha = 255
}

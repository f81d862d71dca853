package tv.vhx.util.imaging

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/** The app's Glide module; Glide's annotation processor makes GlideApp from it. */
@GlideModule
class VHXGlideModule : AppGlideModule() {
    /**
     * Glide modules are not read from the manifest; this module alone configures Glide.
     */
    override fun isManifestParsingEnabled(): Boolean = false
}

package tv.vhx.util.versioning

import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability
import tv.vhx.R
import tv.vhx.VHXApplication

/** Asks the store whether a newer version of the app exists, and tells the user if so. */
object AppVersionChecker {
    private const val PLAY_STORE_PACKAGE = "com.android.vending"

    /**
     * Only apps from Google Play can ask; without the Play Store (or from Amazon's store) the
     * question gets no answer and nothing is shown.
     */
    fun checkStoreAppVersion() {
        // Builds for other stores stop here.
        if (VHXApplication.StoreType.inferStoreType() != VHXApplication.StoreType.GOOGLE) return
        val context = VHXApplication.context
        // getPackageInfo throws when the Play Store is not installed. That ends the check with
        // nothing shown.
        if (runCatching { context.packageManager.getPackageInfo(PLAY_STORE_PACKAGE, 0) }.isFailure) return
        // Failures while creating the manager or asking are swallowed. A failed request has no
        // listener, so it shows nothing either.
        runCatching {
            AppUpdateManagerFactory.create(context).appUpdateInfo
                    .addOnSuccessListener { info ->
                        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                            // The toast shows only for an available update, not for one already in
                            // progress.
                            VHXApplication.showToast(R.string.core_update_available_message)
                        }
                    }
        }
    }
}

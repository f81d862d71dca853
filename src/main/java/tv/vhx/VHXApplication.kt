/*
 * Starts the app's process and keeps app-wide helpers in a companion that other code reaches
 * statically. onCreate stores the instance before anything else, so the context, resource and
 * preference accessors work. It then stops early if required splits are missing, and otherwise
 * runs a one-time init that creates both databases, migrates legacy data, configures OttClient and
 * installs a global RxJava error handler. The companion also covers sign-out, activity restarts,
 * toasts, store links and version strings, all built from the stored application context.
 */
package tv.vhx

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.multidex.MultiDexApplication
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory
import com.valrebex.player.ott.api.OttApiService
import com.valrebex.player.ott.api.OttClient
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.rxkotlin.subscribeBy
import java.io.IOException
import java.net.SocketException
import java.util.Locale
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.local.OttCacheDatabase
import tv.vhx.api.client.local.OttOfflineContentDatabase
import tv.vhx.api.client.local.legacy.LegacyDatabaseMigration
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.client.remote.interceptors.VimeoOttHeadersInterceptor
import tv.vhx.firebase.VHXFirebaseMessagingService
import tv.vhx.support.ZendeskActivity
import tv.vhx.support.ZendeskTabletActivity
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.download.manager.productApiClient
import tv.vhx.util.versioning.AppVersionChecker

/**
 *  Application class; its companion holds app-wide helpers.
 */
class VHXApplication: MultiDexApplication() {

    enum class StoreType(val value: String) {
        GOOGLE("google"),
        AMAZON("amazon");

        companion object {
            /**
             * Fire TV devices, or installs whose installer package name starts with "com.amazon",
             * map to AMAZON; everything else, including an unknown installer, maps to GOOGLE.
             */
            fun inferStoreType(): StoreType {
                return when {
                    Device.isFireTv() || wasInstalledByAmazonInstaller() -> AMAZON
                    else -> GOOGLE
                }
            }

            /**
             * A null installer name falls through the elvis to false.
             */
            private fun wasInstalledByAmazonInstaller() = context.packageManager.getInstallerPackageName(context.packageName)?.startsWith("com.amazon") ?: false
        }
    }

    companion object {
        // Setup
        private var initialized = false
        private val isUniversal = "universal".contains("universal", true)
        private lateinit var instance: VHXApplication
        /**
         * Lazy, so it is first read after onCreate has set instance; reading it earlier throws
         * because instance is still uninitialized.
         */
        val res: Resources by lazy { instance.applicationContext.resources }
        /**
         * Assigned in init; any access before init runs throws
         * UninitializedPropertyAccessException.
         */
        lateinit var offlineContentDatabase: OttOfflineContentDatabase
        lateinit var database: OttCacheDatabase
        /**
         * Bound to the main looper, so posting to it moves work onto the UI thread from any caller
         * thread.
         */
        val uiHandler: Handler = Handler(Looper.getMainLooper())

        val context: Context get() = instance.applicationContext
        fun isUniversal() = isUniversal
        val preferences get() = Preferences.with(context)
        val isUsingQaServer get() = Regex("""https://api.vhxqa[0-9]+\.com""").matches(preferences.baseUrl)

        val wasInstalledFromAmazon: Boolean by lazy {
            val installerPackageName = context.packageManager.getInstallerPackageName(context.packageName)
            installerPackageName != null && installerPackageName.startsWith("com.amazon")
        }

        fun getColor(resId: Int) = ContextCompat.getColor(context, resId)
        fun getInt(resId: Int) = res.getInteger(resId)
        fun getBoolean(resId: Int) = res.getBoolean(resId)
        fun getString(resId: Int): String = res.getString(resId)
        /**
         * Quantity comes before the plurals id here; the overloads below take a format first, then
         * insert the quantity and the chosen plural word into it.
         */
        fun getQuantityString(quantity: Int, pluralsResId: Int): String = res.getQuantityString(pluralsResId, quantity)
        fun getQuantityString(formatResId: Int, quantity: Int, pluralsResId: Int): String = res.getString(formatResId, quantity, res.getQuantityString(pluralsResId, quantity))
        fun getQuantityString(format: String, quantity: Int, pluralsResId: Int) = String.format(Locale.US, format, quantity, res.getQuantityString(pluralsResId, quantity))

        /**
         * The token revocation is subscribed first, before local state is wiped; its errors are
         * only printed.
         */
        fun signOut() {
            AccessApiClient.revokeToken()
                    .subscribeBy(
                            onError = { it.printStackTrace() }
                    )

            // Read before clearAll erases preferences, then written back as previousEmail so it
            // survives sign-out.
            val userEmail = preferences.userEmail

            RestClient.reset()
            productApiClient.myListManager.clearCache()
            preferences.clearAll()
            AccessApiClient.onSignOut()

            VimeoOTTApiClient.clearLocalStorage(false)

            // Set after clearAll, so these two values are the ones left standing once sign-out
            // finishes.
            preferences.customer = null
            preferences.previousEmail = userEmail

            // Runs after the reset, so the backend receives the registration token in the
            // signed-out state.
            VHXFirebaseMessagingService.sendRegistrationTokenToBackend()

            AnalyticsClient.reset()
        }

        fun restart(fromActivity: Activity) {
            val intent = launchIntent(fromActivity)
            intent?.apply {
                // CLEAR_TOP with the fromSignOut extra lets the launch activity know it was
                // reached through a restart.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("fromSignOut", true)
            }
            (fromActivity as? VimeoOttPlayerActivity)?.destroyPlayer()

            fromActivity.finish()
            fromActivity.startActivity(intent)
        }

        /** A TV starts the leanback launcher, which the manifest declares beside the phone's. */
        private fun launchIntent(context: Context): Intent? = if (Device.isTv)
            context.packageManager.getLeanbackLaunchIntentForPackage(context.packageName)
        else
            context.packageManager.getLaunchIntentForPackage(context.packageName)

        fun fullRestart(context: Context) {
            // With no launch intent the method returns here and the process keeps running.
            val componentName = launchIntent(context)?.component ?: return

            // makeRestartActivityTask starts the launcher activity as the root of a fresh task;
            // the process then exits with status 0.
            context.startActivity(Intent.makeRestartActivityTask(componentName))

            Runtime.getRuntime().exit(0)
        }

        // Does nothing in this build.
        fun debugToast(message: String, duration: Int = Toast.LENGTH_SHORT) {
        }

        fun showToast(message: String) {
            // Posted through uiHandler, so callers on background threads can show a toast too.
            uiHandler.post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
        }

        fun showToast(message: Int) {
            uiHandler.post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
        }

        fun openZendeskActivityOrEmail(context: Context) {
            try {
                // Phones get ZendeskActivity; every other Device.type gets the tablet activity.
                val zendeskController = if (Device.type == Device.Type.PHONE)
                    Intent(context, ZendeskActivity::class.java)
                else
                    Intent(context, ZendeskTabletActivity::class.java)

                context.startActivity(zendeskController)
            } catch (e: Exception) {}
        }

        fun openAppPageOnGooglePlay() {
            val uri = Uri.parse("market://details?id=${context.packageName}")
            val goToMarket = Intent(Intent.ACTION_VIEW, uri).apply {
                // NEW_TASK is needed because the intent is started from the application context
                // rather than an activity.
                addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            }
            try {
                context.startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                // With no app handling the market scheme, the same package page opens as a web
                // link.
                context.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }

        private val combinedVersionName: String
            get() = if (Branded.ottVersion == versionName)
                Branded.ottVersion
            else
                "$versionName (${Branded.ottVersion})"

        val version: String
            get() = "v$combinedVersionName | 6"

        val displayVersion: String
            get() = getString(R.string.settings_app_version_title_text) + " " + combinedVersionName + " | 6"

        // Version name without any "-" suffix
        val versionName: String
            get() {
                // The cut happens only at a "-" after index 0: "7.602.1-beta" gives "7.602.1",
                // while "7.602.1" has no dash and is returned unchanged.
                val fullVersionName = "7.602.1"
                val suffixIndex = fullVersionName.indexOf("-").takeIf { it > 0 }
                return if (suffixIndex != null) fullVersionName.substring(0, suffixIndex) else fullVersionName
            }
    }

    override fun onCreate() {
        // Set first, so the companion accessors work during the missing-splits check and in init.
        instance = this

        // Disable the app if required splits are missing
        MissingSplitsManagerFactory.create(this).let {
            if (it.disableAppIfMissingRequiredSplits()) {
                // Returns before super.onCreate and init, so no databases or clients are set up in
                // a disabled install.
                return
            }
        }

        super.onCreate()

        init()
    }

    private fun init() {
        // Guards the one-time setup; initialized lives in the companion, so a second call does
        // nothing.
        if (initialized) {
            return
        }

        initialized = true

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // Both databases must exist before the legacy migration and DLManager run against them.
        offlineContentDatabase = OttOfflineContentDatabase.create(this)
        database = OttCacheDatabase.create(this)

        LegacyDatabaseMigration.migrate()
        AnalyticsClient.initLibraries()

        // The token is passed as a lambda, so each read picks up the current OAuth token after
        // later sign-ins or sign-outs.
        OttClient.init(
                { preferences.priorityOAuthToken?.accessToken },
                Branded.siteId.toString(),
                preferences.baseUrl,
                RestClient.apiServicesV2 as OttApiService,
                VimeoOttHeadersInterceptor.getXOttHeaderValue()
        )

        // getInstance is only used after OttClient.init above has configured the client.
        OttClient.getInstance().userAgent = VimeoOttHeadersInterceptor.getVimeoOttUserAgent()
        OttClient.getInstance().ottUserId = preferences.userId

        AppVersionChecker.checkStoreAppVersion()
        preferences.updatePreferenceValues()

        VHXFirebaseMessagingService.sendRegistrationTokenToBackend()

        DLManager.onCreate()

        setupReactiveExtensions()
    }

    /**
     * Failures to start a foreground service are logged instead of crashing the app.
     */
    override fun startForegroundService(service: Intent): ComponentName? {
        try {
            // Any exception from starting the service is logged and null is returned instead of
            // crashing.
            return super.startForegroundService(service)
        } catch (e: Exception) {
            AnalyticsClient.logException(e)
        }
        return null
    }

    private fun setupReactiveExtensions() {
        RxJavaPlugins.setErrorHandler { throwable: Throwable ->
            val e = (throwable as? UndeliverableException)?.cause ?: throwable
            if (e is IOException || e is SocketException) {
                // fine, irrelevant network problem or API that throws on cancellation
            } else if (e is InterruptedException) {
                // fine, some blocking code was interrupted by a dispose call
            } else {
                // Errors that are neither IO nor interruption are reported to analytics and
                // printed; none are rethrown.
                AnalyticsClient.logUndeliveredException(e)
                e.printStackTrace()
            }
        }
    }
}

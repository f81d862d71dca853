/*
 * Sends analytics events from the app and from the player's analytics listener to a list of
 * tracking integrations, and sets up Sentry and Crashlytics for error reporting. initLibraries
 * must run first: it fills the integration list and takes the single semaphore permit, and a
 * background task releases that permit once a device id is chosen. Each outgoing event is built or
 * finished on the io scheduler, waits in awaitDeviceId for that id, has missing video and
 * collection titles filled in, and is then passed to each integration in a separate io task.
 * Shared state such as the last screen, the last video detail ids and the session id shapes later
 * events.
 */
package tv.vhx.api.analytics

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import com.valrebex.player.core.VimeoAnalyticsListener
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.User
import java.util.UUID
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsIntegration.InAppType
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.api.models.Customer
import tv.vhx.api.models.video.Video
import tv.vhx.billing.BillingProduct
import tv.vhx.extension.debugLog
import tv.vhx.extension.isEmail
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.SiteConfiguration
import tv.vhx.util.download.manager.productApiClient

object AnalyticsClient {

    /**
     * Filled only by initLibraries on the caller's thread and read by tasks on io threads.
     * Integrations added after an io task has started are not seen by that task.
     */
    private val analyticsIntegrations: MutableList<AnalyticsIntegration<*>> by lazy { mutableListOf<AnalyticsIntegration<*>>() }
    /**
     * One permit that gates event delivery on the device id. initLibraries takes it and
     * initDeviceId gives it back, so while resolution is pending, acquire blocks.
     */
    private val semaphore: Semaphore = Semaphore(1)
    private val anonymousUserId: String by lazy { AnonymousUserId()() }
    private var lastEventTime: Long = System.currentTimeMillis()
    /**
     * Used by sendScreenEvent to drop a screen event that equals the one sent just before it.
     */
    var lastScreenEvent: ScreenEvent = ScreenEvent(Screen.NONE, null, null)
    /**
     * Set when a VIDEO_DETAIL screen is sent. Player events for the same video id take their
     * collection and product from it.
     */
    var lastVideoDetailsIdSet: VideoDetailIdSet = VideoDetailIdSet(null, null, null)

    /**
     * Read through awaitDeviceId. Reading it before initLibraries has started resolution throws,
     * because the property is still uninitialized.
     */
    lateinit var deviceId: String
    var sessionId: String = UUID.randomUUID().toString()
        get() {
            val sessionTimeout = TimeUnit.MINUTES.toMillis(30)
            // A gap of more than 30 minutes since lastEventTime starts a new session id.
            // lastEventTime is reset on every read (each event), so only 30 minutes without an
            // event start a new session.
            if (System.currentTimeMillis() - lastEventTime > sessionTimeout) {
                field = UUID.randomUUID().toString()
            }
            lastEventTime = System.currentTimeMillis()
            return field
        }

    /**
     * A one-shot flag read by identify. It is cleared before the account events are sent, so they
     * are sent at most once per set.
     */
    var hasCreatedAccount: Boolean = false

    private val platformType: String by lazy { if (Device.isFireTv()) "fire_tv" else "android" }

    private val deviceType: String by lazy { Device.type.name.lowercase() }

    private val crashlytics: FirebaseCrashlytics? by lazy { CrashlyticsInstance()() }

    var vimeoAnalyticsListener: VimeoAnalyticsListener = object : VimeoAnalyticsListener {
        // Player events that AnalyticsEvent.fromMap cannot turn into an event are dropped. The
        // rest are enriched on the calling thread, and the blocking steps run on the io scheduler.
        override fun onEventDeliverySuccess(analyticsMap: Map<String, Any>) {
            AnalyticsEvent.fromMap(analyticsMap)?.let { event ->
                event.siteId = Branded.siteId.toLong()
                val userEmail = VHXApplication.preferences.userEmail
                event.userEmail = if (userEmail.isEmail()) userEmail else null
                event.platformVersion = "v${VHXApplication.versionName}"
                // Video events for the last opened video detail inherit its collection and product
                if (event is AnalyticsVideoEvent && event.videoId == lastVideoDetailsIdSet.videoId) {
                    event.collectionId = lastVideoDetailsIdSet.collectionId
                    // A null product id on the last video detail falls back to the brand's own
                    // product id.
                    event.productId = lastVideoDetailsIdSet.productId ?: Branded.productId
                }
                scheduler.scheduleDirect {
                    event.deviceId = awaitDeviceId()
                    updateVideoAndCollectionTitles(event)
                    forEachIntegrationAsync { integration -> integration.trackEvent(event) }
                }
            }
        }
    }

    val platformId: Int = Branded.platformId

    private val scheduler: Scheduler
        get() = Schedulers.io()

    /**
     * Chooses the device id source. Amazon installs use the advertising id, or the stored random
     * id when that id is null. Other installs use the Firebase installation id, or the stored
     * random id if that lookup fails.
     */
    private fun initDeviceId(): Disposable = scheduler.scheduleDirect {
        try {
            // The only permit, taken in initLibraries before this task is scheduled, is held until
            // an id is chosen. Every path, whether success, failure, the Amazon branch or an
            // exception, must release it exactly once, or sendEvent callers waiting on the permit
            // block forever.
            if (VHXApplication.wasInstalledFromAmazon) {
                deviceId = AdvertisingIdClient.getAdvertisingIdInfo(VHXApplication.context).id ?: VHXApplication.preferences.randomDeviceId
                semaphore.release()
            } else {
                // The listeners run later, after this task has returned. Until one of them fires,
                // the permit stays taken.
                FirebaseInstallations.getInstance().id
                    .addOnSuccessListener { id ->
                        deviceId = id
                        semaphore.release()
                    }
                    .addOnFailureListener {
                        deviceId = VHXApplication.preferences.randomDeviceId
                        semaphore.release()
                    }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            deviceId = VHXApplication.preferences.randomDeviceId
            semaphore.release()
        }
    }

    fun initLibraries() {
        val context = VHXApplication.context
        // The OTT integration is always added first. Firebase is added only if its constructor
        // does not throw; a failure is printed and skipped.
        analyticsIntegrations.add(OTTAnalyticsIntegration())
        try {
            analyticsIntegrations.add(FirebaseAnalyticsIntegration(context))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Device id resolution runs in the background. Its permit is taken here, before the task
        // is scheduled, so events sent before it finishes wait in sendEvent.
        semaphore.acquireUninterruptibly()
        initDeviceId()
        initSentry()
        crashlytics?.setCrashlyticsCollectionEnabled(true)

        // Facebook tracking is turned off, not just left out, on TV devices or when the brand has
        // no Facebook app id.
        if (Branded.facebookAppId == null || Device.type == Device.Type.TV) {
            FacebookAnalyticsIntegration.disableTracking()
        } else {
            analyticsIntegrations.add(FacebookAnalyticsIntegration(context, Branded.appId))
        }

        // Segment is created before Branch because Branch receives Segment's anonymous id. With no
        // Segment write key that id is null.
        val segmentAnalyticsIntegration: SegmentAnalyticsIntegration? = Branded.segmentWriteKey?.let { writeKey ->
            val heartbeatFrequency = Branded.segmentHeartbeatFrequency
            val sendUserId = Branded.segmentSendUserId
            SegmentAnalyticsIntegration(context, writeKey, heartbeatFrequency, sendUserId).apply {
                analyticsIntegrations.add(this)
            }
        }

        if (Branded.branchKey == null || Device.type == Device.Type.TV) {
            BranchAnalyticsIntegration.disableTracking(context)
        } else {
            analyticsIntegrations.add(BranchAnalyticsIntegration(context, segmentAnalyticsIntegration?.anonymousId))
        }

        // Integration init runs asynchronously. identify below schedules its own io task for
        // integration identification.
        forEachIntegrationAsync { it.init() }

        identify()
    }

    /**
     * Can be called again with another base URL to re-initialise Sentry for that server.
     */
    fun initSentry(baseUrl: String = VHXApplication.preferences.baseUrl) {
        SentryAndroid.init(VHXApplication.context) { options ->
            options.dsn = if (Device.isFireTv()) {
                VHXApplication.getString(R.string.ott_fire_tv_dsn)
            } else if (Device.type == Device.Type.TV) {
                VHXApplication.getString(R.string.ott_android_tv_dsn)
            } else {
                VHXApplication.getString(R.string.ott_android_dsn)
            }

            // A production base URL gives "production". Otherwise the whole URL is replaced by the
            // digit the regex captures, so a URL containing a single 3 gives "qa3". A URL with no
            // digit does not match, so "qa" is followed by the unchanged URL.
            options.environment = fun(): String {
                return if (baseUrl == RestClient.PRODUCTION_SERVER) {
                    "production"
                } else {
                    "qa${
                        """.*([0-9]+).*""".toRegex().replaceFirst(baseUrl, "$1")
                    }"
                }
            }()

            options.release = Branded.ottVersion

            // Disable Sentry ANR reporting
            options.isAnrEnabled = false
            options.isEnableAutoSessionTracking = true
        }
        // The Sentry user id is the logged-in user id or, failing that, the lazily created
        // anonymous id. It is set only when the brand enables analytics tools, while the tags
        // below are always set.
        if (Branded.enableAnalyticsTools) {
            val user = User().apply {
                id = VHXApplication.preferences.userId ?: anonymousUserId
            }
            Sentry.setUser(user)
        }
        Sentry.setTag("svod_id", Branded.productId.toString())
        Sentry.setTag("site_id", Branded.siteId.toString())
        Sentry.setTag("site_title", Branded.appName)
        Sentry.setTag("app_version", Branded.ottVersion)
    }

    fun updateIntegrationsSettings(siteConfiguration: SiteConfiguration) = forEachIntegrationAsync { it.updateSettings(siteConfiguration) }

    /**
     * Each call schedules one io task that runs the block over every integration in list order.
     * Separate calls are independent tasks.
     */
    private fun forEachIntegrationAsync(block: (AnalyticsIntegration<*>) -> Unit): Disposable = scheduler.scheduleDirect {
        analyticsIntegrations.forEach(block)
    }

    /**
     * Pushes the stored customer to Crashlytics, Sentry and every integration, then sends the
     * account-created events if the flag is set.
     */
    fun identify() {
        val userAccount: Customer? = VHXApplication.preferences.customer

        userAccount?.let {
            // return@let only skips the identification; the account-created check below still
            // runs.
            if (!Branded.enableAnalyticsTools) return@let
            // The id passes only when it is non-null and has at least one character. A null or
            // empty id returns from identify entirely, so the account-created events are not sent
            // and the flag stays set.
            val userId = it.id.takeIf { id -> id?.length?.compareTo(0) ?: 0 > 0 } ?: return
            crashlytics?.setUserId(userId)

            val user = User().apply {
                id = userId
            }

            Sentry.setUser(user)

            val email = it.email ?: VHXApplication.preferences.userEmail
            val name = it.userName
            // The SSO id is sent only when SSO is enabled in preferences; otherwise the
            // integrations receive null.
            val idpId = if (!VHXApplication.preferences.ssoEnabled) null else it.ssoId

            forEachIntegrationAsync { integration -> integration.identify(userId, idpId, email, name) }
        }

        if (hasCreatedAccount) {
            hasCreatedAccount = false
            sendEvent(PlatformEventType.ACCOUNT_CREATED)
            // Free brands also get REGISTRATION_COMPLETED after ACCOUNT_CREATED. The two are
            // separate io tasks.
            if (Branded.isFree()) {
                sendEvent(PlatformEventType.REGISTRATION_COMPLETED)
            }
        }
    }

    fun reset() {
        // When analytics tools are disabled, nothing is reset, the integrations included.
        if (!Branded.enableAnalyticsTools) return
        val user = User().apply {
            id = anonymousUserId
        }
        Sentry.setUser(user)

        crashlytics?.setUserId("")
        Sentry.setUser(null)
        // Clears Crashlytics' user id and Sentry's user, then has each integration reset its own
        // user state.
        forEachIntegrationAsync { it.reset() }
    }

    fun sendScreenEvent(screen: Screen, collectionId: Long? = null, videoId: Long? = null, productId: Long? = null) {
        // Only screen, collection id and video id make up the ScreenEvent. Two consecutive calls
        // that differ only in productId count as equal, so the second sends nothing. For example,
        // VIDEO_DETAIL for video 5 sent twice in a row yields one event.
        val event = ScreenEvent(screen, collectionId, videoId).let {
            if (it == lastScreenEvent) {
                null
            } else {
                lastScreenEvent = it
                it
            }
        } ?: return

        sendEvent(
            platformEventType = PlatformEventType.SCREEN,
            screen = screen,
            collectionId = collectionId,
            videoId = videoId,
            productId = productId,
        )

        // The account creation screen also triggers a communications confirmation view event.
        if (screen == Screen.ACCOUNT_CREATION) {
            sendEvent(PlatformEventType.COMMUNICATIONS_CONFIRMATION_VIEW)
        }

        Sentry.addBreadcrumb(
            when (screen) {
                Screen.COLLECTION_DETAIL -> "onCollection $collectionId"
                Screen.VIDEO_DETAIL -> run {
                    // Recorded here, inside the breadcrumb text choice, so the player listener can
                    // match later video events to this detail screen.
                    lastVideoDetailsIdSet = VideoDetailIdSet(videoId, collectionId, productId)
                    "onVideo $videoId"
                }
                else -> "onView ${screen.value}"
            }
        )
    }

    /** The device id, once initDeviceId has resolved it; called on the io thread. */
    private fun awaitDeviceId(): String {
        // Once the id is set, no locking is needed. Otherwise the call blocks until initDeviceId
        // releases the permit, then hands it straight back so other waiting callers also proceed.
        if (!this::deviceId.isInitialized) {
            semaphore.acquire()
            semaphore.release()
        }
        return deviceId
    }

    /**
     * Returns at once with the scheduled task. The event and its session id are computed on the io
     * thread when the task runs, not when sendEvent is called.
     */
    @JvmOverloads
    fun sendEvent(
            platformEventType: PlatformEventType,
            screen: Screen? = null,
            collectionId: Long? = null,
            collectionTitle: String? = null,
            videoId: Long? = null,
            videoTitle: String? = null,
            extraId: Long? = null,
            productId: Long? = null,
    ): Disposable = scheduler.scheduleDirect {
        // Wait until the device id has been resolved
        awaitDeviceId()

        // A screen fixed by the event type, which depends on login state, takes priority over the
        // passed screen. Screen.NONE results in a null platformLanguage.
        val fixedScreen = platformEventType.fixedScreen(VHXApplication.preferences.isLoggedIn)
        val event = AnalyticsPlatformEvent(
            type = "platform",
            time = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()),
            event = platformEventType.value,
            platformId = platformId,
            userId = VHXApplication.preferences.userId,
            userEmail = VHXApplication.preferences.userEmail.takeIf { it.isEmail() },
            deviceId = deviceId,
            sessionId = sessionId,
            platformVersion = "v${VHXApplication.versionName}",
            platformLanguage = (fixedScreen ?: screen ?: Screen.NONE).takeUnless { it == Screen.NONE }?.value,
            deviceType = deviceType,
            platformType = platformType,
            productId = productId ?: Branded.productId,
            siteId = Branded.siteId.toLong(),
            collectionId = collectionId,
            collectionTitle = collectionTitle.takeIf { collectionId != null },
            videoId = videoId ?: extraId,
            videoTitle = videoTitle.takeIf { videoId != null },
        )
        updateVideoAndCollectionTitles(event)
        forEachIntegrationAsync { it.trackEvent(event) }
    }

    /**
     * Fills only missing fields and returns at once for events without a video id. The video is
     * looked up lazily, so an event that already has both titles and a collection id never
     * triggers the lookup.
     */
    private fun updateVideoAndCollectionTitles(event: AnalyticsEvent) {
        event.videoId ?: return
        val video: Video? by lazy { event.videoFor() }

        if (event.videoTitle == null) {
            event.videoTitle = video?.title
        }

        // With no collection id, the video's canonical collection and its analytics parent name
        // are used, if the video has one.
        if (event.collectionId == null) {
            video?.canonicalCollectionId?.let { canonicalCollectionId ->
                event.collectionId = canonicalCollectionId
                event.collectionTitle = video?.metadata?.analyticsParentName
            }
        } else if (event.collectionTitle == null) {
            // The video's parent name serves only when the event's collection is the video's
            // canonical one. Otherwise the collection is fetched, and any failure leaves the title
            // null.
            event.collectionTitle = if (event.collectionId == video?.canonicalCollectionId) {
                video?.metadata?.analyticsParentName
            } else {
                runCatching { event.collectionId?.let { productApiClient.collection(it) }?.analyticsTitle }.getOrNull()
            }
        }
    }

    fun logException(throwable: Throwable?) {
        // A null throwable is replaced by an UnknownError, so something is always logged. About
        // one call in twenty is sent to Sentry.
        val problem = throwable ?: UnknownError("No Throwable was provided")
        "[Caught Exception]".debugLog(problem.toString())
        if (Math.random() < 0.05) {
            Sentry.captureException(problem)
        }
    }

    /**
     * Always written to the debug log, and about 5% of calls are sent to Sentry as warnings.
     */
    fun logUndeliveredException(throwable: Throwable) {
        "[Undelivered]".debugLog(throwable.toString())
        if (Math.random() < 0.05) {
            Sentry.captureMessage("[Undelivered] $throwable", SentryLevel.WARNING)
        }
    }

    /**
     * The same text goes to the debug log on every call and to Sentry as a debug message on about
     * 5% of calls.
     */
    fun logApiFailure(encodedPath: String, statusCode: Int) {
        "[API Failure]".debugLog("$encodedPath $statusCode ${getHttpStatusName(statusCode)}")
        if (Math.random() < 0.05) {
            Sentry.captureMessage("[API Failure] $encodedPath $statusCode ${getHttpStatusName(statusCode)}", SentryLevel.DEBUG)
        }
    }

    /**
     * Unlike most calls here, this runs on the caller's thread and does not wait for the device
     * id.
     */
    fun registerPushToken(token: String) {
        analyticsIntegrations.forEach { integration ->
            integration.registerPushToken(token)
        }
    }

    /**
     * Every integration's last tapped product and in-app type are set on an io thread before the
     * event is scheduled. A null subscription clears the product without sending an event.
     */
    fun lastTappedSubscription(subscription: BillingProduct?, screen: Screen) {
        scheduler.scheduleDirect {
            analyticsIntegrations.forEach { integration ->
                integration.lastTappedInApp = subscription
                integration.inAppType = InAppType.SUBSCRIPTION
            }

            if (subscription != null) {
                sendEvent(PlatformEventType.SUBSCRIBE_TAPPED, screen = screen)
            }
        }
    }

    /**
     * Works like lastTappedSubscription, but the type follows isPurchase and the event carries the
     * passed id as its product id.
     */
    fun lastTappedInApp(tvodId: Long, inAppProduct: BillingProduct?, isPurchase: Boolean) {
        scheduler.scheduleDirect {
            analyticsIntegrations.forEach { integration ->
                integration.lastTappedInApp = inAppProduct
                integration.inAppType = if (isPurchase) InAppType.PURCHASE else InAppType.RENTAL
            }

            if (inAppProduct != null) {
                sendEvent(PlatformEventType.PURCHASE_SELECTED, productId = tvodId)
            }
        }
    }

    fun searchPerformed(searchQuery: String) {
        // Built on the caller's thread; the device id is set on the io thread once it has resolved.
        val event = AnalyticsPlatformEvent(
            type = "platform",
            time = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()),
            event = PlatformEventType.SEARCH.value,
            platformId = platformId,
            userId = VHXApplication.preferences.userId,
            userEmail = VHXApplication.preferences.userEmail.takeIf { it.isEmail() },
            sessionId = sessionId,
            platformVersion = "v${VHXApplication.versionName}",
            platformLanguage = Screen.SEARCH.value,
            deviceType = deviceType,
            platformType = platformType,
            productId = Branded.productId,
            siteId = Branded.siteId.toLong(),
            searchQuery = searchQuery,
        )

        // Search events are only tracked by Segment
        scheduler.scheduleDirect {
            event.deviceId = awaitDeviceId()
            analyticsIntegrations.filterIsInstance<SegmentAnalyticsIntegration>().forEach {
                it.trackEvent(event)
            }
        }
    }

    /**
     * Maps the listed status codes to constant-style names. Any other code comes back as its
     * decimal text, so 499 gives "499".
     */
    private fun getHttpStatusName(statusCode: Int): String = when (statusCode) {
        200 -> "HTTP_OK"
        201 -> "HTTP_CREATED"
        202 -> "HTTP_ACCEPTED"
        203 -> "HTTP_NOT_AUTHORITATIVE"
        204 -> "HTTP_NO_CONTENT"
        205 -> "HTTP_RESET"
        206 -> "HTTP_PARTIAL"
        300 -> "HTTP_MULTIPLE_CHOICE"
        301 -> "HTTP_MOVED_PERM"
        302 -> "HTTP_MOVED_TEMP"
        303 -> "HTTP_SEE_OTHER"
        304 -> "HTTP_NOT_MODIFIED"
        305 -> "HTTP_USE_PROXY"
        400 -> "HTTP_BAD_REQUEST"
        401 -> "HTTP_UNAUTHORIZED"
        402 -> "HTTP_PAYMENT_REQUIRED"
        403 -> "HTTP_FORBIDDEN"
        404 -> "HTTP_NOT_FOUND"
        405 -> "HTTP_BAD_METHOD"
        406 -> "HTTP_NOT_ACCEPTABLE"
        407 -> "HTTP_PROXY_AUTH"
        408 -> "HTTP_CLIENT_TIMEOUT"
        409 -> "HTTP_CONFLICT"
        410 -> "HTTP_GONE"
        411 -> "HTTP_LENGTH_REQUIRED"
        412 -> "HTTP_PRECONDITION_FAILED"
        413 -> "HTTP_ENTITY_TOO_LARGE"
        414 -> "HTTP_REQ_TOO_LONG"
        415 -> "HTTP_UNSUPPORTED_TYPE"
        416 -> "HTTP_REQUESTED_RANGE_NOT_SATISFIABLE"
        417 -> "HTTP_EXPECTATION_FAILED"
        418 -> "HTTP_I_AM_A_TEAPOT"
        421 -> "HTTP_MISDIRECTED_REQUEST"
        422 -> "HTTP_UNPROCESSABLE_ENTITY"
        423 -> "HTTP_LOCKED"
        424 -> "HTTP_FAILED_DEPENDENCY"
        425 -> "HTTP_RESERVED_FOR_WEBDAV_ADVANCED_COLLECTIONS_EXPIRED_PROPOSAL"
        426 -> "HTTP_UPGRADE_REQUIRED"
        428 -> "HTTP_PRECONDITION_REQUIRED"
        429 -> "HTTP_TOO_MANY_REQUESTS"
        431 -> "HTTP_REQUEST_HEADER_FIELDS_TOO_LARGE"
        451 -> "HTTP_UNAVAILABLE_FOR_LEGAL_REASONS"
        500 -> "HTTP_INTERNAL_ERROR"
        501 -> "HTTP_NOT_IMPLEMENTED"
        502 -> "HTTP_BAD_GATEWAY"
        503 -> "HTTP_UNAVAILABLE"
        504 -> "HTTP_GATEWAY_TIMEOUT"
        505 -> "HTTP_VERSION"
        506 -> "HTTP_VARIANT_ALSO_NEGOTIATES_EXPERIMENTAL"
        507 -> "HTTP_INSUFFICIENT_STORAGE"
        508 -> "HTTP_LOOP_DETECTED"
        510 -> "HTTP_NOT_EXTENDED"
        511 -> "HTTP_NETWORK_AUTHENTICATION_REQUIRED"
        else -> statusCode.toString()
    }
}

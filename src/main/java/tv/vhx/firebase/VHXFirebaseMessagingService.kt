package tv.vhx.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import tv.vhx.EspressoIdlingResource
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.home.HomeActivity
import tv.vhx.util.Branded

/**
 * Push messages. The device's push token is registered with the API for the current user (or, signed
 * out, for nobody) together with the user's notifications setting. Without a configured Firebase
 * app there is no token: registration and copying do nothing.
 */
class VHXFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * A refreshed token is sent at once, but register sends nothing while no access token is
     * stored.
     */
    override fun onNewToken(token: String) {
        register(token)
    }

    /** A message that arrives while the app runs is shown as a notification that opens its content. */
    override fun onMessageReceived(message: RemoteMessage) {
        // With notifications turned off in the preferences, the message is dropped without showing
        // anything.
        if (!VHXApplication.preferences.receiveNotifications) return
        val notification = message.notification
        // Data values are copied in as strings, the way launch extras arrive. Only the video and
        // collection ids survive parsing.
        val extras = Bundle().apply { message.data.forEach { (key, value) -> putString(key, value) } }.parseNotificationData()
        // Without a launch intent for this package there is nothing to open, so no notification is
        // shown.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)?.putExtras(extras) ?: return
        // The request code comes from the message id, so each message keeps its own extras under
        // FLAG_UPDATE_CURRENT. A null id hashes to 0, so messages without an id share one intent
        // and one notification.
        val pendingIntent = PendingIntent.getActivity(this, message.messageId.hashCode(), launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Channels exist only from API 26. Creating the same channel id again adds no second
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(NotificationChannel(
                    CHANNEL_ID, getString(R.string.core_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // The title falls back from the notification payload to data "title" to the app name. The
        // body may stay null.
        val built = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.core_notification_icon)
                .setContentTitle(notification?.title ?: message.data["title"] ?: Branded.appName)
                .setContentText(notification?.body ?: message.data["body"])
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build()
        // A failure to post the notification is dropped rather than crashing the service.
        runCatching { NotificationManagerCompat.from(this).notify(message.messageId.hashCode(), built) }
    }

    companion object {
        private const val CHANNEL_ID = "tv.vhx.notifications"
        private const val PUSH_TOKENS_PATH = "/v1/push_tokens"

        private val httpClient: OkHttpClient by lazy {
            OkHttpClient().also { EspressoIdlingResource.registerHttpClient("PushTokenClient", it) }
        }

        /** Null when no Firebase app is configured. */
        private fun messaging(): FirebaseMessaging? = runCatching { FirebaseMessaging.getInstance() }.getOrNull()

        fun sendRegistrationTokenToBackend() {
            // A missing Firebase app and a throwing token call are both swallowed. A failed token
            // task is ignored.
            runCatching { messaging()?.token?.addOnSuccessListener { register(it) } }
        }

        fun copyTokenToClipboard() {
            val context = VHXApplication.context
            // A null task (no Firebase app) shows the unavailable toast at once. A failed task
            // shows the same toast later.
            val task = runCatching { messaging()?.token }.getOrNull()
                    ?: return VHXApplication.showToast(R.string.core_push_token_unavailable_message)
            task.addOnSuccessListener { token ->
                (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
                        ?.setPrimaryClip(ClipData.newPlainText("push token", token))
                VHXApplication.showToast(R.string.core_push_token_copied_message)
            }.addOnFailureListener {
                VHXApplication.showToast(R.string.core_push_token_unavailable_message)
            }
        }

        /** Tells the API which user (by the request's token) this device's push token belongs to now. */
        private fun register(pushToken: String) {
            val preferences = VHXApplication.preferences
            // Signed out, there is no access token and nothing is registered.
            val accessToken = preferences.priorityOAuthToken?.accessToken ?: return
            // "enabled" is sent as "true" or "false", so the API learns the notifications setting
            // together with the token.
            val body = FormBody.Builder()
                    .add("token", pushToken)
                    .add("platform", "android")
                    .add("site_id", Branded.siteId.toString())
                    .add("enabled", preferences.receiveNotifications.toString())
                    .build()
            val request = Request.Builder()
                    .url(preferences.baseUrl + PUSH_TOKENS_PATH)
                    .header("Authorization", "Bearer $accessToken")
                    .post(body)
                    .build()
            // Fire and forget. Failures are only logged, and the response is closed unread so the
            // connection is released.
            httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                }

                override fun onResponse(call: Call, response: Response) {
                    response.close()
                }
            })
        }
    }
}

/**
 * A push message's data carried as launch extras ("video" and "collection" ids, as strings or
 * numbers) as the deep-link extras HomeActivity opens. Empty when the message names no content.
 */
fun Bundle.parseNotificationData(): Bundle = Bundle().also { parsed ->
    fun id(key: String): Long? = @Suppress("DEPRECATION") get(key)?.toString()?.toLongOrNull()
    id("video")?.let { parsed.putLong(HomeActivity.LAUNCH_VIDEO_EXTRA, it) }
    id("collection")?.let { parsed.putLong(HomeActivity.LAUNCH_COLLECTION_EXTRA, it) }
}

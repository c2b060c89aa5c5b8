package com.veldevan.privacypro.service

import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.veldevan.privacypro.data.notifications.AppNotification
import com.veldevan.privacypro.data.notifications.AppNotificationType
import com.veldevan.privacypro.data.notifications.PushRegistration
import com.veldevan.privacypro.data.notifications.postSystemNotification
import com.veldevan.privacypro.data.notifications.pushNotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Receives Firebase push messages, stores each one as an [AppNotification],
 * posts a system notification for it and broadcasts [ACTION_NOTIF_RECEIVED].
 *
 * Data keys read (short forms in parentheses):
 *   "id" ("i"), "title" ("t"), "body" ("b"), "type" ("t2"),
 *   "deep_link" ("deep").
 *
 * The notification time is the local `System.currentTimeMillis()`.
 */
class PrivacyProMessagingService : FirebaseMessagingService() {

    /**
     * SupervisorJob keeps one failed registration job from cancelling the scope for later ones; IO
     * keeps network work off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        val notif = message.notification
        // Title/body may come in `notification` or in `data`; a non-blank
        // `notification` value wins, otherwise the data keys are tried.
        val title = notif?.title?.takeIf { it.isNotBlank() }
            ?: data["title"]
            ?: data["t"]
            ?: "PrivacyPro"
        // A missing body becomes an empty string, never null.
        val body = notif?.body?.takeIf { it.isNotBlank() }
            ?: data["body"]
            ?: data["b"]
            ?: ""
        // valueOf is case-sensitive and throws on an unknown name, so any unrecognised type
        // becomes Info.
        val type = runCatching {
            AppNotificationType.valueOf(data["type"] ?: data["t2"] ?: "Info")
        }.getOrDefault(AppNotificationType.Info)
        val id = data["id"] ?: data["i"] ?: "fcm_${System.currentTimeMillis()}"
        val deepLink = data["deep_link"] ?: data["deep"]
        val time = System.currentTimeMillis()

        // Raw data payload as a flat JSON object string.
        val payload = runCatching {
            // Empty data gives "{}". Keys and values are escaped as JSON, so a=x"y becomes
            // {"a":"x\"y"}.
            JSONObject(data).toString()
        }.getOrNull()

        val item = AppNotification(
            id,
            title,
            body,
            time,
            type,
            deepLink,
            false,
            payload,
        )
        // Store the item and show it as a system notification.
        pushNotification(this, item)
        postSystemNotification(this, item)
        // Tell in-app listeners that a notification arrived.
        sendBroadcast(
            Intent(ACTION_NOTIF_RECEIVED).apply {
                // Limits delivery to receivers in this app's own package.
                setPackage(packageName)
                putExtra("id", item.id)
            },
        )
        Log.i("PrivacyPro-FCM", "delivered ${item.id} type=${item.type}")
    }

    /**
     * Called when the FCM token changes; registers it again via [PushRegistration].
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Re-register off the main thread; failures are ignored.
        scope.launch {
            runCatching {
                PushRegistration.ensureTokenRegistered(this@PrivacyProMessagingService, false)
            }
        }
    }

    companion object {
        const val ACTION_NOTIF_RECEIVED = "com.veldevan.privacypro.action.NOTIF_RECEIVED"
    }
}

package `in`.chat247.call2reply.service

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import `in`.chat247.call2reply.Prefs
import `in`.chat247.call2reply.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Receives push events from Firebase:
 *  • new message → Android notification for the given instance and chat
 *  • token refresh → store the token and re-register it with the backend
 *
 * Payload carries notification{title,body} and data keys
 * data.instance_id / data.chat_id, with data.title / data.body as fallbacks.
 */
class C2rMessagingService : FirebaseMessagingService() {

    /**
     * SupervisorJob keeps one failed upload from cancelling later launches.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onNewToken(token: String) {
        Log.d("C2R/FCM", "New FCM token")
        Prefs.setFcmToken(this, token)
        // Cleared before any upload, so the new token reads as not yet registered with the
        // backend; it is sent here only once the app itself is registered.
        Prefs.setFcmRegistered(this, false)
        if (Prefs.isRegistered(this)) {
            scope.launch { ApiClient.registerFcmToken(this@C2rMessagingService, token) }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Without both instance_id and chat_id the push is dropped and no notification is shown.
        val instanceId = message.data["instance_id"] ?: return
        val chatId = message.data["chat_id"] ?: return
        // Notification fields take priority over data keys.
        val title = message.notification?.title ?: message.data["title"] ?: "WhatsApp"
        val body = message.notification?.body ?: message.data["body"] ?: ""
        NotificationHelper.showMessageNotification(this, instanceId, chatId, title, body)
    }
}

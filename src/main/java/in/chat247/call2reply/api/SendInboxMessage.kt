/*
 * Posts a reply for one chat of an instance to the inbox send endpoint, and reports whether the
 * server accepted it. The instance id, chat id and message go into a JSON body authorized with the
 * stored bearer token. Any exception, from building the body or from the call, is logged and
 * returns false.
 */
package `in`.chat247.call2reply.api

import android.util.Log
import `in`.chat247.call2reply.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Sends a reply to a chat of the given WhatsApp instance.
 * Returns true if the server answered with a successful status.
 */
suspend fun ApiClient.sendInboxMessageBlock(
    ctx:        android.content.Context,
    instanceId: String,
    chatId:     String,
    message:    String
): Boolean = withContext(Dispatchers.IO) {
    try {
        val json = JSONObject().apply {
            put("instance_id", instanceId)
            put("chat_id",     chatId)
            put("message",     message)
        }.toString().toRequestBody(JSON_TYPE)
        val req = Request.Builder()
            .url("${Prefs.getServerUrl(ctx)}/api/v2/callsync/inbox/send")
            .addHeader("Authorization", "Bearer ${Prefs.getToken(ctx)}")
            .post(json).build()
        // `use` closes the response after its success flag is read, so the response is released on
        // every path.
        client.newCall(req).execute().use { it.isSuccessful }
    } catch (e: Exception) { Log.e("C2R/API", "sendInboxMessage: ${e.message}"); false }
}

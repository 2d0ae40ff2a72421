/*
 * Tells the server that one chat in a given instance has been read. It posts the instance and chat
 * ids as JSON with the stored bearer token. The result is true only for a 2xx reply; error
 * statuses and exceptions give false.
 */
package `in`.chat247.call2reply.api

import android.content.Context
import android.util.Log
import `in`.chat247.call2reply.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /api/v2/callsync/inbox/mark-read */
suspend fun markInboxReadBlock(ctx: Context, instanceId: String, chatId: String): Boolean = withContext(Dispatchers.IO) {
    try {
        val body = JSONObject().apply {
            put("instance_id", instanceId)
            put("chat_id",     chatId)
        }.toString().toRequestBody(ApiClient.JSON_TYPE)
        val req = Request.Builder()
            .url("${Prefs.getServerUrl(ctx)}/api/v2/callsync/inbox/mark-read")
            .addHeader("Authorization", "Bearer ${Prefs.getToken(ctx)}")
            .post(body).build()
        // use closes the response once its status has been read.
        ApiClient.client.newCall(req).execute().use { it.isSuccessful }
    } catch (e: Exception) { Log.e("C2R/API", "markInboxRead: ${e.message}"); false }
}

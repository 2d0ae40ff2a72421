/*
 * Asks the server to delete the exclusion with the given numeric id, sending {"id": id} as JSON
 * with the stored bearer token. The result is true only for a 2xx reply. Error statuses give
 * false, and thrown exceptions are logged and give false.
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

/** POST /api/v2/callsync/exclusions/remove */
suspend fun removeExclusionBlock(id: Int, ctx: Context): Boolean = withContext(Dispatchers.IO) {
    try {
        val body = JSONObject().put("id", id).toString().toRequestBody(ApiClient.JSON_TYPE)
        val req = Request.Builder()
            .url("${Prefs.getServerUrl(ctx)}/api/v2/callsync/exclusions/remove")
            .addHeader("Authorization", "Bearer ${Prefs.getToken(ctx)}")
            .post(body).build()
        ApiClient.client.newCall(req).execute().use { it.isSuccessful }
    } catch (e: Exception) { Log.e("C2R/API", "removeExclusion: ${e.message}"); false }
}

/*
 * Asks the server to start connecting a bulk messaging account and reports either the new instance
 * id or a message for the user. It sends one POST with an empty JSON object, using the stored
 * server URL and bearer token, and reads the reply as JSON.
 */
package `in`.chat247.call2reply.api

import android.content.Context
import android.util.Log
import `in`.chat247.call2reply.Prefs
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Starts a bulk account connection. Returns (instanceId, message); instanceId is null on failure. */
internal suspend fun ApiClient.addBulkAccountBlock(ctx: Context): Pair<String?, String> {
    return try {
        val req = Request.Builder()
            .url("${Prefs.getServerUrl(ctx)}/api/v2/callsync/bulk/account/add")
            .addHeader("Authorization", "Bearer ${Prefs.getToken(ctx)}")
            .post("{}".toRequestBody(JSON_TYPE)).build()
        val res = client.newCall(req).execute()
        val json = JSONObject(res.body?.string() ?: "{}")
        val id = json.optString("instance_id")
        // optString returns "" when instance_id is absent, so an empty id means failure; for
        // example {"message":"Limit reached"} becomes (null, "Limit reached").
        if (id.isNotEmpty()) Pair(id, "") else Pair(null, json.optString("message", "Could not start connection."))
    } catch (e: Exception) { Log.e("C2R/API", "addBulkAccount: ${e.message}"); Pair(null, "Network error. Check your connection.") }
}

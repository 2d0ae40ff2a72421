/*
 * Polls the server for the status of a bulk account connection, identified by an instance id such
 * as the one addBulkAccountBlock returns. It POSTs the id as JSON and returns the raw status
 * string.
 */
package `in`.chat247.call2reply.api

import android.content.Context
import android.util.Log
import `in`.chat247.call2reply.Prefs
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Poll the bulk account status; "pending" when missing or on error. */
internal suspend fun ApiClient.checkBulkAccountBlock(instanceId: String, ctx: Context): String {
    return try {
        val body = JSONObject().put("instance_id", instanceId).toString().toRequestBody(JSON_TYPE)
        val req = Request.Builder()
            .url("${Prefs.getServerUrl(ctx)}/api/v2/callsync/bulk/account/check")
            .addHeader("Authorization", "Bearer ${Prefs.getToken(ctx)}").post(body).build()
        val res = client.newCall(req).execute()
        // A reply without status, or an empty body, reads as "pending", just like an exception, so
        // callers keep polling instead of getting an error.
        JSONObject(res.body?.string() ?: "{}").optString("status", "pending")
    } catch (e: Exception) { Log.e("C2R/API", "checkBulkAccount: ${e.message}"); "pending" }
}

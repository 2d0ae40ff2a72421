/*
 * Calls wa/init and maps the JSON reply into a WaInitResult holding status, instance id, phone and
 * name. A 401 becomes a result with status "unauthorized" and empty fields. That lets callers tell
 * a rejected token apart from a network or parse failure, which returns null.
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

suspend fun ApiClient.waInitBlock(ctx: Context): ApiClient.WaInitResult? = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url("${Prefs.getServerUrl(ctx)}/api/v2/callsync/wa/init")
            .addHeader("Authorization", "Bearer ${Prefs.getToken(ctx)}")
            .post("{}".toRequestBody(JSON_TYPE)).build()
        val res  = client.newCall(req).execute()
        if (res.code == 401) {
            Log.w("C2R/API", "waInit: 401 unauthorized — device token invalid")
            res.close()
            return@withContext ApiClient.WaInitResult("unauthorized", "", "", "")
        }
        val body = res.body?.string() ?: "{}"
        // Missing fields become empty strings, and a missing status becomes "pending".
        val j    = JSONObject(body)
        ApiClient.WaInitResult(j.optString("status", "pending"),
            j.optString("instance_id"), j.optString("phone"), j.optString("name"))
    } catch (e: Exception) { Log.e("C2R/API", "waInit: ${e.message}"); null }
}

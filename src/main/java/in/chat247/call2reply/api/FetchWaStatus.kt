/*
 * Asks the server for an instance's wa status using the stored server URL and token, and turns the
 * reply into a WaStatusResult: unauthorized on 401, otherwise the reported status, defaulting to
 * pending.
 */
package `in`.chat247.call2reply.api

import android.content.Context
import android.util.Log
import `in`.chat247.call2reply.Prefs
import okhttp3.Request
import org.json.JSONObject

/** GET /api/v2/callsync/wa/status?instance_id=X */
internal fun waStatusBlock(ctx: Context, instanceId: String): ApiClient.WaStatusResult {
    return try {
        val req = Request.Builder()
            .url("${Prefs.getServerUrl(ctx)}/api/v2/callsync/wa/status?instance_id=$instanceId")
            .addHeader("Authorization", "Bearer ${Prefs.getToken(ctx)}")
            .get().build()
        // OkHttp's execute() blocks until the reply arrives, so call this off the main thread.
        val res = ApiClient.client.newCall(req).execute()
        // 401 means the device token is invalid — report it instead of "pending"
        if (res.code == 401) {
            Log.w("C2R/API", "waStatus: 401 unauthorized — device token invalid")
            res.close()
            return ApiClient.WaStatusResult("unauthorized", "", "")
        }
        // An empty body yields pending, with empty phone and name.
        val json = JSONObject(res.body?.string() ?: "{}")
        ApiClient.WaStatusResult(
            json.optString("status", "pending"),
            json.optString("phone"),
            json.optString("name")
        )
    } catch (e: Exception) {
        // Network or parse failures also report pending.
        Log.e("C2R/API", "waStatus: ${e.message}")
        ApiClient.WaStatusResult("pending", "", "")
    }
}

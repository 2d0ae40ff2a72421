/*
 * Adds a mobile number to the server's exclusion list and returns true only when the JSON reply
 * has status "success".
 */
package `in`.chat247.call2reply.api

import android.content.Context
import android.util.Log
import `in`.chat247.call2reply.Prefs
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun ApiClient.addExclusionBlock(ctx: Context, mobile: String, name: String): Boolean {
    return try {
        // The body always has mobile; name is added only when it is not blank.
        val body = JSONObject().apply { put("mobile", mobile); if (name.isNotBlank()) put("name", name) }
            .toString().toRequestBody(JSON_TYPE)
        val req = Request.Builder()
            .url("${Prefs.getServerUrl(ctx)}/api/v2/callsync/exclusions/add")
            .addHeader("Authorization", "Bearer ${Prefs.getToken(ctx)}").post(body).build()
        val res = client.newCall(req).execute()
        // An empty body parses as {} and returns false, as does any other status value.
        JSONObject(res.body?.string() ?: "{}").optString("status") == "success"
    } catch (e: Exception) { Log.e("C2R/API", "addExclusion: ${e.message}"); false }
}

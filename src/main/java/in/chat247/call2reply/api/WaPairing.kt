/*
 * Requests a pairing code for an instance and phone number from wa/pairing, and wraps it in a
 * PairingResult with its issue time and lifetime. The reply is parsed whatever its status code. A
 * reply without a code, or any exception, returns null.
 */
package `in`.chat247.call2reply.api

import android.content.Context
import android.util.Log
import `in`.chat247.call2reply.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun ApiClient.waPairingBlock(ctx: Context, instanceId: String, phone: String): ApiClient.PairingResult? =
    withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().apply {
                put("instance_id", instanceId); put("phone", phone)
            }.toString().toRequestBody(JSON_TYPE)
            val req  = Request.Builder().url("${Prefs.getServerUrl(ctx)}/api/v2/callsync/wa/pairing")
                .addHeader("Authorization", "Bearer ${Prefs.getToken(ctx)}").post(body).build()
            val res  = client.newCall(req).execute()
            val j    = JSONObject(res.body?.string() ?: "{}")
            // When fields are absent, issued_at defaults to the device's current epoch seconds
            // (milliseconds divided by 1000) and expires_in defaults to 60.
            val code = j.optString("code"); if (code.isEmpty()) null
            else ApiClient.PairingResult(code,
                j.optLong("issued_at", System.currentTimeMillis() / 1000),
                j.optInt("expires_in", 60))
        } catch (e: Exception) { Log.e("C2R/API", "waPairing: ${e.message}"); null }
    }

/*
 * Fetches the QR image for an instance as a base64 string, using a GET on wa/qr with the instance
 * id as a query parameter. A missing body, an absent or empty qr_base64, or any exception returns
 * null.
 */
package `in`.chat247.call2reply.api

import android.content.Context
import android.util.Log
import `in`.chat247.call2reply.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun ApiClient.waQrBlock(ctx: Context, instanceId: String): String? = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url("${Prefs.getServerUrl(ctx)}/api/v2/callsync/wa/qr?instance_id=$instanceId")
            .addHeader("Authorization", "Bearer ${Prefs.getToken(ctx)}")
            .get().build()
        val res  = client.newCall(req).execute()
        val body = res.body?.string() ?: "{}"
        val qr   = JSONObject(body).optString("qr_base64")
        qr.ifEmpty { null }
    } catch (e: Exception) { Log.e("C2R/API", "waQr: ${e.message}"); null }
}

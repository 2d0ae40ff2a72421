/*
 * Calls the wa/disconnect endpoint with an empty JSON object and the stored bearer token, and
 * returns true only on a successful status. `use` closes the response, and any exception is logged
 * and returns false.
 */
package `in`.chat247.call2reply.api

import android.content.Context
import android.util.Log
import `in`.chat247.call2reply.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun ApiClient.waDisconnectBlock(ctx: Context): Boolean = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url("${Prefs.getServerUrl(ctx)}/api/v2/callsync/wa/disconnect")
            .addHeader("Authorization", "Bearer ${Prefs.getToken(ctx)}")
            .post("{}".toRequestBody(JSON_TYPE)).build()
        client.newCall(req).execute().use { it.isSuccessful }
    } catch (e: Exception) { Log.e("C2R/API", "waDisconnect: ${e.message}"); false }
}

/*
 * Asks the server to remove this device's own registration and reports success from the HTTP
 * status alone.
 */
package `in`.chat247.call2reply.api

import android.content.Context
import android.util.Log
import `in`.chat247.call2reply.Prefs
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun ApiClient.deleteSelfDeviceBlock(ctx: Context): Boolean {
    return try {
        val req = Request.Builder()
            .url("${Prefs.getServerUrl(ctx)}/api/v2/callsync/device/delete-self")
            .addHeader("Authorization", "Bearer ${Prefs.getToken(ctx)}")
            .post("{}".toRequestBody(JSON_TYPE)).build()
        // The body is never read; use closes the response, and any 2xx code gives true.
        client.newCall(req).execute().use { it.isSuccessful }
    } catch (e: Exception) { Log.e("C2R/API", "deleteSelfDevice: ${e.message}"); false }
}

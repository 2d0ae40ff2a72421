/*
 * Sends the device's push token to the server under the stored bearer token. On a 2xx reply it
 * records in Prefs that registration has happened. Error statuses and thrown exceptions return
 * false.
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

/**
 * POST /api/v2/callsync/device/fcm-token
 *
 * Delivers the FCM device token to the server over HTTP.
 */
suspend fun registerFcmTokenBlock(ctx: Context, fcmToken: String): Boolean = withContext(Dispatchers.IO) {
    try {
        val body = JSONObject().apply {
            put("fcm_token", fcmToken)
        }.toString().toRequestBody(ApiClient.JSON_TYPE)

        val req = Request.Builder()
            .url("${Prefs.getServerUrl(ctx)}/api/v2/callsync/device/fcm-token")
            .addHeader("Authorization", "Bearer ${Prefs.getToken(ctx)}")
            .post(body).build()

        val resp = ApiClient.client.newCall(req).execute()
        // The body is never read, so the response can be closed at once; isSuccessful only checks
        // the status code.
        resp.close()
        // The flag is set only after a success, so a failed call leaves Prefs unchanged.
        if (resp.isSuccessful) Prefs.setFcmRegistered(ctx)
        resp.isSuccessful
    } catch (e: Exception) {
        Log.e("C2R/API", "registerFcmToken: ${e.message}")
        false
    }
}

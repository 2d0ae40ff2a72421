/*
 * Reports one call event to the server as a JSON POST and returns whether the status was
 * successful. The body carries the normalized mobile number, the event type and the duration. The
 * server URL and bearer token are read from Prefs on each call, and the request runs on the IO
 * dispatcher.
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
 * Send a call event to the server.
 * Returns true if the server answered with a successful status.
 */
suspend fun ApiClient.sendCallEventBlock(ctx: Context, mobile: String, eventType: String,
                                    duration: Int): Boolean = withContext(Dispatchers.IO) {
    val json = JSONObject().apply {
        put("mobile",     normalizeMobile(mobile))
        put("event_type", eventType)
        put("duration",   duration)
    }.toString().toRequestBody(JSON_TYPE)
    try {
        val req = Request.Builder()
            .url("${Prefs.getServerUrl(ctx)}/api/v2/callsync/call-event")
            .addHeader("Authorization", "Bearer ${Prefs.getToken(ctx)}")
            .post(json).build()
        val res = client.newCall(req).execute()
        // The response is closed before its code is read, because only the status code is needed
        // and not the body.
        res.close()
        Log.i("C2R/API", "call-event ${res.code}: $mobile $eventType")
        res.isSuccessful
    } catch (e: Exception) {
        Log.e("C2R/API", "sendCallEvent: ${e.message}"); false
    }
}

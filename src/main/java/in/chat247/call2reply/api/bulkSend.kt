/*
 * Submits a bulk message campaign and wraps the reply in a BulkSendResult holding a success flag,
 * a message and a recipient count. Optional fields go into the JSON body only when they have a
 * value. Any exception, including a reply that is not JSON, gives a failure result with a network
 * error message and zero recipients.
 */
package `in`.chat247.call2reply.api

import android.content.Context
import android.util.Log
import `in`.chat247.call2reply.Prefs
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Send a campaign. account_ids is only sent when accountIds is not empty. */
internal suspend fun ApiClient.bulkSendBlock(ctx: Context, message: String, numbers: String,
                                accountIds: List<Int>, campaignName: String,
                                mediaUrl: String): ApiClient.BulkSendResult {
    return try {
        val body = JSONObject().apply {
            put("message", message); put("numbers", numbers)
            // Serialised as a JSON array of ints, such as [3, 7].
            if (accountIds.isNotEmpty()) put("account_ids", JSONArray(accountIds))
            // campaignName and mediaUrl are sent only when not blank, under the keys name and
            // media.
            if (campaignName.isNotBlank()) put("name", campaignName)
            if (mediaUrl.isNotBlank()) put("media", mediaUrl)
        }.toString().toRequestBody(JSON_TYPE)
        val req = Request.Builder()
            .url("${Prefs.getServerUrl(ctx)}/api/v2/callsync/bulk/send")
            .addHeader("Authorization", "Bearer ${Prefs.getToken(ctx)}").post(body).build()
        val res = client.newCall(req).execute()
        val j = JSONObject(res.body?.string() ?: "{}")
        ApiClient.BulkSendResult(j.optString("status") == "success",
            j.optString("message", if (res.isSuccessful) "Queued" else "Send failed (${res.code})"),
            j.optInt("recipients"))
    } catch (e: Exception) { Log.e("C2R/API", "bulkSend: ${e.message}"); ApiClient.BulkSendResult(false, "Network error. Check your connection.", 0) }
}

/*
 * Requests one page of call history, with page and limit placed directly into the query string,
 * and maps each item of "data" into a CallLogItem. Any error collapses to an empty list, which
 * looks the same to a caller as a page with no rows.
 */
package `in`.chat247.call2reply.api

import android.content.Context
import android.util.Log
import `in`.chat247.call2reply.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun ApiClient.getHistoryBlock(ctx: Context, page: Int, limit: Int): List<CallLogItem> = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url("${Prefs.getServerUrl(ctx)}/api/v2/callsync/history?page=$page&limit=$limit")
            .addHeader("Authorization", "Bearer ${Prefs.getToken(ctx)}").get().build()
        val res = client.newCall(req).execute()
        if (!res.isSuccessful) { res.close(); return@withContext emptyList() }
        val j    = JSONObject(res.body?.string() ?: return@withContext emptyList())
        val arr  = j.optJSONArray("data") ?: return@withContext emptyList()
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // automation_triggered is compared to 1, so a missing field, 0 or any other number all
            // read as false.
            CallLogItem(o.optInt("id"), o.optString("mobile"), o.optString("event_type"), o.optInt("duration"), o.optLong("call_timestamp"), o.optInt("automation_triggered") == 1)
        }
    } catch (e: Exception) { Log.e("C2R/API", "getHistory: ${e.message}"); emptyList() }
}

/*
 * Loads per-day call counts for a chart off the main thread, turning each entry of the "days"
 * array into a ChartDay with its date, label, total and missed counts. Any HTTP error, empty body,
 * missing array or exception gives an empty list rather than an error.
 */
package `in`.chat247.call2reply.api

import android.content.Context
import android.util.Log
import `in`.chat247.call2reply.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun ApiClient.getChartBlock(ctx: Context): List<ChartDay> = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url("${Prefs.getServerUrl(ctx)}/api/v2/callsync/chart")
            .addHeader("Authorization", "Bearer ${Prefs.getToken(ctx)}").get().build()
        val res = client.newCall(req).execute()
        if (!res.isSuccessful) { res.close(); return@withContext emptyList() }
        val j    = JSONObject(res.body?.string() ?: return@withContext emptyList())
        val arr  = j.optJSONArray("days") ?: return@withContext emptyList()
        (0 until arr.length()).map {
            // A non-object element throws, and the catch drops every day already parsed.
            val o = arr.getJSONObject(it)
            ChartDay(o.optString("date"), o.optString("label"), o.optInt("total"), o.optInt("missed"))
        }
    } catch (e: Exception) { Log.e("C2R/API", "getChart: ${e.message}"); emptyList() }
}

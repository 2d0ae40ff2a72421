/*
 * Fetches the account's call statistics from the server at the URL stored in Prefs, using the
 * stored bearer token, and turns the JSON reply into a StatsResponse. A non-2xx status, a missing
 * body or any thrown exception gives null rather than a partial result.
 */
package `in`.chat247.call2reply.api

import android.content.Context
import android.util.Log
import `in`.chat247.call2reply.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** GET /api/v2/callsync/stats */
suspend fun getStatsBlock(ctx: Context): StatsResponse? = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url("${Prefs.getServerUrl(ctx)}/api/v2/callsync/stats")
            .addHeader("Authorization", "Bearer ${Prefs.getToken(ctx)}")
            .get().build()
        with(ApiClient.client.newCall(req).execute()) {
            if (!isSuccessful) { Log.e("C2R/API", "getStats $code"); close(); return@withContext null }
            // A missing "today" or "lifetime" object falls back to an empty JSONObject, so optInt
            // reads 0. For example, {"today":{"total":5}} gives totalToday 5 and every other count
            // 0.
            val j     = JSONObject(body?.string() ?: return@withContext null)
            val today = j.optJSONObject("today")    ?: JSONObject()
            val life  = j.optJSONObject("lifetime") ?: JSONObject()
            StatsResponse(
                totalToday     = today.optInt("total"),
                missedToday    = today.optInt("missed"),
                incomingToday  = today.optInt("incoming"),
                automationsToday = today.optInt("automations_fired"),
                totalLifetime  = life.optInt("total")
            )
        }
    } catch (e: Exception) { Log.e("C2R/API", "getStats: ${e.message}"); null }
}

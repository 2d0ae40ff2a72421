/*
 * Fetches up to limit bulk campaigns from the server on the IO dispatcher and turns each entry of
 * the "campaigns" array into a BulkCampaign. A non-2xx status, a missing body, a missing array or
 * any thrown exception all yield an empty list, so callers cannot tell a failure from having no
 * campaigns.
 */
package `in`.chat247.call2reply.api

import android.content.Context
import android.util.Log
import `in`.chat247.call2reply.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun ApiClient.getBulkCampaignsBlock(ctx: Context, limit: Int): List<ApiClient.BulkCampaign> = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url("${Prefs.getServerUrl(ctx)}/api/v2/callsync/bulk/campaigns?limit=$limit")
            .addHeader("Authorization", "Bearer ${Prefs.getToken(ctx)}").get().build()
        val res = client.newCall(req).execute()
        if (!res.isSuccessful) { res.close(); return@withContext emptyList() }
        val j    = JSONObject(res.body?.string() ?: return@withContext emptyList())
        val arr  = j.optJSONArray("campaigns") ?: return@withContext emptyList()
        (0 until arr.length()).map {
            // A non-object element makes getJSONObject throw, and the catch below then discards
            // every campaign parsed so far.
            val o = arr.getJSONObject(it)
            ApiClient.BulkCampaign(o.optString("ids"), o.optString("name"), o.optInt("sent"), o.optInt("failed"), o.optInt("total"), o.optInt("status"), o.optLong("created"))
        }
    } catch (e: Exception) { Log.e("C2R/API", "getBulkCampaigns: ${e.message}"); emptyList() }
}

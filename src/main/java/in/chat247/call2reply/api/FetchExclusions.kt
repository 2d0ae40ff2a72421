/*
 * Fetches the account's exclusion list and maps each entry to an ExclusionItem holding id, mobile
 * and name. Unlike the sibling fetchers, a failed request, empty body or exception returns null,
 * while a successful reply returns a list that may be empty, so callers can tell an error apart
 * from an empty list.
 */
package `in`.chat247.call2reply.api

import android.content.Context
import android.util.Log
import `in`.chat247.call2reply.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

suspend fun ApiClient.getExclusionsBlock(ctx: Context): List<ApiClient.ExclusionItem>? = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url("${Prefs.getServerUrl(ctx)}/api/v2/callsync/exclusions")
            .addHeader("Authorization", "Bearer ${Prefs.getToken(ctx)}").get().build()
        val res = client.newCall(req).execute()
        if (!res.isSuccessful) { res.close(); return@withContext null }
        val j = JSONObject(res.body?.string() ?: return@withContext null)
        // A reply without the array means nothing is excluded, so it becomes an empty list instead
        // of a null failure.
        val arr = j.optJSONArray("exclusions") ?: JSONArray()
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // The server may send a JSON null name, which optString turns into the text "null"
            ApiClient.ExclusionItem(o.optInt("id"), o.optString("mobile"), o.optString("name").let { n -> if (n == "null") null else n }.orEmpty())
        }
    } catch (e: Exception) { Log.e("C2R/API", "getExclusions: ${e.message}"); null }
}

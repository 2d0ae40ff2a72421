/*
 * Loads the dashboard summary in a single request and flattens five nested objects (account, wa,
 * today, lifetime, devices) into one HomeData. A missing section is replaced by an empty
 * JSONObject, so its fields fall back to opt defaults instead of failing the whole call. A non-2xx
 * status is logged with its code, and that case, an empty body or any exception returns null.
 */
package `in`.chat247.call2reply.api

import android.content.Context
import android.util.Log
import `in`.chat247.call2reply.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun ApiClient.getHomeBlock(ctx: Context): ApiClient.HomeData? = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url("${Prefs.getServerUrl(ctx)}/api/v2/callsync/home")
            .addHeader("Authorization", "Bearer ${Prefs.getToken(ctx)}").get().build()
        val res  = client.newCall(req).execute()
        if (!res.isSuccessful) { Log.e("C2R/API", "getHome ${res.code}"); res.close(); return@withContext null }
        val j    = JSONObject(res.body?.string() ?: return@withContext null)
        val acc  = j.optJSONObject("account") ?: JSONObject()
        val wa   = j.optJSONObject("wa") ?: JSONObject()
        val tod  = j.optJSONObject("today") ?: JSONObject()
        val life = j.optJSONObject("lifetime") ?: JSONObject()
        val dev  = j.optJSONObject("devices") ?: JSONObject()
        // Plan falls back to "Free" only when the key is absent. A days_left that is absent or
        // JSON null becomes -1, which keeps it distinct from a real 0: {"days_left":null} gives -1
        // while {"days_left":0} gives 0.
        ApiClient.HomeData(
            acc.optString("name"), acc.optString("email"),
            acc.optString("plan", "Free"),
            acc.optBoolean("is_trial"),
            if (acc.isNull("days_left")) -1 else acc.optInt("days_left"),
            acc.optBoolean("has_callsync"),
            wa.optBoolean("connected"),
            wa.optString("phone"), wa.optString("name"),
            tod.optInt("calls"), tod.optInt("missed"),
            tod.optInt("incoming"), tod.optInt("outgoing"),
            tod.optInt("replies"),
            life.optInt("calls"), life.optInt("replies"),
            dev.optInt("active")
        )
    } catch (e: Exception) { Log.e("C2R/API", "getHome: ${e.message}"); null }
}

/*
 * Fetches the user's bulk accounts from the server and maps each JSON entry to a BulkAccount. A
 * null result means the request or parsing failed, while an empty list means the server listed no
 * accounts.
 */
package `in`.chat247.call2reply.api

import android.content.Context
import android.util.Log
import `in`.chat247.call2reply.Prefs
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun ApiClient.getBulkAccountsBlock(ctx: Context): List<ApiClient.BulkAccount>? {
    return try {
        val req = Request.Builder()
            .url("${Prefs.getServerUrl(ctx)}/api/v2/callsync/bulk/accounts")
            .addHeader("Authorization", "Bearer ${Prefs.getToken(ctx)}").get().build()
        val res = client.newCall(req).execute()
        // A non-2xx code closes the response and returns null, not an empty list.
        if (!res.isSuccessful) { res.close(); return null }
        val arr = JSONObject(res.body?.string() ?: return null).optJSONArray("accounts")
            ?: JSONArray()
        val list = mutableListOf<ApiClient.BulkAccount>()
        for (i in 0 until arr.length()) {
            val a = arr.getJSONObject(i)
            list.add(ApiClient.BulkAccount(a.optInt("id"), a.optString("ids"),
                a.optString("name").ifEmpty { "WhatsApp" }, a.optString("phone")))
        }
        list
    } catch (e: Exception) { Log.e("C2R/API", "getBulkAccounts: ${e.message}"); null }
}

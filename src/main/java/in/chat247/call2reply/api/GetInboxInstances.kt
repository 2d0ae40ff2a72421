/*
 * Loads the account's instances from the server and turns each element of the JSON array into an
 * InstanceItem, returning an empty list on any non-2xx status, missing body or exception.
 */
package `in`.chat247.call2reply.api

import android.content.Context

import `in`.chat247.call2reply.Prefs

import okhttp3.Request

import org.json.JSONArray

suspend fun getInboxInstancesBlock(ctx: Context): List<InstanceItem> {
        return try {
            val req = Request.Builder().url("${Prefs.getServerUrl(ctx)}/api/v2/callsync/inbox/instances")
                .addHeader("Authorization", "Bearer ${Prefs.getToken(ctx)}").get().build()
            val res = ApiClient.client.newCall(req).execute()
            if (!res.isSuccessful) { res.close(); return emptyList() }
            val arr = JSONArray(res.body?.string() ?: return emptyList())
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Arguments are positional: an empty name shows as "WhatsApp", is_connected counts
                // as connected only when it equals 1, and an empty avatar becomes null.
                InstanceItem(o.optString("instance_id"), o.optString("name").ifEmpty{"WhatsApp"}, o.optInt("is_connected")==1,
                    o.optString("avatar").ifEmpty{null})
            }
        } catch (e: Exception) { android.util.Log.e("C2R/API", "getInboxInstances: ${e.message}"); emptyList() }
    }

/*
 * Requests the current subscription and the available plans, then builds an ApiClient.PlansData
 * from the returned JSON object. Unlike the inbox calls, it returns null on failure and logs the
 * HTTP code for non-2xx responses, so callers can tell an error apart from an empty plan list.
 */
package `in`.chat247.call2reply.api

import android.content.Context
import android.util.Log

import `in`.chat247.call2reply.Prefs

import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

suspend fun getPlansBlock(ctx: Context): ApiClient.PlansData? {
        return try {
            val req = Request.Builder()
                .url("${Prefs.getServerUrl(ctx)}/api/v2/callsync/plans")
                .addHeader("Authorization", "Bearer ${Prefs.getToken(ctx)}").get().build()
            val res = ApiClient.client.newCall(req).execute()
            if (!res.isSuccessful) { Log.e("C2R/API", "getPlans ${res.code}"); res.close(); return null }
            val j = JSONObject(res.body?.string() ?: return null)
            // Missing "current" or "plans" are replaced by empty JSON so parsing still succeeds;
            // the current name then defaults to "Free" and the trial flag to false.
            val cur = j.optJSONObject("current") ?: JSONObject()
            val plansArr = j.optJSONArray("plans") ?: JSONArray()
            // A null or absent days_left is stored as -1, so 0 remains a real count; for example,
            // {"days_left": null} gives -1 and {"days_left": 5} gives 5.
            ApiClient.PlansData(
                currentName    = cur.optString("name", "Free"),
                currentIsTrial = cur.optBoolean("is_trial"),
                currentDaysLeft= if (cur.isNull("days_left")) -1 else cur.optInt("days_left"),
                plans          = (0 until plansArr.length()).map { i ->
                    val o = plansArr.getJSONObject(i)
                    // Missing prices default to 0.0 and missing flags to false.
                    ApiClient.PlanItem(
                        ids          = o.optString("ids"),
                        name         = o.optString("name"),
                        description  = o.optString("description"),
                        priceMonthly  = o.optDouble("price_monthly", 0.0),
                        priceAnnually = o.optDouble("price_annually", 0.0),
                        hasCallsync   = o.optBoolean("has_callsync"),
                        isCurrent     = o.optBoolean("is_current")
                    )
                }
            )
        } catch (e: Exception) { Log.e("C2R/API", "getPlans: ${e.message}"); null }
    }

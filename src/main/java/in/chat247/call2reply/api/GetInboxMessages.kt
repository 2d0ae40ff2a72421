/*
 * Fetches one page of messages for a single chat of an instance and maps the JSON array to
 * MessageItem objects. As with the other inbox calls, any non-2xx status, missing body or
 * exception collapses to an empty list.
 */
package `in`.chat247.call2reply.api

import android.content.Context

import `in`.chat247.call2reply.Prefs

import okhttp3.Request

import org.json.JSONArray

suspend fun getInboxMessagesBlock(ctx: Context, instanceId:String, chatId:String, page:Int): List<MessageItem> {
        return try {
            val url = "${Prefs.getServerUrl(ctx)}/api/v2/callsync/inbox/messages?instance_id=${ApiClient.enc(instanceId)}&chat_id=${ApiClient.enc(chatId)}&page=$page"
            val req = Request.Builder().url(url).addHeader("Authorization", "Bearer ${Prefs.getToken(ctx)}").get().build()
            val res = ApiClient.client.newCall(req).execute()
            if (!res.isSuccessful) { res.close(); return emptyList() }
            val arr = JSONArray(res.body?.string() ?: return emptyList())
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // The id prefers "ids" and falls back to "id" when that is empty, while instanceId
                // comes from the argument rather than the JSON. A missing status defaults to 1
                // rather than 0, and a missing type reads as "text".
                MessageItem(
                    id = o.optString("ids").ifEmpty { o.optString("id") },
                    chatId = o.optString("chat_id"), instanceId = instanceId,
                    fromMe = o.optInt("from_me")==1,
                    type = o.optString("type").ifEmpty{"text"},
                    message = o.optString("message").ifEmpty{null},
                    mediaUrl = o.optString("media_url").ifEmpty{null},
                    caption = o.optString("caption").ifEmpty{null},
                    timestamp = o.optLong("timestamp"),
                    status = o.optInt("status",1)
                )
            }
        } catch (e: Exception) { android.util.Log.e("C2R/API", "getInboxMessages: ${e.message}"); emptyList() }
    }

/*
 * Fetches one page of an instance's inbox conversations from the server, filtered by a search
 * text, and maps each object in the returned JSON array to a ConversationItem. A non-2xx status, a
 * missing body or any exception all yield an empty list, so callers cannot tell an error from an
 * empty page.
 */
package `in`.chat247.call2reply.api

import android.content.Context

import `in`.chat247.call2reply.Prefs

import okhttp3.Request

import org.json.JSONArray

suspend fun getInboxConversationsBlock(ctx: Context, instanceId:String, page:Int, search:String): List<ConversationItem> {
        return try {
            val url = "${Prefs.getServerUrl(ctx)}/api/v2/callsync/inbox/conversations?instance_id=${ApiClient.enc(instanceId)}&page=$page&search=${ApiClient.enc(search)}"
            val req = Request.Builder().url(url).addHeader("Authorization", "Bearer ${Prefs.getToken(ctx)}").get().build()
            val res = ApiClient.client.newCall(req).execute()
            // Closing the failed response releases its connection before returning; on success,
            // body.string() reads and closes it.
            if (!res.isSuccessful) { res.close(); return emptyList() }
            val arr = JSONArray(res.body?.string() ?: return emptyList())
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Empty name, avatar and last message become null, and an empty last_message_type
                // falls back to "text"; missing numeric fields read as 0.
                ConversationItem(
                    id = o.optInt("id"), instanceId = o.optString("instance_id"),
                    chatId = o.optString("chat_id"), name = o.optString("name").ifEmpty { null },
                    avatar = o.optString("avatar").ifEmpty { null },
                    lastMessage = o.optString("last_message").ifEmpty { null },
                    lastMessageType = o.optString("last_message_type").ifEmpty { "text" },
                    lastMessageTime = o.optLong("last_message_time"),
                    unreadCount = o.optInt("unread_count")
                )
            }
        } catch (e: Exception) { android.util.Log.e("C2R/API", "getInboxConversations: ${e.message}"); emptyList() }
    }

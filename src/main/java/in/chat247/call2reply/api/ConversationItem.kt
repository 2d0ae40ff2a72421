/*
 * Holds one conversation's summary: chat and instance ids, optional name, avatar and last message,
 * its time, and unread count.
 */
package `in`.chat247.call2reply.api

data class ConversationItem(
    val id: Int,
    val instanceId: String,
    val chatId: String,
    val name: String?,
    val avatar: String?,
    val lastMessage: String?,
    val lastMessageType: String,
    val lastMessageTime: Long,
    val unreadCount: Int
)

/*
 * Holds one message in a chat: sender flag, type, optional text, media URL and caption, timestamp
 * and numeric status.
 */
package `in`.chat247.call2reply.api

data class MessageItem(
    val id: String,
    val chatId: String,
    val instanceId: String,
    val fromMe: Boolean,
    val type: String,
    val message: String?,
    val mediaUrl: String?,
    val caption: String?,
    val timestamp: Long,
    val status: Int
)

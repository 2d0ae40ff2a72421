package `in`.chat247.call2reply.db

/**
 * Only msgId, instanceId, chatId and fromMe must be given; the rest have defaults.
 */
data class MessageEntity(
    val msgId: String,
    val instanceId: String,
    val chatId: String,
    val fromMe: Boolean,
    val type: String = "text",
    val message: String? = null,
    val mediaUrl: String? = null,
    val caption: String? = null,
    val timestamp: Long = 0,
    val status: Int = 1,
)

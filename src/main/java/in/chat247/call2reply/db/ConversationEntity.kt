/*
 * Summary row for one chat within one instance, holding last-message preview fields and an unread
 * count.
 */
package `in`.chat247.call2reply.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The same chatId may recur under different instanceIds; only the pair must be unique.
 */
@Entity(
    tableName = "conversations",
    indices = [Index(value = ["chatId", "instanceId"], unique = true)]
)
data class ConversationEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val instanceId: String,
    val chatId: String,
    val name: String? = null,
    val avatar: String? = null,
    val lastMessage: String? = null,
    val lastMessageType: String = "text",
    val lastMessageTime: Long = 0,
    val unreadCount: Int = 0,
    val updatedAt: Long = 0
)

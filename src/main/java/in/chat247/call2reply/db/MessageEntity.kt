/*
 * Room row for one stored chat message, keyed by msgId, with an index on chatId plus instanceId to
 * speed up lookups that filter on both columns.
 */
package `in`.chat247.call2reply.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "messages", indices = [Index(value = ["chatId", "instanceId"])])
data class MessageEntity(
    @PrimaryKey val msgId: String,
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

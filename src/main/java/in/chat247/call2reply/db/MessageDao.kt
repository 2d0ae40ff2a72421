/*
 * Saves messages in bulk and reads one chat's history, oldest first.
 */
package `in`.chat247.call2reply.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MessageDao {
    /**
     * A message whose msgId already exists replaces the stored copy.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(msgs: List<MessageEntity>)

    @Query("SELECT * FROM messages WHERE chatId = :chatId AND instanceId = :instanceId ORDER BY timestamp ASC")
    suspend fun getByChat(chatId: String, instanceId: String): List<MessageEntity>
}

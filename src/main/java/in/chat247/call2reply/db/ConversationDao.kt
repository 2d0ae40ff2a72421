/*
 * Saves chat summaries in bulk and lists them most recently updated first, either for one instance
 * or across all of them.
 */
package `in`.chat247.call2reply.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ConversationDao {
    /**
     * A row that clashes on the chatId and instanceId pair is deleted and the new one inserted, so
     * an incoming id of 0 gets a fresh key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(convs: List<ConversationEntity>)

    @Query("SELECT * FROM conversations WHERE instanceId = :instanceId ORDER BY updatedAt DESC")
    suspend fun getByInstance(instanceId: String): List<ConversationEntity>

    @Query("SELECT * FROM conversations ORDER BY updatedAt DESC")
    suspend fun getAll(): List<ConversationEntity>
}

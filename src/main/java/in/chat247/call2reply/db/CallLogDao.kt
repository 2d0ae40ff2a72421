/*
 * Stores call events, reads the newest first, flags rows once synced, and trims the table to its
 * latest rows.
 */
package `in`.chat247.call2reply.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface CallLogDao {

    @Insert
    suspend fun insert(log: CallLogEntity): Long

    @Query("SELECT * FROM call_logs ORDER BY createdAt DESC LIMIT :limit")
    suspend fun getRecent(limit: Int = 50): List<CallLogEntity>

    /**
     * An id with no matching row updates nothing and raises no error.
     */
    @Query("UPDATE call_logs SET synced = 1 WHERE id = :id")
    suspend fun markSynced(id: Int)

    // Keep only the latest 200 rows
    @Query("DELETE FROM call_logs WHERE id NOT IN (SELECT id FROM call_logs ORDER BY createdAt DESC LIMIT 200)")
    suspend fun pruneOldest()
}

/*
 * One row per call event. An id of 0 lets Room assign a key, and createdAt, not callTimestamp,
 * drives ordering and pruning.
 */
package `in`.chat247.call2reply.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "call_logs")
data class CallLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val mobile: String,
    val eventType: String,
    val duration: Int,
    val callTimestamp: Long,
    val synced: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)

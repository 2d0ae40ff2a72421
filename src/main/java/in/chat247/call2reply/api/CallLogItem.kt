/*
 * Holds one call record: number, event type, duration, timestamp, and whether automation was
 * triggered.
 */
package `in`.chat247.call2reply.api

data class CallLogItem(
    val id:                   Int,
    val mobile:               String,
    val eventType:            String,
    val duration:             Int,
    val callTimestamp:        Long,
    val automationTriggered:  Boolean
)

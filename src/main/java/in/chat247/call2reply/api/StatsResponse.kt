/*
 * Holds today's call counts by kind plus a lifetime total.
 */
package `in`.chat247.call2reply.api

data class StatsResponse(
    val totalToday: Int,
    val missedToday: Int,
    val incomingToday: Int,
    val automationsToday: Int,
    val totalLifetime: Int
)

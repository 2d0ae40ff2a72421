/*
 * Holds one dated chart entry with its label and total and missed counts.
 */
package `in`.chat247.call2reply.api

data class ChartDay(
    val date:  String,
    val label: String,
    val total: Int,
    val missed: Int
)

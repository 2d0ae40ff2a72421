/*
 * Shows a status line for the numbers field: a hint while empty, a red warning when the count
 * exceeds the daily cap, or else a count of valid numbers.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import `in`.chat247.call2reply.ui.theme.RedFF3B30

private class SendCountText(
    private val sendCap: Int,
    private val parsedNumbers: List<String>,
    private val selectedIds: MutableState<Set<Int>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // True only when sendCap is at least 1 and below the count: a cap of 50 with 51 numbers
        // warns, 50 numbers does not, and a cap of 0 never warns.
        val overCap = sendCap in 1 until parsedNumbers.size
        Text(
            if (parsedNumbers.isEmpty()) "10-digit numbers get +91 automatically"
            else if (overCap) "${parsedNumbers.size} numbers — over the $sendCap/day limit for ${selectedIds.value.size} account(s)"
            else "${parsedNumbers.size} valid number${if (parsedNumbers.size == 1) "" else "s"} detected",
            color = if (overCap) RedFF3B30 else Color.Unspecified,
        )
    }
}

/*
 * Draws the send button's row content: a white spinner with a sending label while the shared
 * sending flag is set, otherwise a send icon with a label that counts the parsed numbers.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private class SendButtonContent(
    private val parsedNumbers: List<String>,
    private val sending: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Reads sending.value during composition, so toggling the flag swaps between the two
        // layouts.
        if (sending.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(8.dp))
            Text("Sending…")
        } else {
            // The auto-mirrored send icon flips direction in right-to-left layouts.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Send,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(8.dp))
            // Falls back to plain Send for an empty list; otherwise it pluralises, so 1 gives Send
            // to 1 number and 3 gives Send to 3 numbers.
            Text(
                if (parsedNumbers.isEmpty()) "Send"
                else "Send to ${parsedNumbers.size} number${if (parsedNumbers.size == 1) "" else "s"}",
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

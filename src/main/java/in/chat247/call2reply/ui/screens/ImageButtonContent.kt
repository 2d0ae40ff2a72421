/*
 * Draws the inside of the image button, switching on the shared uploading flag between a spinner
 * with an uploading label and an image icon with an add-image prompt.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ImageButtonContent(
    private val uploading: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Reads uploading.value during composition, so the row recomposes and swaps content
        // whenever the flag flips.
        if (uploading.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp), strokeWidth = 2.dp,
            )
            // The same 8 dp gap in both branches keeps label spacing steady across the swap.
            Spacer(Modifier.width(8.dp))
            Text("Uploading image…")
        } else {
            Icon(
                imageVector = Icons.Default.Image,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(8.dp))
            Text("Add Image (optional)")
        }
    }
}

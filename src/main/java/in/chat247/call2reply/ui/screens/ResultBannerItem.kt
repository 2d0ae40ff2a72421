/*
 * Shows the outcome of an operation as a lazy-list item: a tinted card with a status icon, the
 * message and a close button. The ok flag picks green or red for both the card background and the
 * icon, while resultBanner is the shared state that the close button clears.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `in`.chat247.call2reply.ui.theme.Green34C7
import `in`.chat247.call2reply.ui.theme.RedFF3B30
import `in`.chat247.call2reply.ui.theme.TextDark

/** Green for success / red for failure. The button dismisses the banner. */
class ResultBannerItem(val ok: Boolean, val text: String, val resultBanner: MutableState<Pair<Boolean, String>?>) {

    @Composable
    fun LazyItemScope.Content() {
        // The background is the status colour at 12% opacity, so TextDark text stays readable on a
        // pale tint.
        Card(
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = (if (ok) Green34C7 else RedFF3B30).copy(alpha = 0.12f),
            ),
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null content description makes accessibility services skip the icon, so the
                // status reaches them only through the text.
                Icon(
                    imageVector = if (ok) Icons.Default.CheckCircle else Icons.Default.Error,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (ok) Green34C7 else RedFF3B30,
                )
                Spacer(Modifier.width(8.dp))
                // Weight 1f gives the text all the width left after the icon, spacer and 24dp
                // button, which keeps the button at the row's end.
                Text(text, modifier = Modifier.weight(1f), color = TextDark, fontSize = 13.sp)
                // Only the shared pair is cleared; ok and text here are fixed constructor values.
                IconButton(onClick = { resultBanner.value = null }, modifier = Modifier.size(24.dp)) {
                    Text("×", color = TextDark, fontSize = 18.sp)
                }
            }
        }
    }
}

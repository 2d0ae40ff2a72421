/*
 * Shows a full-width promotional card that calls onNavigate with "subscription" on any tap, the
 * same key the plans row in QuickActionsColumn sends. It keeps no state, and its icon, texts and
 * chevron sit in one row over a faint orange fill.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `in`.chat247.call2reply.ui.theme.Orange500

@Composable internal fun SubscriptionCardItem(onNavigate: (String) -> Unit) {
    // Putting clickable on the Card's own modifier makes the whole card, padding included, one tap
    // target.
    Card(modifier = Modifier.fillMaxWidth().clickable { onNavigate("subscription") },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Orange500.copy(alpha = 0.1f))) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // Both icons have a null contentDescription, so accessibility services skip them and
            // read only the two texts.
            Icon(Icons.Default.Star, null, tint = Orange500)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left after the icons and spacer,
            // which pushes the chevron to the right edge.
            Column(Modifier.weight(1f)) {
                Text("View Plans & Upgrade", fontWeight = FontWeight.Bold)
                Text("Unlock all features", color = Color.Gray, fontSize = 12.sp)
            }
            Icon(Icons.Default.ChevronRight, null, tint = Orange500)
        }
    }
}

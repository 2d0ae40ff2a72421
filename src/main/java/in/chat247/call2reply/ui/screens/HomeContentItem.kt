/*
 * Renders a tappable card that summarises WhatsApp link state from ApiClient.HomeData, where the
 * single flag waConnected picks green or red for the badge, icon and subtitle and also picks the
 * subtitle wording. Tapping passes the route string "whatsapp" to the caller's onNavigate callback
 * and does nothing else. As an extension on LazyItemScope it can only be called where that
 * receiver is in scope, such as inside a lazy list item block.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import `in`.chat247.call2reply.api.ApiClient
import `in`.chat247.call2reply.ui.theme.Green34C7
import `in`.chat247.call2reply.ui.theme.Gray600
import `in`.chat247.call2reply.ui.theme.RedFF3B30
import `in`.chat247.call2reply.ui.theme.TextDark

// WhatsApp connection status card shown as an item of the home list.
@Composable
internal fun LazyItemScope.WhatsAppStatusCard(
    onNavigate: (String) -> Unit,
    d: ApiClient.HomeData,
) {
    // The whole card is clickable, so a tap anywhere, chevron included, calls
    // onNavigate("whatsapp"); what that route opens is decided by the caller.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onNavigate("whatsapp") },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 42dp circular badge uses the status colour at 12% alpha as background, so the
            // full-strength icon tint stands out against it.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background((if (d.waConnected) Green34C7 else RedFF3B30).copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                // The icon's contentDescription is null, so accessibility services learn the
                // connection state only from the subtitle text.
                Icon(
                    Icons.Default.Chat,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = if (d.waConnected) Green34C7 else RedFF3B30,
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all width left after the badge, spacer and chevron,
            // which pushes the chevron to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "WhatsApp",
                    color = TextDark,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // When connected, "+" is prefixed to waPhone, e.g. waPhone "15551234" shows
                // "Connected · +15551234"; waPhone is not read when disconnected.
                Text(
                    if (d.waConnected) "Connected \u00b7 +${d.waPhone}"
                    else "Not connected \u2014 tap to connect",
                    color = if (d.waConnected) Green34C7 else RedFF3B30,
                    fontSize = 12.sp,
                )
            }
            // The chevron stays gray whatever the connection state.
            Icon(
                Icons.Default.ChevronRight,
                contentDescription = null,
                tint = Gray600,
            )
        }
    }
}

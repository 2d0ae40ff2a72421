/*
 * Shows a column of four quick-action entries with inset dividers between them. Each entry gives a
 * fixed route key to the caller's onNavigate callback, so this composable keeps no state and
 * leaves navigation to the caller.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import `in`.chat247.call2reply.ui.theme.Blue0066FF
import `in`.chat247.call2reply.ui.theme.Green34C7
import `in`.chat247.call2reply.ui.theme.Orange500
import `in`.chat247.call2reply.ui.theme.PurpleAF52

/**
 * The order of the calls sets the order on screen, and dividers sit only between entries, so four
 * rows get three dividers.
 */
@Composable internal fun QuickActionsColumn(onNavigate: (String) -> Unit) {
    Column {
        // The keys are plain strings with no check here, so a typo reaches onNavigate unchanged.
        QuickActionRow(Icons.Default.Phone, "Call activity & history", Blue0066FF) { onNavigate("c2r") }
        // Horizontal padding of 16.dp insets each divider from both edges.
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
        QuickActionRow(Icons.AutoMirrored.Filled.Send, "Send bulk WhatsApp messages", Green34C7) { onNavigate("whatsapp") }
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
        QuickActionRow(Icons.Default.Star, "Plans & upgrade", PurpleAF52) { onNavigate("subscription") }
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
        QuickActionRow(Icons.Default.Book, "Setup guide", Orange500) { onNavigate("setup_guide") }
    }
}

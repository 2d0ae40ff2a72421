/*
 * Shows a two-tab bar at the top that switches between the WhatsApp connect screen and the
 * bulk-send screen below it. A single remembered enum value drives both the highlighted tab and
 * which screen is composed.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun WhatsAppTab() {
    // Held with remember, so it survives recomposition but starts again at CONNECT whenever this
    // composable re-enters composition.
    var selected by remember { mutableStateOf(WaSubTab.CONNECT) }

    Column(
        modifier            = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The indicator uses the enum ordinal, so WaSubTab must declare CONNECT and BULK in the
        // same order as the Tab calls below.
        TabRow(selectedTabIndex = selected.ordinal) {
            Tab(
                selected = selected == WaSubTab.CONNECT,
                onClick = { selected = WaSubTab.CONNECT },
                text = { Text("1. Connect") },
                icon = { Icon(Icons.Default.Link, contentDescription = null, modifier = Modifier.height(18.dp)) },
            )
            Tab(
                selected = selected == WaSubTab.BULK,
                onClick = { selected = WaSubTab.BULK },
                text = { Text("2. Bulk Send") },
                icon = { Icon(Icons.Default.Send, contentDescription = null, modifier = Modifier.height(18.dp)) },
            )
        }
        // Only the chosen screen is composed, so switching away drops any remember state held
        // inside the other screen.
        when (selected) {
            WaSubTab.CONNECT -> WhatsAppScreen()
            WaSubTab.BULK -> BulkSendScreen()
        }
    }
}

/*
 * Renders the "send from" card that lets the user pick which connected accounts to send from.
 * Every piece of state is a MutableState owned by the caller. This code reads that state to draw
 * and writes it on taps, setting showAddDlg to true or toggling ids in selectedIds, so the caller
 * decides what happens next. A null account list is treated as loading, an empty one as nothing
 * connected, and anything else as a checkbox list followed by a count line.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `in`.chat247.call2reply.api.ApiClient
import `in`.chat247.call2reply.ui.theme.Gray600
import `in`.chat247.call2reply.ui.theme.Orange500
import `in`.chat247.call2reply.ui.theme.Blue0066FF
import `in`.chat247.call2reply.ui.theme.TextDark

@Composable
internal fun ColumnScope.AccountsCardContent(
    showAddDlg: MutableState<Boolean>,
    accounts: MutableState<List<ApiClient.BulkAccount>?>,
    selectedIds: MutableState<Set<Int>>,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "SEND FROM",
                color = Gray600,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // The button is enabled only while fewer than 10 accounts are present, and a null list
            // counts as 0, so adding stays possible during loading. For example, 9 accounts leaves
            // it enabled and 10 disables it. A tap only raises the flag; showing the dialog is
            // left to the caller.
            TextButton(
                onClick = { showAddDlg.value = true },
                enabled = (accounts.value?.size ?: 0) < 10,
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) {
                Icon(Icons.Default.Add, contentDescription = null, tint = Blue0066FF, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text("Add Account", color = Blue0066FF, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Spacer(Modifier.height(4.dp))

        // The list is read once into a local so the branches below all see the same snapshot and
        // Kotlin can smart-cast it past the null check.
        val accList = accounts.value
        // The null branch must come first, because isEmpty cannot be called on a null list.
        when {
            accList == null -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text("Loading accounts…", color = Gray600, fontSize = 13.sp)
            }
            accList.isEmpty() -> Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Warning, contentDescription = null, tint = Orange500, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(
                    "No WhatsApp connected. Use the Connect tab or tap Add Account.",
                    color = TextDark, fontSize = 13.sp,
                )
            }
            else -> Column {
                // The row itself and its checkbox both toggle selection using identical logic, so
                // tapping the name or the box has the same effect.
                accList.forEach { acc ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // A new set is assigned instead of mutating the old one, so the
                                // state write triggers recomposition. For example, with {1, 3},
                                // tapping id 3 gives {1} and tapping id 5 gives {1, 3, 5}.
                                val now = selectedIds.value
                                selectedIds.value = if (acc.id in now) now - acc.id else now + acc.id
                            },
                    ) {
                        // The new boolean passed to onCheckedChange is ignored. The toggle is
                        // computed from set membership, which keeps it in step with the row click.
                        Checkbox(
                            checked = acc.id in selectedIds.value,
                            onCheckedChange = {
                                val now = selectedIds.value
                                selectedIds.value = if (acc.id in now) now - acc.id else now + acc.id
                            },
                        )
                        Column {
                            Text(acc.name, color = TextDark, fontSize = 14.sp,
                                fontWeight = FontWeight.Medium)
                            // The "+" prefix is added here, and only for a non-empty phone, so an
                            // account without a number never shows a lone "+".
                            if (acc.phone.isNotEmpty()) {
                                Text("+${acc.phone}", color = Gray600, fontSize = 12.sp)
                            }
                        }
                    }
                }
                // The line combines the selection size with the 10-account cap shown by the add
                // button. For example, with 3 accounts and 2 selected it reads "2 of 3 selected ·
                // 3/10 accounts".
                Text(
                    "${selectedIds.value.size} of ${accList.size} selected · " +
                        "${accList.size}/10 accounts",
                    color = Gray600, fontSize = 11.sp,
                    modifier = Modifier.padding(start = 12.dp, top = 2.dp),
                )
            }
        }
    }
}

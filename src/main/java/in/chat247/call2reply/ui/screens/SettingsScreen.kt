/*
 * Draws the account settings page: a profile card filled from values read from Prefs, a card of
 * help links, and a card with log-out and device-removal rows. Each risky row only flips a
 * remembered flag, and a ConfirmDialog drawn after the scrolling Column appears while that flag is
 * true. The confirm and dismiss handlers are built by LogoutAction, RemoveDeviceAction,
 * DismissLogoutDialog and DismissRemoveDialog, which receive the flags, the context, the log-out
 * callback and, for removal, the coroutine scope. The remove row becomes a spinner row whenever
 * the removing flag is true.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `in`.chat247.call2reply.Prefs
import `in`.chat247.call2reply.ui.theme.Blue0066FF
import `in`.chat247.call2reply.ui.theme.Gray600
import `in`.chat247.call2reply.ui.theme.Green34C7
import `in`.chat247.call2reply.ui.theme.Orange500
import `in`.chat247.call2reply.ui.theme.RedFF3B30
import `in`.chat247.call2reply.ui.theme.TextDark

/**
 * Name, email and plan are read from Prefs on every composition, so new values appear only when
 * something else makes this screen recompose.
 */
@Composable
fun SettingsScreen(onLogout: () -> Unit, onGuide: () -> Unit) {
    val ctx = LocalContext.current
    // The screen itself never launches on this scope; it exists only to be handed to
    // RemoveDeviceAction, so that work started from the dialog is tied to this composition.
    val scope = rememberCoroutineScope()
    // These flags use remember rather than rememberSaveable, so an open dialog or a running
    // removal state is lost if the activity is recreated.
    val showLogoutDlg = remember { mutableStateOf(false) }
    val showRemoveDlg = remember { mutableStateOf(false) }
    // Nothing in this function sets removing to true; only RemoveDeviceAction receives it, and it
    // is the only path to the spinner row.
    val removing = remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().background(Color(0xFFF8F9FA)).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        SettingsCard {
            Column(Modifier.padding(20.dp)) {
                Text(Prefs.getUserName(ctx), color = TextDark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(Prefs.getUserEmail(ctx), color = Gray600, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                PlanBadge(Prefs.getUserPlan(ctx), Blue0066FF)
            }
        }
        SettingsCard {
            QuickActionRow(Icons.Default.Book, "Setup guide", Orange500, onGuide)
            HorizontalDivider(Modifier.padding(horizontal = 16.dp))
            // OpenWebsite and OpenWhatsAppHelp are called with the context while this screen
            // composes, and whatever they return is used as the row's click handler.
            QuickActionRow(Icons.Default.Language, "Visit website", Blue0066FF, OpenWebsite(ctx))
            HorizontalDivider(Modifier.padding(horizontal = 16.dp))
            QuickActionRow(Icons.Default.Chat, "Help on WhatsApp", Green34C7, OpenWhatsAppHelp(ctx))
        }
        SettingsCard {
            QuickActionRow(Icons.AutoMirrored.Filled.Logout, "Log out", RedFF3B30) { showLogoutDlg.value = true }
            HorizontalDivider(Modifier.padding(horizontal = 16.dp))
            // While removing is true the remove row is replaced outright, so it cannot be tapped
            // again until the flag goes back to false.
            if (removing.value) {
                Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(22.dp), color = RedFF3B30, strokeWidth = 2.dp)
                    Spacer(Modifier.width(12.dp))
                    Text("Removing this device…", color = Gray600, fontSize = 14.sp)
                }
            } else {
                QuickActionRow(Icons.Default.DeleteForever, "Remove this device", RedFF3B30) { showRemoveDlg.value = true }
            }
        }
    }

    // The dialogs sit outside the Column, so they do not take part in its scroll or its 14 dp
    // spacing, and at most one of them is requested at a time in normal use.
    if (showLogoutDlg.value) ConfirmDialog(
        "Log out?", "Call sync stops on this phone until you log in again.",
        "Yes, log out", LogoutAction(ctx, onLogout, showLogoutDlg), DismissLogoutDialog(showLogoutDlg),
    )
    if (showRemoveDlg.value) ConfirmDialog(
        "Remove this device?", "This phone is removed from your account and logged out.",
        "Remove", RemoveDeviceAction(scope, showRemoveDlg, removing, ctx, onLogout), DismissRemoveDialog(showRemoveDlg),
    )
}

@Composable
private fun SettingsCard(content: @Composable () -> Unit) {
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) { content() }
}

/** Confirm dialog of the two sign-out rows. */
@Composable
private fun ConfirmDialog(title: String, text: String, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // onDismissRequest and the Cancel button share one handler, so tapping outside the dialog or
    // pressing back has the same effect as Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirm, color = RedFF3B30) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

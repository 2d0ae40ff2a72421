/*
 * Builds the bulk WhatsApp send screen, with all its input, selection and dialog state held in
 * remembered Compose state. On first composition it loads sender accounts and then campaigns, and
 * every 15 seconds it refetches campaigns while any of them is unfinished. Pasted numbers become a
 * deduplicated, normalized list, and sending goes through a confirm dialog that calls
 * ApiClient.bulkSend, then clears the inputs and reloads campaigns. Adding an account opens a QR
 * dialog that polls until the account is connected, then reloads accounts, keeping existing picks
 * or picking all of them.
 */
package `in`.chat247.call2reply.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `in`.chat247.call2reply.api.ApiClient
import `in`.chat247.call2reply.ui.theme.Blue0066FF
import `in`.chat247.call2reply.ui.theme.Gray600
import `in`.chat247.call2reply.ui.theme.Green34C7
import `in`.chat247.call2reply.ui.theme.Orange500
import `in`.chat247.call2reply.ui.theme.RedFF3B30
import `in`.chat247.call2reply.ui.theme.TextDark
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Bulk / Campaign WhatsApp sender.
 *
 * Compose a message (+ optional image), add one or more WhatsApp sender
 * accounts (QR-onboarded right here), paste numbers, and send from the
 * selected accounts.
 */
@Composable
fun BulkSendScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Starts as null, and every reader goes through orEmpty, so a null list counts as having no
    // accounts.
    val accounts = remember { mutableStateOf<List<ApiClient.BulkAccount>?>(null) }
    val picked   = remember { mutableStateOf<Set<Int>>(emptySet()) }   // selected account ids
    val campaigns = remember { mutableStateOf<List<ApiClient.BulkCampaign>>(emptyList()) }

    // Compose state
    val message = remember { mutableStateOf("") }
    val rawNumbers = remember { mutableStateOf("") }
    val mediaUrl = remember { mutableStateOf("") }
    val uploading = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val showConfirm = remember { mutableStateOf(false) }
    val showAddAcct = remember { mutableStateOf(false) }
    // First value true means success styling and false means error styling; null removes the
    // banner item from the list.
    val bannerMsg = remember { mutableStateOf<Pair<Boolean, String>?>(null) } // ok, text

    // Recomputed only when the raw text changes. For example, "98765 43210, +91-9876543210;123"
    // splits into three parts with digits 9876543210, 919876543210 and 123, and the last is
    // dropped for being shorter than 10 digits; distinct runs after normalizeMobile, so two
    // spellings that normalize to the same value count once.
    val numbers = remember(rawNumbers.value) {
        rawNumbers.value.split('\n', ',', ';')
            .map { it.filter(Char::isDigit) }
            .filter { it.length >= 10 }
            .map { ApiClient.normalizeMobile(it) }
            .distinct()
    }
    // 50 sends per selected account
    val sendCap = picked.value.size * 50

    // GetContent hands back a null uri when the picker is cancelled, and then nothing changes;
    // uploading is set before launching so the busy state shows at once, and the upload is given
    // the states it must update.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            uploading.value = true
            scope.launch {
                uploadImageEffect(ctx, uri, uploading, mediaUrl, bannerMsg)
            }
        }
    }

    // initial load + campaign auto-refresh while any is in progress
    LaunchedEffect(Unit) {
        // Both loads run one after the other in the same coroutine, so accounts and picks are in
        // place before campaigns are fetched.
        refreshAccounts(ctx, accounts, picked)
        refreshCampaigns(ctx, campaigns)
        // The loop lasts as long as this screen stays composed, and LaunchedEffect cancels it when
        // the screen leaves.
        while (true) {
            delay(15_000)
            // Status below 2 is the not-finished case (Queued or Sending in CampaignRow); once all
            // campaigns are finished the loop keeps waiting but makes no calls.
            if (campaigns.value.any { it.status < 2 }) refreshCampaigns(ctx, campaigns)
        }
    }

    LazyColumn(
        Modifier.fillMaxSize().background(Color(0xFFF8F9FA)),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The pair is destructured so the banner gets its ok flag and text, and also the state it
        // can clear.
        bannerMsg.value?.let { (ok, text) ->
            item { with(ResultBannerItem(ok, text, bannerMsg)) { Content() } }
        }

        // ── Accounts ──
        item { with(AccountsItem(showAddAcct, accounts, picked)) { Content() } }

        // ── Compose ──
        item {
            // Passes the compose-section states and the image launcher to BulkSendCardItem, then
            // invokes the result with this lazy item scope.
            BulkSendCardItem(numbers, sendCap, message, mediaUrl, uploading, pickImage, rawNumbers, picked, sending, showConfirm)(this)
        }

        // ── Campaigns ──
        item {
            CampaignsHeader(scope, ctx, campaigns)
        }
        if (campaigns.value.isEmpty()) {
            item { EmptyCampaigns() }
        } else {
            // Rows are looked up by index in the current list on each composition.
            items(campaigns.value.size) { i -> CampaignRow(campaigns.value[i]) }
        }

        item { Spacer(Modifier.height(20.dp)) }
    }

    // ── Confirm send ──
    if (showConfirm.value) {
        // Only accounts whose id is still picked are named in the confirmation text.
        val fromNames = accounts.value.orEmpty().filter { it.id in picked.value }
            .joinToString(transform = BulkAccountName)
        AlertDialog(
            onDismissRequest = { showConfirm.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showConfirm.value = false
                    sending.value = true
                    bannerMsg.value = null
                    scope.launch {
                        // The recipients go as one newline-joined string of the already normalized
                        // numbers, and the senders as the picked account ids.
                        val r = ApiClient.bulkSend(
                            ctx, message.value, numbers.joinToString("\n"), picked.value.toList(), "", mediaUrl.value
                        )
                        // Cleared before the result is checked, so the busy state ends on both
                        // success and failure.
                        sending.value = false
                        // The banner shows the recipient count the server queued.
                        if (r.success) {
                            bannerMsg.value = true to
                                ("Campaign queued — ${r.recipients} message(s), sending gradually in the background. Track progress below.")
                            // Inputs are wiped only on success, so a failed send keeps the
                            // message, numbers and image for another try; the account picks are
                            // kept either way.
                            message.value = ""; rawNumbers.value = ""; mediaUrl.value = ""
                            refreshCampaigns(ctx, campaigns)
                        } else {
                            bannerMsg.value = false to r.message
                        }
                    }
                }) { Text("Send", color = Blue0066FF, fontWeight = FontWeight.SemiBold) }
            },
            dismissButton = {
                TextButton(onClick = { showConfirm.value = false }) { Text("Cancel") }
            },
            title = { Text("Send campaign?") },
            text = {
                Text(
                    "This will send your message" +
                        (if (mediaUrl.value.isNotEmpty()) " with image" else "") +
                        " to ${numbers.size} number${if (numbers.size != 1) "s" else ""} from: $fromNames."
                )
            }
        )
    }

    // ── Add WhatsApp account (QR onboarding) ──
    if (showAddAcct.value) {
        AddAccountDialog(
            onDismiss = { showAddAcct.value = false },
            onConnected = {
                showAddAcct.value = false
                scope.launch { refreshAccounts(ctx, accounts, picked) }
            }
        )
    }
}

/**
 * Reloads the account list and then reconciles the selection with it. For example, with picks {1,
 * 2} and the server returning ids 2 and 3, the picks become {2}; with no picks, all of {2, 3} are
 * picked. If the intersection comes out empty, the next refresh picks every account again.
 */
internal suspend fun refreshAccounts(
    ctx: Context,
    accounts: androidx.compose.runtime.MutableState<List<ApiClient.BulkAccount>?>,
    picked: androidx.compose.runtime.MutableState<Set<Int>>
) {
    // Assigned first because the id set below is derived from the new list.
    accounts.value = ApiClient.getBulkAccounts(ctx)
    // keep previous selections that still exist, else select all
    val ids = accounts.value.orEmpty().map { it.id }.toSet()
    picked.value = if (picked.value.isEmpty()) ids else picked.value.intersect(ids)
}

internal suspend fun refreshCampaigns(
    ctx: Context,
    campaigns: androidx.compose.runtime.MutableState<List<ApiClient.BulkCampaign>>
) {
    // Replaces the whole list with the server's copy instead of merging it.
    campaigns.value = ApiClient.getBulkCampaigns(ctx)
}

/** Onboard a new WhatsApp sender in-app: start (QR) → show QR → wait for scan. */
@Composable
private fun AddAccountDialog(onDismiss: () -> Unit, onConnected: () -> Unit) {
    val ctx = LocalContext.current
    val name = remember { mutableStateOf<String?>(null) }
    val qr = remember { mutableStateOf<String?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val connected = remember { mutableStateOf(false) }

    // Runs once per dialog showing; closing the dialog leaves the composition and cancels the
    // polling.
    LaunchedEffect(Unit) {
        val (iname, ierr) = ApiClient.addBulkAccount(ctx)
        // A null name means onboarding could not start, so the error is shown and no polling
        // happens.
        if (iname == null) { err.value = ierr; return@LaunchedEffect }
        name.value = iname
        // Poll: refresh QR every ~45s and check connection every 3s.
        var tick = 0
        while (!connected.value) {
            // tick grows by one every 3 seconds, so the check tick % 15 == 0 refetches the QR
            // about every 45 seconds, and it is also fetched on each pass until a first QR
            // arrives.
            if (qr.value == null || tick % 15 == 0) {
                val q = ApiClient.waQr(ctx, iname)
                // A failed fetch keeps the previously shown QR instead of blanking it.
                if (q != null) qr.value = q
            }
            if (ApiClient.checkBulkAccount(ctx, iname) == "connected") {
                connected.value = true
                // Set before the callback so the loop condition also ends polling, and the parent
                // then closes the dialog and reloads accounts.
                onConnected()
                break
            }
            delay(3000)
            tick++
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Add WhatsApp account") },
        text = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // An error takes priority over everything else, and the spinner shows only until
                // the first QR arrives.
                when {
                    err.value != null -> Text(err.value!!, color = RedFF3B30)
                    qr.value == null -> {
                        CircularProgressIndicator()
                        Spacer(Modifier.height(12.dp))
                        Text("Preparing QR code…", color = Gray600, fontSize = 13.sp)
                    }
                    else -> {
                        // Decoded once per new QR string. substringAfter returns the whole string
                        // when there is no "base64," marker, so plain base64 also works; bad
                        // base64 or unreadable image bytes leave bmp null.
                        val bmp = remember(qr.value) {
                            runCatching {
                                val b64 = qr.value!!.substringAfter("base64,")
                                val bytes = Base64.decode(b64, Base64.DEFAULT)
                                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                            }.getOrNull()
                        }
                        // Without a decodable bitmap the image is skipped, but the instructions
                        // and the waiting indicator still show.
                        if (bmp != null) {
                            Image(
                                bitmap = bmp.asImageBitmap(),
                                contentDescription = "WhatsApp QR",
                                modifier = Modifier.size(220.dp)
                            )
                        }
                        Spacer(Modifier.height(10.dp))
                        Text(
                            "On the phone with this WhatsApp:\n" +
                                "Settings → Linked Devices → Link a Device, then scan this code.",
                            color = Gray600, fontSize = 12.sp, lineHeight = 17.sp
                        )
                        Spacer(Modifier.height(6.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(12.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(6.dp))
                            Text("Waiting for scan…", color = Gray600, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    )
}

@Composable
private fun CampaignRow(c: ApiClient.BulkCampaign) {
    // Order matters: Failed is checked before Done and applies only when nothing was sent. For
    // example, status 2 with 0 sent and 5 failed is Failed, while 3 sent and 2 failed is Done; any
    // status other than 1 or 2 shows as Queued.
    val (label, color) = when {
        c.status == 2 && c.failed > 0 && c.sent == 0 -> "Failed" to RedFF3B30
        c.status == 2 -> "Done" to Green34C7
        c.status == 1 -> "Sending" to Blue0066FF
        else -> "Queued" to Orange500
    }
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // An empty name falls back to the word "Campaign".
                Text(c.name.ifEmpty { "Campaign" }, fontSize = 14.sp, color = TextDark,
                    fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(2.dp))
                // Reads like "12/50 sent · 3 failed · " followed by the creation time, and the
                // failed part appears only when the failed count is above zero.
                Text(
                    "${c.sent}/${c.total} sent" +
                        (if (c.failed > 0) " · ${c.failed} failed" else "") +
                        " · ${formatDate(c.created)}",
                    color = Gray600, fontSize = 12.sp
                )
            }
            Box(
                Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(color.copy(alpha = 0.12f))
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            ) { Text(label, color = color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }
        }
    }
}

/**
 * The input is in seconds, so it is multiplied by 1000 for Date; zero or negative values give an
 * empty string. A new formatter is built on each call and uses the device locale for month names.
 */
private fun formatDate(epochSec: Long): String {
    if (epochSec <= 0) return ""
    val sdf = SimpleDateFormat("d MMM HH:mm", Locale.getDefault())
    return sdf.format(Date(epochSec * 1000))
}

@Composable
private fun CampaignsHeader(
    scope: kotlinx.coroutines.CoroutineScope,
    ctx: Context,
    campaigns: androidx.compose.runtime.MutableState<List<ApiClient.BulkCampaign>>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Campaigns", color = TextDark, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f))
        // Launches in the screen's coroutine scope and invokes RefreshCampaignsOnLaunch with the
        // new coroutine's scope.
        TextButton(onClick = { scope.launch { RefreshCampaignsOnLaunch(ctx, campaigns)(this) } }) {
            Text("Refresh", color = Blue0066FF, fontSize = 13.sp)
        }
    }
}

@Composable
private fun EmptyCampaigns() {
    Text("No campaigns yet. Your sent campaigns appear here.", color = Gray600, fontSize = 13.sp)
}

/*
 * Shows the WhatsApp linking screen, driven by flows on WhatsAppViewModel that are collected as
 * Compose state. On first entry it asks the view model to verify the live status. It then switches
 * on the state: a spinner while loading, a connected card with a disconnect button, or, when
 * disconnected, an error with Retry or a two-tab connect view. The connect view offers a QR image
 * that arrives as base64, or a phone-number pairing code with a live countdown. Every action goes
 * back to the view model through lambdas, so the composables themselves hold only the selected tab
 * and the typed number.
 */
package `in`.chat247.call2reply.ui.screens

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import `in`.chat247.call2reply.ui.theme.Green500
import `in`.chat247.call2reply.ui.theme.Red500
import `in`.chat247.call2reply.ui.theme.Blue0066FF
import kotlinx.coroutines.delay

/** Name to show for the linked account, falling back to the phone number. */
fun waDisplayName(name: String, phone: String): String = when {
    // A name of "~" counts as no name. For example, name "~" with phone "15550001" yields
    // "+15550001", and a blank name with a blank phone yields "Connected Instance".
    name.isNotBlank() && name != "~" -> name
    phone.isNotBlank() -> "+$phone"
    else -> "Connected Instance"
}

/** Counts down to an absolute wall-clock expiry (updated once per second). */
@Composable
private fun rememberCountdownSeconds(expiresAtMillis: Long): Int {
    // Keyed on the expiry, so a new expiry (for example after Resend) gets a fresh counter. The
    // value is 0 until the effect's first pass writes the real figure.
    var remaining by remember(expiresAtMillis) { mutableIntStateOf(0) }
    // The effect restarts whenever the expiry changes, which cancels the previous loop so two
    // loops never write the same state.
    LaunchedEffect(expiresAtMillis) {
        while (true) {
            // Integer division truncates toward zero: an expiry 45,500 ms ahead gives 45. A past
            // or zero expiry gives a negative figure, which is clamped to 0.
            val left = ((expiresAtMillis - System.currentTimeMillis()) / 1000L).toInt().coerceAtLeast(0)
            remaining = left
            // Stopping at zero ends the ticking. Only a new expiry value starts it again.
            if (left <= 0) break
            // Each pass recomputes from the wall clock rather than decrementing, so a late wake-up
            // skips seconds instead of drifting.
            delay(1_000)
        }
    }
    return remaining
}

/**
 * The default viewModel() returns the instance scoped to the current owner, so recompositions and
 * returns to this screen reuse the same view model and its flows.
 */
@Composable
fun WhatsAppScreen(vm: WhatsAppViewModel = viewModel()) {
    val state       by vm.state.collectAsState()
    val phone       by vm.phone.collectAsState()
    val waName      by vm.waName.collectAsState()
    val qrBase64    by vm.qrBase64.collectAsState()
    val pairingCode by vm.pairingCode.collectAsState()
    val pairingExpiresAt by vm.pairingExpiresAt.collectAsState()
    val pairingFailCount by vm.pairingFailCount.collectAsState()
    val busy        by vm.busy.collectAsState()
    val error       by vm.error.collectAsState()

    // Keyed on Unit, so this runs once each time the screen enters composition, not on
    // recomposition. Navigating away and back runs it again.
    LaunchedEffect(Unit) { vm.verifyLiveStatus() }

    Column(
        modifier              = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        horizontalAlignment   = Alignment.CenterHorizontally,
        verticalArrangement   = Arrangement.spacedBy(16.dp)
    ) {
        Spacer(Modifier.height(8.dp))
        Text("WhatsApp Connect", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(
            "Connect YOUR WhatsApp to send automated replies when calls are received",
            style     = MaterialTheme.typography.bodySmall,
            color     = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )

        // Any WaState value not matched below renders nothing beneath the header.
        when (state) {
            WaState.LOADING -> {
                Spacer(Modifier.height(32.dp))
                CircularProgressIndicator()
                Text("Checking connection…", style = MaterialTheme.typography.bodySmall,
                     color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            WaState.CONNECTED -> ConnectedView(
                phone    = phone,
                name     = waName,
                busy     = busy,
                onDisconnect = { vm.disconnect() }
            )

            WaState.DISCONNECTED -> {
                if (error != null) {
                    // The fallback is needed because error is a delegated property, which Kotlin
                    // cannot smart-cast after the null check.
                    Text(error ?: "", color = Red500, style = MaterialTheme.typography.bodySmall,
                         textAlign = TextAlign.Center)
                    // Retry calls checkStatus, not the verifyLiveStatus used on entry.
                    Button(onClick = { vm.checkStatus() }) { Text("Retry") }
                } else {
                    ConnectView(
                        busy             = busy,
                        qrBase64         = qrBase64,
                        pairingCode      = pairingCode,
                        pairingExpiresAt = pairingExpiresAt,
                        pairingFailCount = pairingFailCount,
                        onInitQr         = { vm.initQr() },
                        onPairing        = { vm.requestPairing(it) },
                        onResendPairing  = { vm.resendPairing() },
                        onRefresh        = { vm.checkStatus() }
                    )
                }
            }

            else -> {}
        }
    }
}

@Composable
private fun ConnectedView(phone: String, name: String, busy: Boolean, onDisconnect: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors   = CardDefaults.cardColors(containerColor = Green500.copy(alpha = 0.08f))
    ) {
        Column(
            modifier            = Modifier.padding(20.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Icon(Icons.Filled.CheckCircle, null, modifier = Modifier.size(56.dp), tint = Green500)
            Text("WhatsApp Connected", color = Green500, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The secondary number line appears only when the title is a real name. Name "Ann"
            // with phone "15550001" shows both "Ann" and "+15550001". A blank name already puts
            // "+15550001" in the title, so the second line is skipped.
            val displayName = waDisplayName(name, phone)
            Text(displayName, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            if (phone.isNotEmpty() && displayName != "+$phone") {
                Text("+$phone", style = MaterialTheme.typography.bodyMedium,
                     color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }

    Text(
        "Automated replies will be sent from this number when calls are received.",
        style     = MaterialTheme.typography.bodySmall,
        color     = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center
    )

    // Disabled while busy so a second tap cannot issue another disconnect while one is in flight;
    // the spinner replaces nothing, it is added before the label.
    OutlinedButton(
        onClick  = onDisconnect,
        modifier = Modifier.fillMaxWidth(),
        enabled  = !busy,
        colors   = ButtonDefaults.outlinedButtonColors(contentColor = Red500)
    ) {
        if (busy) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Red500, strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text("Disconnect WhatsApp")
    }
}

@Composable
private fun ConnectView(
    busy: Boolean,
    qrBase64: String?,
    pairingCode: String?,
    pairingExpiresAt: Long,
    pairingFailCount: Int,
    onInitQr: () -> Unit,
    onPairing: (String) -> Unit,
    onResendPairing: () -> Unit,
    onRefresh: () -> Unit
) {
    // Both values use plain remember. They reset whenever ConnectView leaves composition, for
    // example when an error replaces it, and also on configuration changes.
    var tab        by remember { mutableStateOf(WaTab.QR) }
    var phoneNumber by remember { mutableStateOf("") }

    // The selected index comes from the enum ordinal, so WaTab must declare QR before PAIRING to
    // match the order of the tabs below.
    TabRow(selectedTabIndex = tab.ordinal) {
        Tab(selected = tab == WaTab.QR,      onClick = { tab = WaTab.QR },      text = { Text("Scan QR") },
            icon = { Icon(Icons.Filled.Search, null) })
        Tab(selected = tab == WaTab.PAIRING, onClick = { tab = WaTab.PAIRING }, text = { Text("Pairing Code") },
            icon = { Icon(Icons.Filled.Phone, null) })
    }

    Spacer(Modifier.height(4.dp))

    when (tab) {
        WaTab.QR -> QrTab(
            busy     = busy,
            qrBase64 = qrBase64,
            onInit   = onInitQr,
            onRefresh = onRefresh
        )

        WaTab.PAIRING -> PairingTab(
            busy             = busy,
            phoneNumber      = phoneNumber,
            pairingCode      = pairingCode,
            pairingExpiresAt = pairingExpiresAt,
            pairingFailCount = pairingFailCount,
            onPhoneChange    = { phoneNumber = it },
            onRequest        = { onPairing(phoneNumber) },
            onResend         = onResendPairing,
            onTryQr          = { tab = WaTab.QR; onInitQr() }
        )
    }
}

@Composable
private fun QrTab(busy: Boolean, qrBase64: String?, onInit: () -> Unit, onRefresh: () -> Unit) {
    // Whether instructions or the generate button appear depends only on whether a payload is
    // present, not on whether it decodes.
    if (qrBase64 != null) {
        // Decode once per payload; a malformed payload just shows no image.
        val bitmap = remember(qrBase64) {
            try {
                val bytes = Base64.decode(qrBase64, Base64.DEFAULT)
                // decodeByteArray returns null for bytes that are not an image. Invalid base64
                // makes Base64.decode throw, which the catch turns into null.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            } catch (e: Exception) {
                null
            }
        }
        // An undecodable payload still shows the instructions and the Refresh button, just with no
        // image.
        if (bitmap != null) {
            Image(
                bitmap          = bitmap,
                contentDescription = "QR Code",
                modifier        = Modifier
                    .size(220.dp)
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant,
                            MaterialTheme.shapes.medium),
                contentScale    = ContentScale.Fit
            )
        }
        Text(
            "Open WhatsApp → ⋮ → Linked Devices → Link a Device → scan this code",
            style     = MaterialTheme.typography.bodySmall,
            color     = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        // Nothing here refreshes on a timer. A new payload from the view model changes qrBase64,
        // and the remember key then decodes it again.
        Text(
            "QR auto-refreshes every 20 seconds",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        OutlinedButton(onClick = onRefresh) {
            Icon(Icons.Filled.Refresh, null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(4.dp))
            Text("Refresh Status")
        }
    } else {
        Text(
            "Scan a QR code with your WhatsApp to link this device and send automated replies.",
            style     = MaterialTheme.typography.bodyMedium,
            color     = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        // Disabled while busy so repeated taps do not start several QR requests. The spinner sits
        // beside the label rather than replacing it.
        Button(onClick = onInit, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp),
                    color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            }
            Text("Generate QR Code")
        }
    }
}

@Composable
private fun PairingTab(
    busy: Boolean,
    phoneNumber: String,
    pairingCode: String?,
    pairingExpiresAt: Long,
    pairingFailCount: Int,
    onPhoneChange: (String) -> Unit,
    onRequest: () -> Unit,
    onResend: () -> Unit,
    onTryQr: () -> Unit
) {
    Text("Enter your WhatsApp number to get a pairing code — no need to scan anything.",
         style     = MaterialTheme.typography.bodyMedium,
         color     = MaterialTheme.colorScheme.onSurfaceVariant,
         textAlign = TextAlign.Center)

    // The text is stored exactly as typed, including spaces, plus signs or dashes. The same raw
    // string is later passed to requestPairing.
    OutlinedTextField(
        value         = phoneNumber,
        onValueChange = onPhoneChange,
        modifier      = Modifier.fillMaxWidth(),
        label         = { Text("Your WhatsApp Number") },
        placeholder   = { Text("910000000000  (country code + number)") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        singleLine    = true
    )

    if (pairingCode != null) {
        // ── A code has been issued: show it with its countdown ──
        val remainingSec = rememberCountdownSeconds(pairingExpiresAt)
        // An expiry of 0 or one already past counts as expired on the first frame, and so does any
        // code before the countdown's first pass.
        val expired = remainingSec <= 0

        Card(modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Blue0066FF.copy(alpha = 0.08f))) {
            Column(modifier = Modifier.padding(20.dp).fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Your Pairing Code", style = MaterialTheme.typography.labelMedium, color = Blue0066FF)
                Text(pairingCode, fontSize = 34.sp, fontWeight = FontWeight.Bold, color = if (expired) Blue0066FF.copy(alpha = 0.4f) else Blue0066FF,
                     letterSpacing = 4.sp)
                Text(if (expired) "Code expired — tap Resend for a new one" else "Expires in ${remainingSec}s",
                     style = MaterialTheme.typography.bodySmall,
                     color = if (expired) Red500 else Blue0066FF)
                Text("Open WhatsApp → ⋮ → Linked Devices → Link with phone number → enter this code",
                     style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
            }
        }

        // Resend is blocked only by busy, not by expiry, so a still-valid code can also be
        // replaced.
        OutlinedButton(
            onClick  = onResend,
            modifier = Modifier.fillMaxWidth(),
            enabled  = !busy
        ) {
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            } else {
                Icon(Icons.Filled.Refresh, null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
            }
            Text("Resend Code")
        }

        // When the code has expired the waiting hint becomes empty text, because the expiry
        // message in the card already tells the user to resend.
        Text(if (expired) "" else "Waiting for you to enter the code in WhatsApp…",
             style     = MaterialTheme.typography.bodySmall,
             color     = MaterialTheme.colorScheme.onSurfaceVariant)

        // After repeated pairing failures, offer the QR tab as a way out.
        if (pairingFailCount >= 2) {
            // The failure count is checked only inside this branch, so the QR escape appears only
            // while a pairing code is on screen.
            Card(modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                Column(modifier = Modifier.padding(16.dp).fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Still not linking? Pairing codes can be finicky — try scanning a QR code instead.",
                         style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
                    Button(onClick = onTryQr, modifier = Modifier.fillMaxWidth()) { Text("Try QR Code instead") }
                }
            }
        }
    } else {
        // ── No code issued yet ────────────────────────────────
        val canRequest = !busy && phoneNumber.filter { it.isDigit() }.length >= 10
        // canRequest counts digits only. "+1 (555) 000-1234" has 11 digits and enables the button,
        // while "555-0001" has 7 and does not. The formatting characters are still sent with the
        // request.
        Button(
            onClick  = onRequest,
            modifier = Modifier.fillMaxWidth(),
            enabled  = canRequest
        ) {
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp),
                    color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            }
            Text("Send Pairing Code")
        }
    }
}

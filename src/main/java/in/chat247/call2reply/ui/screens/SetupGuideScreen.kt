/*
 * Shows a fixed, read-only onboarding guide: a header row with a back button and a lazily built
 * list of six step cards taken from a constant list. The screen holds no state and makes no calls
 * other than invoking onBack. Each card gets its number, title, description, tips, icon and accent
 * colour from one GuideStep entry, and the accent colour is used for both the icon and its tinted
 * circle.
 */
package `in`.chat247.call2reply.ui.screens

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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `in`.chat247.call2reply.ui.theme.Blue0066FF
import `in`.chat247.call2reply.ui.theme.Gray600
import `in`.chat247.call2reply.ui.theme.Green34C7
import `in`.chat247.call2reply.ui.theme.Orange500
import `in`.chat247.call2reply.ui.theme.PurpleAF52
import `in`.chat247.call2reply.ui.theme.RedFF3B30
import `in`.chat247.call2reply.ui.theme.TextDark

/**
 * The number given to each GuideStep is shown as written and is not derived from the step's
 * position, so moving or inserting a step means renumbering the entries by hand. The list is built
 * once, when the file is first loaded.
 */
private val guideSteps = listOf(
    GuideStep(1, "Allow the permissions",
        "Call2Reply reads the phone state and the call log to notice each call that ends.",
        listOf("Allow Phone, Call log and Notifications when asked", "If you said no, open App settings → Permissions"),
        Icons.Default.Security, Blue0066FF),
    GuideStep(2, "Connect WhatsApp",
        "Link the WhatsApp number that sends your replies, from the WhatsApp tab.",
        listOf("Scan the QR code from WhatsApp → Linked devices", "Or use the pairing code with your phone number"),
        Icons.Default.Chat, Green34C7),
    GuideStep(3, "Set the automatic reply",
        "On your panel's website, turn on the automatic reply and write the WhatsApp message callers get.",
        listOf("Log in on the panel with the same username", "Numbers that must never get it can be excluded in Call2Reply → Call Settings"),
        Icons.Default.SmartToy, PurpleAF52),
    GuideStep(4, "Make a test call",
        "Call this phone from another number and end the call.",
        listOf("The call shows in Call2Reply → History within 30 seconds", "The caller receives your reply on WhatsApp"),
        Icons.Default.Phone, Orange500),
    GuideStep(5, "Turn off battery optimisation",
        "Let Call2Reply run in the background so calls are noticed while the screen is off.",
        listOf("Settings → Apps → Call2Reply → Battery → Unrestricted"),
        Icons.Default.BatteryFull, RedFF3B30),
    GuideStep(6, "Allow auto-start",
        "Some phones stop apps from starting after a restart; allow Call2Reply to auto-start.",
        listOf("Look for Auto-start or Auto-launch in your phone's settings or security app"),
        Icons.Default.PlayArrow, Blue0066FF),
)

@Composable
fun SetupGuideScreen(onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().background(Color(0xFFF8F9FA))) {
        // The header is outside the LazyColumn, so it stays fixed while the steps scroll beneath
        // it.
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = TextDark) }
            Text("Setup guide", color = TextDark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        // The 16 dp content padding goes inside the scrolling area, so the first and last cards
        // keep their margin without being clipped at the list edges.
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // No key is given because the list never changes while the screen is shown; only the
            // cards that are on screen are composed.
            items(guideSteps) { GuideStepCard(it) }
        }
    }
}

@Composable
private fun GuideStepCard(step: GuideStep) {
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Row(Modifier.padding(16.dp)) {
            // The circle uses the step colour at 12 percent alpha behind an icon in the full
            // colour, so every step takes one colour and gets a matching pale badge.
            Box(
                Modifier.size(42.dp).clip(CircleShape).background(step.color.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) { Icon(step.icon, null, Modifier.size(22.dp), tint = step.color) }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the width left after the 42 dp badge and the 12 dp
            // spacer, so long titles and tips wrap instead of pushing the card wider.
            Column(Modifier.weight(1f)) {
                // For the first entry this label reads "Step 1", in the step colour.
                Text("Step ${step.number}", color = step.color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Text(step.title, color = TextDark, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(step.description, color = Gray600, fontSize = 13.sp, lineHeight = 18.sp)
                // Each tip becomes its own bulleted line with a 4 dp gap above it; a step with an
                // empty tips list ends with its description.
                step.tips.forEach { Text("• $it", color = TextDark, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp)) }
            }
        }
    }
}

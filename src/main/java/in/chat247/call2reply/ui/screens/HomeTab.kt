/*
 * The home dashboard fetches its data once through ApiClient.getHome and shows a spinner, an error
 * with a retry button, or a list of cards built from that data. On first composition it may also
 * raise a one-time dialog about battery optimisation, guarded by a flag in Prefs and by
 * PowerManager's answer. The card items receive the loaded data and a navigation callback that
 * takes route strings. PlanBadge, HomeStatCard and QuickActionRow are small shared building blocks
 * for such cards.
 */
package `in`.chat247.call2reply.ui.screens

import android.content.Context
import android.os.PowerManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `in`.chat247.call2reply.Prefs
import `in`.chat247.call2reply.api.ApiClient
import `in`.chat247.call2reply.ui.theme.Gray600
import `in`.chat247.call2reply.ui.theme.TextDark
import kotlinx.coroutines.launch

@Composable
fun HomeTab(onNavigate: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is null both before the first load and after a failed one, so loading is what tells the
    // two apart.
    var data by remember { mutableStateOf<ApiClient.HomeData?>(null) }
    var loading by remember { mutableStateOf(true) }
    // It is kept as a MutableState object, not a delegated property, so the state itself can be
    // handed to the dialog's handler objects.
    val showBatteryDialog = remember { mutableStateOf(false) }

    // This stores whatever getHome returns, null included, and then always clears loading, so a
    // null result lands on the error view.
    suspend fun refresh() {
        data = ApiClient.getHome(ctx)
        loading = false
    }

    // Keyed on Unit, it runs once each time HomeTab enters composition, doing the battery check
    // first and then the first load.
    LaunchedEffect(Unit) {
        // Asked once ever, and only while the system may still stop the app in the background.
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The flag is written before the dialog opens, so it never appears again, even if the user
        // dismisses it or the app is killed while it is up.
        if (!Prefs.isBatteryDialogShown(ctx) && !pm.isIgnoringBatteryOptimizations(ctx.packageName)) {
            Prefs.markBatteryDialogShown(ctx)
            showBatteryDialog.value = true
        }
        // The dialog can already show over the spinner while this load is still running.
        refresh()
    }

    // A local copy is needed because a delegated property can't be smart-cast to non-null inside
    // the branches below.
    val d = data
    if (loading) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    } else if (d == null) {
        Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
            Text("Couldn't load your dashboard", color = Gray600)
            Spacer(Modifier.height(12.dp))
            // Setting loading first brings the spinner back at once. The fetch then runs in the
            // composition's scope and is cancelled if HomeTab leaves composition.
            Button(onClick = { loading = true; scope.launch { refresh() } }) { Text("Retry") }
        }
    } else {
        LazyColumn(
            Modifier.fillMaxSize().background(Color(0xFFF8F9FA)),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item { with(HomeItemContent(d, onNavigate)) { Content() } }
            item { WhatsAppStatusCard(onNavigate, d) }
            item { HomeStatsItem(d) }
            item {
                Card(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                ) { QuickActionsColumn(onNavigate) }
            }
            item { SubscriptionCardItem(onNavigate) }
        }
    }

    // The dialog is drawn after whichever branch is active, so it shows in the loading, error and
    // loaded states alike.
    if (showBatteryDialog.value) {
        AlertDialog(
            onDismissRequest = BatteryDialogDismiss(showBatteryDialog),
            title = { Text("Keep Call2Reply running") },
            text = { Text("Battery optimisation can stop Call2Reply from noticing calls while the screen is off. Let it run in the background?") },
            confirmButton = { TextButton(onClick = BatteryOptimizationRequest(ctx, showBatteryDialog)) { Text("Allow") } },
            dismissButton = { TextButton(onClick = BatteryDialogDismiss(showBatteryDialog)) { Text("Not now") } },
        )
    }
}

/** Small rounded label on the greeting card, white text on the given colour. */
@Composable
internal fun PlanBadge(text: String, color: Color) {
    // clip comes before background, so the colour follows the rounded corners. The padding after
    // them insets the text inside the colour.
    Box(
        Modifier.clip(RoundedCornerShape(20.dp)).background(color)
            .padding(horizontal = 10.dp, vertical = 4.dp)
    ) { Text(text, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
}

/** One cell of the home stats grid: tinted icon, value, label. */
@Composable
internal fun HomeStatCard(label: String, value: String, icon: ImageVector, color: Color, modifier: Modifier) {
    // The caller's modifier sets the card's size, so a row of these can share the width.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(14.dp)) {
            // The icon is decorative, so screen readers read the value and label instead.
            Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(22.dp))
            Spacer(Modifier.height(8.dp))
            Text(value, color = TextDark, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(label, color = Gray600, fontSize = 12.sp)
        }
    }
}

/** One tappable row of the quick actions card. */
@Composable
internal fun QuickActionRow(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area also takes taps, not only the icon and
    // text.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(12.dp))
        // weight(1f) stretches the label, which pushes the chevron to the far end.
        Text(label, color = TextDark, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = Gray600)
    }
}

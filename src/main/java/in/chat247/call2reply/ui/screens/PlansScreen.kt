/*
 * Shows a subscription plan picker. PlansScreen fetches plan data once through ApiClient.getPlans,
 * then shows a spinner, a retry panel when the result is null, or the plan list. The
 * monthly/yearly choice lives in PlansScreen and flows down to PlansContent, which draws the cycle
 * tabs and one NativePlanCard per plan. Each card's upgrade button calls back up to openCheckout
 * with that plan's ids, and openCheckout opens an SSO URL that carries the token and an encoded
 * upgrade path. Feature bullets come from planFeatures, which reads the plan's callsync flag and
 * name.
 */
package `in`.chat247.call2reply.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `in`.chat247.call2reply.Prefs
import `in`.chat247.call2reply.api.ApiClient
import `in`.chat247.call2reply.ui.theme.Blue0066FF
import `in`.chat247.call2reply.ui.theme.Gray600
import `in`.chat247.call2reply.ui.theme.Green34C7
import `in`.chat247.call2reply.ui.theme.TextDark
import java.net.URLEncoder
import kotlinx.coroutines.launch

@Composable
fun PlansScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // data is null both before the first fetch and after a fetch that returns null, so loading is
    // what tells those two states apart.
    var data by remember { mutableStateOf<ApiClient.PlansData?>(null) }
    var loading by remember { mutableStateOf(true) }
    // The cycle is kept here so that card prices and the checkout path read the same value.
    var annual by remember { mutableStateOf(false) }

    // data is set before loading is cleared, so the first frame after the spinner already has the
    // fetched result or null. Only the Retry button sets loading back to true.
    suspend fun refresh() {
        data = ApiClient.getPlans(ctx)
        loading = false
    }

    // ── Upgrade checkout (SSO) ────────────────────────────────────────────────
    // Open the server's checkout page for the chosen plan(s) + billing cycle
    // through the mobile SSO link.
    fun openCheckout(planIds: String) {
        // If the stored API token is empty, the token from Prefs.getToken is used instead.
        val token  = Prefs.getApiToken(ctx).ifEmpty { Prefs.getToken(ctx) }
        val cycle = if (annual) "annually" else "monthly"
        // The whole path is percent-encoded as one query value, so its slashes do not split the
        // outer URL. For example, "upgrade/pay/3/annually" becomes "upgrade%2Fpay%2F3%2Fannually".
        val encoded = URLEncoder.encode("upgrade/pay/$planIds/$cycle", "UTF-8")
        val url = "${Prefs.getServerUrl(ctx)}/api/v2/callsync/mobile-sso?token=$token&to=$encoded"
        // The URL goes to whatever app handles ACTION_VIEW. Nothing here fetches the plans again
        // after the user returns.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    // The Unit key runs the fetch once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { refresh() }

    if (loading) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    } else if (data == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.CloudOff, null, Modifier.size(48.dp), tint = Gray600)
                Spacer(Modifier.height(12.dp))
                Text("Couldn't load plans", color = Gray600)
                Spacer(Modifier.height(12.dp))
                // loading is set before the launch, so the spinner replaces this panel while the
                // new fetch runs in the remembered scope.
                Button(onClick = {
                    loading = true
                    scope.launch { refresh() }
                }) {
                    Text("Retry")
                }
            }
        }
    } else {
        // The assertion holds because the null case is handled in the branch above. The toggle
        // lambda writes back to annual, so every card recomposes for the new cycle.
        PlansContent(data!!, annual, { annual = it }, ::openCheckout)
    }
}

// ── Native content ────────────────────────────────────────────────────────────
@Composable
private fun PlansContent(
    d: ApiClient.PlansData,
    annual: Boolean,
    onToggle: (Boolean) -> Unit,
    onUpgrade: (String) -> Unit,
) {
    LazyColumn(
        Modifier.fillMaxSize().background(Color(0xFFF8F9FA)),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Column {
                Text("Choose your plan", color = TextDark, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // Only the first plan flagged as current is named here. If no plan is flagged,
                // this line is left out.
                d.plans.firstOrNull { it.isCurrent }?.let {
                    Text("Current plan: ${it.name}", color = Gray600, fontSize = 13.sp)
                }
            }
        }
        item {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Gray600.copy(alpha = 0.12f))
                    .padding(4.dp)
            ) {
                // Equal weights split the row in half. The selected tab is drawn white on the
                // tinted track.
                CycleTab("Monthly", !annual, Modifier.weight(1f)) { onToggle(false) }
                CycleTab("Yearly", annual, Modifier.weight(1f)) { onToggle(true) }
            }
        }

        // Dynamic plans from server
        items(d.plans.size) { i ->
            val all = d.plans
            val plan = all[i]
            // A "Business" plan takes the highlight; without one, the highest-priced plan does.
            val isBusiness = plan.name.contains("Business", ignoreCase = true)
            // The price compared depends on the selected cycle. On a tie, maxByOrNull returns the
            // first plan with the top price: with monthly prices 499, 999 and 999, the second plan
            // is the maximum.
            val isHighestPrice = plan == all.maxByOrNull {
                if (annual) it.priceAnnually else it.priceMonthly
            }
            // If any plan name contains "Business", every such plan is featured and the price rule
            // is ignored. For example, plans named Basic, Business and Pro feature only Business,
            // even when Pro costs more.
            val isFeatured = if (all.any { it.name.contains("Business", ignoreCase = true) }) {
                isBusiness
            } else {
                isHighestPrice
            }
            // The plan's ids string goes unchanged into the checkout path that openCheckout
            // builds.
            NativePlanCard(plan, annual, isFeatured) { onUpgrade(plan.ids) }
        }

        item { Text("Prices in INR", color = Gray600, fontSize = 12.sp) }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

// ── Cycle pill tab ────────────────────────────────────────────────────────────
@Composable internal fun CycleTab(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // clip comes before background so the fill has rounded corners. clickable comes before padding
    // so the padded area is also tappable.
    Box(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) Color.White else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label,
            color      = if (selected) Blue0066FF else Gray600,
            fontSize   = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}

@Composable
internal fun NativePlanCard(plan: ApiClient.PlanItem, annual: Boolean, highlight: Boolean, onUpgrade: () -> Unit) {
    // In yearly mode, priceAnnually is shown with the "/month" suffix, so it is treated as a
    // per-month rate that is billed yearly.
    val price = if (annual) plan.priceAnnually else plan.priceMonthly
    val features = planFeatures(plan)
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (highlight) Modifier.border(2.dp, Blue0066FF, RoundedCornerShape(16.dp)) else Modifier),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(18.dp)) {
            // Header row
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(plan.name, color = TextDark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(8.dp))
                if (highlight) {
                    Box(Modifier.clip(RoundedCornerShape(20.dp)).background(Blue0066FF)
                        .padding(horizontal = 8.dp, vertical = 3.dp)) {
                        Text("POPULAR", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                }
                if (plan.isCurrent) {
                    Box(Modifier.clip(RoundedCornerShape(20.dp)).background(Green34C7)
                        .padding(horizontal = 8.dp, vertical = 3.dp)) {
                        Text("CURRENT", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            Spacer(Modifier.height(6.dp))

            // Price
            Row(verticalAlignment = Alignment.Bottom) {
                // toInt truncates toward zero, so a price of 499.99 shows as ₹499.
                Text("₹${price.toInt()}", color = Blue0066FF, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Text("/month", color = Gray600, fontSize = 13.sp, modifier = Modifier.padding(start = 2.dp, bottom = 4.dp))
                // The struck-through monthly price appears only when the yearly per-month rate is
                // lower than the monthly one.
                if (annual && plan.priceAnnually < plan.priceMonthly) {
                    Spacer(Modifier.width(8.dp))
                    Text("₹${plan.priceMonthly.toInt()}", color = Gray600, fontSize = 13.sp,
                        style = LocalTextStyle.current.copy(textDecoration = TextDecoration.LineThrough),
                        modifier = Modifier.padding(bottom = 5.dp))
                }
            }
            if (annual) Text("billed yearly", color = Gray600, fontSize = 11.sp)
            if (plan.description.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(plan.description, color = Gray600, fontSize = 12.sp, lineHeight = 17.sp)
            }
            Spacer(Modifier.height(12.dp))

            // Features
            features.forEach { f ->
                Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.CheckCircle, null, Modifier.size(16.dp), tint = Green34C7)
                    Spacer(Modifier.width(8.dp))
                    Text(f, color = TextDark, fontSize = 13.sp)
                }
            }

            Spacer(Modifier.height(14.dp))
            // The button is disabled on the current plan, so no checkout opens from it.
            // Non-highlighted cards use the same blue at 90% alpha.
            Button(
                onClick = onUpgrade,
                modifier = Modifier.fillMaxWidth().height(46.dp),
                enabled = !plan.isCurrent,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (highlight) Blue0066FF else Blue0066FF.copy(alpha = 0.9f)),
            ) {
                Text(
                    if (plan.isCurrent) "Current plan" else "Upgrade to ${plan.name}",
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

// Feature list for the native card, derived from plan flags.
private fun planFeatures(plan: ApiClient.PlanItem): List<String> {
    // These three items appear for every plan. The list is mutable so the flags below can add to
    // it.
    val f = mutableListOf(
        "WhatsApp bulk messaging",
        "WhatsApp inbox & CRM",
        "Contact groups & campaigns",
    )
    if (plan.hasCallsync) {
        // The call feature is inserted at index 0 so it leads the list. The next two are appended
        // after the base items, giving an order of call feature, three base items, history,
        // automations.
        f.add(0, "Call2Reply — auto WhatsApp on every call")
        f.add("Call history & stats dashboard")
        f.add("AI automations on call events")
    }
    // This uses the same case-insensitive "Business" substring test that picks the featured card
    // in PlansContent, so every featured Business plan also gets these two extras.
    if (plan.name.contains("Business", ignoreCase = true)) {
        f.add("Advanced CRM & lead management")
        f.add("Priority support")
    }
    return f
}

/*
 * Builds the blue header card at the top of the home list from a single HomeData snapshot: a
 * greeting, plan and days-left badges, and an optional upgrade button. Both the data and the
 * navigation callback are fixed at construction, and Content only reads them. Content is an
 * extension on LazyItemScope, so it must be called from inside a lazy list item. The upgrade
 * button passes the "subscription" route to onNavigate.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `in`.chat247.call2reply.api.ApiClient
import `in`.chat247.call2reply.ui.theme.Blue0066FF
import `in`.chat247.call2reply.ui.theme.RedFF3B30

internal class HomeItemContent(private val data: ApiClient.HomeData, private val onNavigate: (String) -> Unit) {
    @Composable
    fun LazyItemScope.Content() {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Blue0066FF),
        ) {
            // The greeting trims the name and falls back to "there" when nothing is left, so a
            // name of "  " renders "Hi, there 👋".
            Column(modifier = Modifier.padding(20.dp)) {
                // Greeting
                Text(
                    text = "Hi, ${data.name.trim().ifEmpty { "there" }} 👋",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The plan badge is always shown. The countdown badge is shown only when
                    // daysLeft is zero or more.
                    PlanBadge(data.plan, Color.White.copy(alpha = 0.2f))
                    // A negative daysLeft hides the countdown. For example, a trial with daysLeft
                    // 2 shows "Trial · 2d left" in red, while a paid plan with 5 days shows "5d
                    // left" on translucent white.
                    if (data.daysLeft >= 0) {
                        PlanBadge(
                            "${if (data.isTrial) "Trial · " else ""}${data.daysLeft}d left",
                            if (data.daysLeft <= 3) RedFF3B30 else Color.White.copy(alpha = 0.2f),
                        )
                    }
                }

                // Upgrade nudge: shown to trial users, or to anyone with fewer than 6 days left
                if (data.isTrial || (data.daysLeft >= 0 && data.daysLeft < 6)) {
                    // Trial users always see the nudge, whatever daysLeft is. A non-trial user
                    // with daysLeft -1 does not.
                    Spacer(Modifier.height(12.dp))
                    // The click lambda is remembered with onNavigate as its key, so it is rebuilt
                    // only when a different callback arrives.
                    Button(
                        onClick = remember(onNavigate) { { onNavigate("subscription") } },
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Blue0066FF),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    ) {
                        Text("Upgrade now", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

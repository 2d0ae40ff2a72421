/*
 * Turns one HomeData value into four HomeStatCard calls, each given a label, the count converted
 * with toString, an icon and a theme colour. As an extension on LazyItemScope, it can only be
 * called inside a lazy list item.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.PhoneMissed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import `in`.chat247.call2reply.api.ApiClient
import `in`.chat247.call2reply.ui.theme.Blue0066FF
import `in`.chat247.call2reply.ui.theme.Green34C7
import `in`.chat247.call2reply.ui.theme.PurpleAF52
import `in`.chat247.call2reply.ui.theme.RedFF3B30

// Content of the home list item showing today's and lifetime stats in a 2x2 grid
@Composable
internal fun LazyItemScope.HomeStatsItem(homeData: ApiClient.HomeData) {
    // The 10 dp gap between rows matches the gap inside each row, so the grid spacing is even.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Weight 1f on both cards splits the row's width equally, so the columns line up
            // across rows.
            HomeStatCard("Calls Today", homeData.todayCalls.toString(), Icons.Filled.Call, Blue0066FF, Modifier.weight(1f))
            HomeStatCard("Missed", homeData.todayMissed.toString(), Icons.Filled.PhoneMissed, RedFF3B30, Modifier.weight(1f))
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            HomeStatCard("Replies Sent", homeData.todayReplies.toString(), Icons.Filled.Chat, Green34C7, Modifier.weight(1f))
            // Unlike the other three cards, this count is a lifetime total, not today's.
            HomeStatCard("Total Replies", homeData.lifetimeReplies.toString(), Icons.Filled.Forum, PurpleAF52, Modifier.weight(1f))
        }
    }
}

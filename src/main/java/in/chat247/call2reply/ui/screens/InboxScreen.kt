/*
 * Shows the WhatsApp inbox from an InboxViewModel: a row of instance chips, a search field and the
 * conversation list. The screen collects the view model's instances, selected instance, filtered
 * chats, query and loading flows. It sends user actions back as refresh, selectInstance and
 * setSearch, then draws whatever the flows next emit. Tapping a row hands its instance and chat
 * ids to onChatClick. The top-level chatNumber and chatTime helpers are also used by ChatScreen
 * for the subtitle and bubble times.
 */
package `in`.chat247.call2reply.ui.screens

import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import `in`.chat247.call2reply.api.ConversationItem
import `in`.chat247.call2reply.ui.theme.Blue0066FF
import `in`.chat247.call2reply.ui.theme.BlueF0F7FF
import `in`.chat247.call2reply.ui.theme.Gray200
import `in`.chat247.call2reply.ui.theme.Gray600
import `in`.chat247.call2reply.ui.theme.TextDark
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The number part of a WhatsApp chat id ("919876543210@s.whatsapp.net" gives "+919876543210"). */
internal fun chatNumber(chatId: String): String = "+" + chatId.substringBefore('@')

/** Server times are epoch seconds: today's show the hour, older ones [olderPattern]. */
internal fun chatTime(epochSeconds: Long, olderPattern: String): String {
    // Zero or a negative value counts as no time, so rows or bubbles without a timestamp show
    // nothing.
    if (epochSeconds <= 0) return ""
    // Seconds become milliseconds in Long arithmetic, e.g. 1_700_000_000 becomes
    // 1_700_000_000_000, with no Int overflow.
    val ms = epochSeconds * 1000
    // isToday compares against the device's current day in its default time zone.
    val pattern = if (DateUtils.isToday(ms)) "HH:mm" else olderPattern
    // A new formatter is built on each call, using the default locale for month names and the
    // default time zone.
    return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(ms))
}

/** The WhatsApp inbox: instances, search and conversations; a tap opens the chat. */
@Composable
fun InboxScreen(onChatClick: (instanceId: String, chatId: String) -> Unit, vm: InboxViewModel = viewModel()) {
    // The default viewModel() is scoped to the nearest ViewModelStoreOwner, so its state lasts as
    // long as that owner does.
    val instances by vm.instances.collectAsState()
    val selected  by vm.selectedInstance.collectAsState()
    val chats     by vm.filtered.collectAsState()
    val query     by vm.searchQuery.collectAsState()
    val loading   by vm.isLoading.collectAsState()

    Column(Modifier.fillMaxSize().background(Color(0xFFF8F9FA))) {
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("WhatsApp Inbox", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = TextDark,
                modifier = Modifier.weight(1f))
            // Refresh is disabled while a load runs, so presses can't start overlapping loads.
            if (loading) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
            IconButton(onClick = { vm.refresh() }, enabled = !loading) {
                Icon(Icons.Filled.Refresh, contentDescription = "Refresh", tint = Blue0066FF)
            }
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Chips are matched by instanceId, not by object identity. When nothing is selected,
            // no chip is highlighted.
            instances.forEach { inst ->
                FilterChip(
                    selected = inst.instanceId == selected?.instanceId,
                    onClick  = { vm.selectInstance(inst) },
                    label    = { Text(inst.name) },
                    colors   = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = Blue0066FF, selectedLabelColor = Color.White)
                )
            }
        }
        OutlinedTextField(
            value = query,
            onValueChange = { vm.setSearch(it) },
            placeholder = { Text("Search name or number") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
        )
        // While loading with no chats, neither branch matches and the area stays empty. Only the
        // header spinner shows.
        when {
            chats.isNotEmpty() -> LazyColumn(Modifier.fillMaxSize()) {
                // Adding the two ids together keeps keys distinct when the same chat id appears
                // under more than one instance.
                items(chats, key = { it.instanceId + it.chatId }) { c ->
                    ConversationRow(c) { onChatClick(c.instanceId, c.chatId) }
                    HorizontalDivider(color = Gray200)
                }
            }
            // The list is already filtered, so "No conversations" also covers a search that
            // matches nothing.
            !loading -> Text(
                if (instances.isEmpty()) "Connect WhatsApp to see your chats here." else "No conversations",
                color = Gray600, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(32.dp)
            )
        }
    }
}

@Composable
private fun ConversationRow(c: ConversationItem, onClick: () -> Unit) {
    // The title is null-checked only, so an empty name stays empty and doesn't fall back to the
    // number.
    val title = c.name ?: chatNumber(c.chatId)
    Row(
        Modifier.fillMaxWidth().background(Color.White).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Box(Modifier.size(44.dp).background(BlueF0F7FF, CircleShape), contentAlignment = Alignment.Center) {
            // The avatar uses the title's first character in upper case. An empty title leaves the
            // circle blank.
            Text(title.take(1).uppercase(), color = Blue0066FF, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold, color = TextDark, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(c.lastMessage ?: "", color = Gray600, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(chatTime(c.lastMessageTime, "dd MMM"), color = Gray600, fontSize = 12.sp)
            // The badge shows only for positive counts. widthIn(min = 22.dp) keeps a single digit
            // in a round badge while letting longer counts widen it.
            if (c.unreadCount > 0) {
                Box(Modifier.padding(top = 4.dp).widthIn(min = 22.dp).background(Blue0066FF, CircleShape)
                    .padding(horizontal = 6.dp, vertical = 2.dp), contentAlignment = Alignment.Center) {
                    Text(c.unreadCount.toString(), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

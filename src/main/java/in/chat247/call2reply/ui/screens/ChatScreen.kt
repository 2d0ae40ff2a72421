/*
 * Shows one chat's messages from a view model that belongs to this chat alone, with a header, a
 * scrolling list and a reply row. rememberChatViewModel builds that view model in its own store,
 * keyed on the instance and chat ids, and clears the store when the screen leaves composition. The
 * screen then calls init once for each view model and collects its message, name, loading and
 * sending flows as state. User actions go back to the view model as loadMoreMessages and
 * sendMessage. MessageBubble draws each message, placed by sender.
 */
package `in`.chat247.call2reply.ui.screens

import android.app.Application
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import `in`.chat247.call2reply.api.MessageItem
import `in`.chat247.call2reply.ui.theme.Blue0066FF
import `in`.chat247.call2reply.ui.theme.Gray600
import `in`.chat247.call2reply.ui.theme.TextDark

/**
 * One chat: its messages oldest first, older pages on demand, a reply box. Opening it marks the
 * chat read; the view model polls while the screen is shown.
 */
@Composable
fun ChatScreen(instanceId: String, chatId: String, onBack: () -> Unit) {
    // Keyed on both ids, so opening another chat yields a different view model and not the
    // previous chat's.
    val vm = rememberChatViewModel(instanceId, chatId)
    // Keyed on the view model, so a recomposition doesn't call init again, but a new view model
    // for a new chat does.
    LaunchedEffect(vm) { vm.init(instanceId, chatId) }
    val messages by vm.messages.collectAsState()
    val name     by vm.contactName.collectAsState()
    val loading  by vm.isLoading.collectAsState()
    val sending  by vm.isSending.collectAsState()
    // rememberSaveable keeps a half-typed reply across configuration changes, which plain remember
    // would lose.
    var text by rememberSaveable { mutableStateOf("") }
    val list = rememberLazyListState()

    // The system back gesture takes the same path as the arrow button in the header.
    BackHandler(onBack = onBack)
    // Follows the newest message; older pages added at the top leave the position alone.
    LaunchedEffect(messages.lastOrNull()) { if (messages.isNotEmpty()) list.scrollToItem(messages.size) }

    // imePadding comes after systemBarsPadding, so the reply row sits above the keyboard while it
    // is open.
    Column(Modifier.fillMaxSize().background(Color(0xFFF8F9FA)).systemBarsPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().background(Color.White).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            Column(Modifier.weight(1f)) {
                Text(name, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = TextDark, maxLines = 1)
                // The subtitle is the chat id cut at '@' with a '+' in front, whatever the contact
                // name is.
                Text(chatNumber(chatId), fontSize = 12.sp, color = Gray600)
            }
        }
        // weight(1f) gives the list all the height left between the header row and the reply row.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = list,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // This header item takes index 0, so message i sits at index i + 1. That is why
            // scrolling to messages.size shows the last message: with 5 messages, index 5 is the
            // fifth.
            item {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // With no messages it shows a spinner while loading and nothing otherwise.
                    // Once any message is present, the load button always shows.
                    if (messages.isEmpty()) { if (loading) CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp) }
                    else TextButton(onClick = { vm.loadMoreMessages() }) { Text("Load earlier messages", color = Blue0066FF) }
                }
            }
            // LazyColumn needs distinct keys, so this relies on ids, or timestamps for messages
            // without an id, being unique in the list.
            items(messages, key = { it.id.ifEmpty { it.timestamp.toString() } }) { MessageBubble(it) }
        }
        Row(Modifier.fillMaxWidth().background(Color.White).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = text, onValueChange = { text = it },
                placeholder = { Text("Type a message") },
                shape = RoundedCornerShape(20.dp), maxLines = 4,
                modifier = Modifier.weight(1f)
            )
            // The box is cleared right after the call, without waiting for the send to finish. The
            // text is passed untrimmed, though a blank one can't be sent.
            IconButton(onClick = { vm.sendMessage(text); text = "" }, enabled = text.isNotBlank() && !sending) {
                // While a send is in progress, the spinner replaces the send icon and the button
                // stays disabled.
                if (sending) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                else Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = Blue0066FF)
            }
        }
    }
}

/**
 * A view model of this chat alone: a fresh one for each opened chat (so it loads and marks read
 * again), cleared when the chat closes (so its polling stops).
 */
@Composable
private fun rememberChatViewModel(instanceId: String, chatId: String): ChatViewModel {
    // AndroidViewModelFactory needs the Application, so the context is taken from the application
    // and not the activity.
    val app = LocalContext.current.applicationContext as Application
    // A new store is made whenever either id changes. The old owner leaves composition at that
    // point, which runs its onDispose.
    val owner = remember(instanceId, chatId) {
        object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() }
    }
    // Clearing the store clears its view models, which cancels their viewModelScope coroutines.
    // Work the view model started there, such as polling, stops when the screen goes.
    DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
    // This returns the ChatViewModel already held in this owner's store, or creates one through
    // the factory. The type comes from the function's return type.
    return viewModel(owner, factory = ViewModelProvider.AndroidViewModelFactory(app))
}

/**
 * Own messages sit on the right in blue with white text, the others on the left in white. Each
 * bubble is capped at 300dp wide.
 */
@Composable
private fun MessageBubble(m: MessageItem) {
    Box(Modifier.fillMaxWidth(), contentAlignment = if (m.fromMe) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier.widthIn(max = 300.dp)
                .background(if (m.fromMe) Blue0066FF else Color.White, RoundedCornerShape(14.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // The text falls back in order: message text, then caption, then the message type in
            // brackets.
            Text(m.message ?: m.caption ?: "[${m.type}]", color = if (m.fromMe) Color.White else TextDark)
            // A message from today shows only HH:mm. Older ones show day, month and time.
            Text(chatTime(m.timestamp, "dd MMM HH:mm"), fontSize = 11.sp,
                color = if (m.fromMe) Color.White.copy(alpha = 0.8f) else Gray600,
                modifier = Modifier.align(Alignment.End))
        }
    }
}

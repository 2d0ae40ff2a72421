/*
 * Holds the inbox screen's state (instances, the selected instance, its conversations, a search
 * query and a loading flag), each exposed as a read-only StateFlow. Init and refresh run
 * loadInstances, which picks an instance and then loads its conversations, while selectInstance
 * goes straight to loadConversations. Conversations come first from the local database, then from
 * the network, and a non-empty fresh result is written back.
 */
package `in`.chat247.call2reply.ui.screens

import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import `in`.chat247.call2reply.api.ApiClient
import `in`.chat247.call2reply.api.ConversationItem
import `in`.chat247.call2reply.api.InstanceItem
import `in`.chat247.call2reply.db.AppDatabase
import `in`.chat247.call2reply.db.ConversationEntity

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class InboxViewModel(app: Application) : AndroidViewModel(app) {

    private val ctx = app.applicationContext
    private val db  = AppDatabase.get(ctx)

    private val _instances  = MutableStateFlow<List<InstanceItem>>(emptyList())
    val instances: StateFlow<List<InstanceItem>> = _instances.asStateFlow()

    private val _selectedInstance = MutableStateFlow<InstanceItem?>(null)
    val selectedInstance: StateFlow<InstanceItem?> = _selectedInstance.asStateFlow()

    private val _conversations = MutableStateFlow<List<ConversationItem>>(emptyList())
    /**
     * A blank query shows every conversation; otherwise a chat matches if its name contains the
     * query ignoring case or its chatId contains it as typed.
     */
    private val _searchQuery   = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    // Filtered list
    val filtered = combine(_conversations, _searchQuery) { chats, q ->
        if (q.isBlank()) chats
        else chats.filter {
            (it.name?.contains(q, ignoreCase = true) == true) || it.chatId.contains(q)
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    init { loadInstances() }

    fun loadInstances() {
        viewModelScope.launch {
            _isLoading.value = true
            val list = ApiClient.getInboxInstances(ctx)
            _instances.value = list

            // Auto-select: keep previous if still present, else first
            val prev = _selectedInstance.value
            // If the previous id is still in the new list, the matching new item is kept; if it is
            // gone or nothing was selected, the first item wins, and an empty list gives null.
            val selected = if (prev != null) list.firstOrNull { it.instanceId == prev.instanceId } ?: list.firstOrNull()
                           else list.firstOrNull()
            _selectedInstance.value = selected

            // With no instance no conversation load runs to clear the flag, so it is cleared here.
            if (selected != null) loadConversations(selected.instanceId)
            else _isLoading.value = false
        }
    }

    fun selectInstance(inst: InstanceItem) {
        _selectedInstance.value = inst
        // The selection is set before the launch, so the stale check in loadConversations already
        // sees the new id.
        viewModelScope.launch { loadConversations(inst.instanceId) }
    }

    fun setSearch(q: String) { _searchQuery.value = q }
    fun refresh() { loadInstances() }

    private suspend fun loadConversations(instanceId: String) {
        _isLoading.value = true
        // Show cached first
        val cached = db.conversationDao().getByInstance(instanceId)
        // An empty cache leaves the previous list on screen until the fetch returns.
        if (cached.isNotEmpty()) {
            _conversations.value = cached.map { e ->
                ConversationItem(e.id, e.instanceId, e.chatId, e.name, e.avatar, e.lastMessage, e.lastMessageType, e.lastMessageTime, e.unreadCount)
            }
        }
        // Fetch fresh
        val fresh = ApiClient.getInboxConversations(ctx, instanceId)
        // The user chose another instance meanwhile: its own fetch fills the list and clears the flag.
        if (_selectedInstance.value?.instanceId != instanceId) return
        // An empty fetch still replaces the list but leaves the cache untouched.
        _conversations.value = fresh
        if (fresh.isNotEmpty()) {
            db.conversationDao().upsertAll(fresh.map {
                ConversationEntity(0, it.instanceId, it.chatId, it.name, it.avatar, it.lastMessage, it.lastMessageType, it.lastMessageTime, it.unreadCount, it.lastMessageTime)
            })
        }
        _isLoading.value = false
    }
}

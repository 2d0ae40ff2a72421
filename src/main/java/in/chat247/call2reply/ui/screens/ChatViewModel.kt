/*
 * Holds the state of one chat screen as read-only flows: the message list, the loading and sending
 * flags, and the contact name. init shows cached messages and resolves a name from stored
 * conversations. It then fetches page 1, marks the chat read, and starts a poll that merges page 1
 * every five seconds. Every server page passes through loadPage, which updates the list, the
 * paging counters and the cache together.
 */
package `in`.chat247.call2reply.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import `in`.chat247.call2reply.api.ApiClient
import `in`.chat247.call2reply.api.MessageItem
import `in`.chat247.call2reply.db.AppDatabase
import `in`.chat247.call2reply.db.MessageEntity
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChatViewModel(app: Application) : AndroidViewModel(app) {

    private val ctx  = app.applicationContext
    private val db   = AppDatabase.get(ctx)

    private val _messages = MutableStateFlow<List<MessageItem>>(emptyList())
    val messages: StateFlow<List<MessageItem>> = _messages.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isSending = MutableStateFlow(false)
    val isSending: StateFlow<Boolean> = _isSending.asStateFlow()

    private val _contactName = MutableStateFlow("")
    val contactName: StateFlow<String> = _contactName.asStateFlow()

    private var instanceId  = ""
    private var chatId      = ""
    /**
     * currentPage is the deepest page merged so far; hasMore turns false once a later page comes
     * back empty, and after that loadMoreMessages does nothing.
     */
    private var currentPage = 1
    private var hasMore     = true
    private var pollJob: Job? = null
    private var initialized = false

    fun init(instanceId: String, chatId: String) {
        // Repeated calls neither reload the chat nor start a second poll.
        if (initialized) return
        initialized     = true
        this.instanceId = instanceId
        this.chatId     = chatId

        viewModelScope.launch {
            // Load cached messages first
            val cached = db.messageDao().getByChat(chatId, instanceId)
            if (cached.isNotEmpty()) {
                _messages.value = cached.map { it.toItem() }
            }
            // Resolve contact name
            val conv = db.conversationDao().getAll()
                .firstOrNull { it.chatId == chatId && it.instanceId == instanceId }
            _contactName.value = conv?.name?.takeIf { it.isNotBlank() }
                ?: chatId.substringBefore('@')

            // Load fresh from server
            loadPage(1, replace = true)
            // Mark read
            ApiClient.markInboxRead(ctx, instanceId, chatId)
        }

        startPolling()
    }

    fun loadMoreMessages() {
        if (!hasMore || _isLoading.value) return
        viewModelScope.launch { loadPage(currentPage + 1, replace = false) }
    }

    fun sendMessage(text: String) {
        // Blank text, or a send already in flight, is ignored.
        if (text.isBlank() || _isSending.value) return
        viewModelScope.launch {
            _isSending.value = true
            val ok = ApiClient.sendInboxMessage(ctx, instanceId, chatId, text.trim())
            // A failed send leaves the list unchanged, while a successful one merges page 1 so
            // older loaded pages stay.
            if (ok) loadPage(1, replace = false)
            _isSending.value = false
        }
    }

    private suspend fun loadPage(page: Int, replace: Boolean) {
        _isLoading.value = true
        val fresh = ApiClient.getInboxMessages(ctx, instanceId, chatId, page)
        // An empty page after page 1 ends paging. An empty page 1 changes nothing, so the cached
        // list stays. A merged page 1 (poll or send) keeps the deepest page loaded so far.
        if (fresh.isEmpty() && page > 1) {
            hasMore = false
        } else if (fresh.isNotEmpty()) {
            // For example, a page-1 poll after pages 1 to 3 were loaded leaves currentPage at 3.
            currentPage = if (replace) page else maxOf(currentPage, page)
            // Messages without an id are keyed by their timestamp, so two such messages sharing a
            // timestamp keep only the later one.
            _messages.value = if (replace) {
                fresh
            } else {
                // Merge without duplicates; later entries replace earlier ones with the same id
                (_messages.value + fresh)
                    .associateBy { it.id.ifEmpty { it.timestamp.toString() } }
                    .values
                    .sortedBy { it.timestamp }
            }
            // Only the fresh page is written to the cache, keyed by the same derived id.
            db.messageDao().upsertAll(fresh.map { it.toEntity() })
        }
        _isLoading.value = false
    }

    private fun startPolling() {
        // Cancelling any earlier poll keeps a single loop per view model.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (true) {
                delay(5_000)
                if (instanceId.isNotEmpty() && chatId.isNotEmpty()) {
                    loadPage(1, replace = false)
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        pollJob?.cancel()
    }

    /**
     * msgId is copied into id unchanged, so a cached message may carry a timestamp-derived id.
     */
    private fun MessageEntity.toItem() = MessageItem(
        id         = msgId,
        chatId     = chatId,
        instanceId = instanceId,
        fromMe     = fromMe,
        type       = type,
        message    = message,
        mediaUrl   = mediaUrl,
        caption    = caption,
        timestamp  = timestamp,
        status     = status
    )

    /**
     * This is the same fallback key the merge uses, so the cached rows and the in-memory list
     * agree on identity.
     */
    private fun MessageItem.toEntity() = MessageEntity(
        msgId      = id.ifEmpty { timestamp.toString() },
        instanceId = instanceId,
        chatId     = chatId,
        fromMe     = fromMe,
        type       = type,
        message    = message,
        mediaUrl   = mediaUrl,
        caption    = caption,
        timestamp  = timestamp,
        status     = status
    )
}

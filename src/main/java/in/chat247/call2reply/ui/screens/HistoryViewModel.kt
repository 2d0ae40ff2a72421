/*
 * Holds a paged, type-filtered list of call log entries for a history screen, fetched from
 * ApiClient.getHistory in pages of 20. load restarts at page 1 and replaces the list, loadMore
 * appends the next page, and setFilter clears the list and reloads. Filtering runs on each fetched
 * page, so a page may add fewer than 20 items.
 */
package `in`.chat247.call2reply.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import `in`.chat247.call2reply.api.ApiClient
import `in`.chat247.call2reply.api.CallLogItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HistoryViewModel(app: Application) : AndroidViewModel(app) {
    private val ctx = app.applicationContext

    private val _items = MutableStateFlow<List<CallLogItem>>(emptyList())
    val items: StateFlow<List<CallLogItem>> = _items.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _loadingMore = MutableStateFlow(false)
    val loadingMore: StateFlow<Boolean> = _loadingMore.asStateFlow()

    private val _filter = MutableStateFlow("all")
    val filter: StateFlow<String> = _filter.asStateFlow()

    /**
     * page is the next page loadMore asks for; hasMore stays true only while the last fetch
     * returned a full 20.
     */
    private var page = 1
    private var hasMore = true

    // The server pages all calls; each page keeps the calls of the chosen type ("all" keeps every call).
    private fun List<CallLogItem>.ofFilter() = filter { _filter.value == "all" || it.eventType == _filter.value }

    /**
     * Fetches the first page as soon as the view model is created.
     */
    init { load() }

    fun setFilter(f: String) {
        if (_filter.value == f) return
        _filter.value = f
        page = 1
        hasMore = true
        _items.value = emptyList()
        load()
    }

    fun load() {
        viewModelScope.launch {
            _loading.value = true
            page = 1
            try {
                val res = ApiClient.getHistory(ctx, 1, 20)
                _items.value = res.ofFilter()
                // Uses the unfiltered size, so a full page whose calls all fail the filter still
                // lets paging continue.
                hasMore = res.size == 20
                page = 2
            } finally {
                _loading.value = false
            }
        }
    }

    fun loadMore() {
        // Skips while either fetch is running or after a short page.
        if (!hasMore || _loadingMore.value || _loading.value) return
        viewModelScope.launch {
            _loadingMore.value = true
            try {
                val res = ApiClient.getHistory(ctx, page, 20)
                // For example, a page of 20 calls with 5 matching the filter adds 5 items.
                _items.value = _items.value + res.ofFilter()
                hasMore = res.size == 20
                page += 1
            } finally {
                _loadingMore.value = false
            }
        }
    }
}

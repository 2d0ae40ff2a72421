/*
 * Holds a paged list of call-log entries fetched from ApiClient.getHistory in pages of 20, with
 * loading flags and a filter label exposed as state flows. load() fetches page 1 and replaces the
 * list. loadMore() appends the next page. Both share page and hasMore.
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

class C2rHistoryViewModel(app: Application) : AndroidViewModel(app) {
    private val ctx = app.applicationContext

    private val _items = MutableStateFlow<List<CallLogItem>>(emptyList())
    val items: StateFlow<List<CallLogItem>> = _items.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _loadingMore = MutableStateFlow(false)
    val loadingMore: StateFlow<Boolean> = _loadingMore.asStateFlow()

    private val _filter = MutableStateFlow("All")
    val filter: StateFlow<String> = _filter.asStateFlow()

    private var page = 1
    private var hasMore = true

    init { load() }

    /**
     * A repeated filter value is ignored, so the list is not cleared or refetched.
     */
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
                _items.value = res
                // A full page suggests more may follow. For example, 20 results leave hasMore true
                // and 7 set it false. A last page of exactly 20 costs one extra request that
                // returns empty.
                hasMore = res.size == 20
                // The next loadMore asks for page 2, then 3, and so on.
                page = 2
            } finally { _loading.value = false }
        }
    }

    fun loadMore() {
        // These checks run before launching, which keeps a second append from starting while any
        // fetch is running.
        if (!hasMore || _loadingMore.value || _loading.value) return
        viewModelScope.launch {
            _loadingMore.value = true
            try {
                val res = ApiClient.getHistory(ctx, page, 20)
                _items.value = _items.value + res
                hasMore = res.size == 20
                page += 1
            } finally { _loadingMore.value = false }
        }
    }
}

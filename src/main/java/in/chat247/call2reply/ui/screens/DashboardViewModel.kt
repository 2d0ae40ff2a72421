/*
 * Keeps dashboard data in read-only flows: stats, chart days, recent call log items and a loading
 * flag. Construction starts a first load, and a second coroutine reloads every 60 seconds while
 * the view model's scope is active.
 */
package `in`.chat247.call2reply.ui.screens

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import `in`.chat247.call2reply.api.ApiClient
import `in`.chat247.call2reply.api.CallLogItem
import `in`.chat247.call2reply.api.ChartDay
import `in`.chat247.call2reply.api.StatsResponse

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DashboardViewModel(app: Application) : AndroidViewModel(app) {
    private val ctx = app.applicationContext
    private val _stats = MutableStateFlow<StatsResponse?>(null)
    val stats = _stats.asStateFlow()
    private val _chart = MutableStateFlow<List<ChartDay>>(emptyList())
    val chart = _chart.asStateFlow()
    private val _recent = MutableStateFlow<List<CallLogItem>>(emptyList())
    val recent = _recent.asStateFlow()
    private val _loading = MutableStateFlow(false)
    val loading = _loading.asStateFlow()
    init { load(); startAutoRefresh() }
    fun load() {
        viewModelScope.launch {
            _loading.value = true
            try {
                // Requests run in sequence; if one throws, the remaining flows keep their previous
                // values.
                _stats.value  = ApiClient.getStats(ctx)
                _chart.value  = ApiClient.getChart(ctx)
                _recent.value = ApiClient.getHistory(ctx, 1, 5)
            } finally {
                // Runs even on failure, so the loading flag cannot stay true.
                _loading.value = false
            }
        }
    }
    private fun startAutoRefresh() {
        // Each load starts its own coroutine, so a slow load may overlap the next one.
        viewModelScope.launch { while (true) { delay(60_000); load() } }
    }
}

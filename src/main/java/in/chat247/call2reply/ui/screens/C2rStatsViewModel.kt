/*
 * Fetches stats and then chart data when created, and again every 60 seconds, publishing both as
 * state flows. Each refresh runs both calls in sequence, and one loading flag covers them.
 */
package `in`.chat247.call2reply.ui.screens

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import `in`.chat247.call2reply.Prefs
import `in`.chat247.call2reply.api.ApiClient
import `in`.chat247.call2reply.api.ChartDay
import `in`.chat247.call2reply.api.StatsResponse

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class C2rStatsViewModel(app: Application) : AndroidViewModel(app) {
    private val ctx = app.applicationContext

    private val _stats = MutableStateFlow<StatsResponse?>(null)
    val stats: StateFlow<StatsResponse?> = _stats.asStateFlow()

    private val _chart = MutableStateFlow<List<ChartDay>>(emptyList())
    val chart: StateFlow<List<ChartDay>> = _chart.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    init {
        load()
        startAutoRefresh()
    }

    fun load() {
        viewModelScope.launch {
            _loading.value = true
            try {
                _stats.value = ApiClient.getStats(ctx)
                _chart.value = ApiClient.getChart(ctx)
                // The sync time is recorded only when stats arrived. The chart result does not
                // affect it.
                if (_stats.value != null) Prefs.setLastSyncTime(ctx)
            } finally { _loading.value = false }
        }
    }

    /**
     * This loop ends when viewModelScope is cancelled. Each tick launches a separate load, so a
     * slow load can still be running when the next one starts.
     */
    private fun startAutoRefresh() {
        viewModelScope.launch {
            while (true) {
                delay(60_000)
                load()
            }
        }
    }
}

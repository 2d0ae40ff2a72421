package `in`.chat247.call2reply.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import `in`.chat247.call2reply.api.ApiClient

import kotlinx.coroutines.CoroutineScope

private class RefreshCampaignsOnLaunch(
    private val ctx: Context,
    private val campaigns: MutableState<List<ApiClient.BulkCampaign>>,
) : suspend CoroutineScope.() -> Unit {
    /**
     * Runs inside the launching coroutine, so cancelling that coroutine also cancels the refresh.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        refreshCampaigns(ctx, campaigns)
    }
}

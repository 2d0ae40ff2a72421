/*
 * Suspending callable that forwards the context and the shared campaigns state to
 * refreshCampaigns, so it must be called from a coroutine.
 */
package `in`.chat247.call2reply.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import `in`.chat247.call2reply.api.ApiClient

import kotlinx.coroutines.CoroutineScope

internal class RefreshCampaignsOnLaunch(
    private val ctx: Context,
    private val campaigns: MutableState<List<ApiClient.BulkCampaign>>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        refreshCampaigns(ctx, campaigns)
    }
}

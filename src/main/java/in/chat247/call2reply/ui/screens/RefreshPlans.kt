/*
 * Fetches plans with ApiClient.getPlans and publishes the result, and the end of loading, into
 * Compose states the screen observes.
 */
package `in`.chat247.call2reply.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import `in`.chat247.call2reply.api.ApiClient

import kotlinx.coroutines.CoroutineScope

/** Coroutine body that reloads the plans into the given states. */
class RefreshPlans(
    private val ctx: Context,
    private val data: MutableState<ApiClient.PlansData?>,
    private val loading: MutableState<Boolean>
) {
        suspend operator fun CoroutineScope.invoke() {
            // Data is written before loading is cleared, so the new result is already present when
            // loading turns false. If getPlans throws, loading stays true.
            data.value = ApiClient.getPlans(ctx)
            loading.value = false
        }
}

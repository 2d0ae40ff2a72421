/*
 * Suspending wrapper that passes the context, the accounts state and the selected-ID state
 * straight to refreshAccounts.
 */
package `in`.chat247.call2reply.ui.screens

import android.content.Context
import `in`.chat247.call2reply.api.ApiClient

private suspend fun refreshAccountsEffect(
    ctx: Context,
    accounts: androidx.compose.runtime.MutableState<List<ApiClient.BulkAccount>?>,
    selectedIds: androidx.compose.runtime.MutableState<Set<Int>>
) { refreshAccounts(ctx, accounts, selectedIds) }

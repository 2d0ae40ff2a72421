/*
 * A callable object that flips one account's membership in the shared selection set by ID,
 * assigning a new set so Compose sees the change.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.runtime.MutableState
import `in`.chat247.call2reply.api.ApiClient

/** Toggles whether the account is among the selected recipients. */
class ToggleAccountSelectionAction(val acc: ApiClient.BulkAccount, val selectedIds: MutableState<Set<Int>>) : () -> Unit {
    override fun invoke() {
        selectedIds.value =
                    if (acc.id in selectedIds.value) selectedIds.value - acc.id else selectedIds.value + acc.id
    }
}

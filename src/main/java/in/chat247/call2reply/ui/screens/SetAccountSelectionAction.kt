package `in`.chat247.call2reply.ui.screens

import androidx.compose.runtime.MutableState
import `in`.chat247.call2reply.api.ApiClient

/** Adds the account to or removes it from the selected recipients. */
class SetAccountSelectionAction(val acc: ApiClient.BulkAccount, val selectedIds: MutableState<Set<Int>>) : (Boolean) -> Unit {
    /**
     * Adding an id that is already present or removing an absent one leaves the set unchanged, so
     * repeated calls are harmless.
     */
    override fun invoke(checked: Boolean) {
        selectedIds.value =
                        if (checked) selectedIds.value + acc.id else selectedIds.value - acc.id
    }
}

/*
 * A callable object that only raises the shared flag; this class never lowers it again.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.runtime.MutableState

/** Opens the add-number dialog. */
class ShowAddDialogAction(val showAddDlg: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showAddDlg.value = true
    }
}

/*
 * Closes the battery dialog by setting its shared visibility state to false when invoked.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.runtime.MutableState

internal class BatteryDialogDismiss(
    private val showBatteryDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showBatteryDialog.value = false
    }
}

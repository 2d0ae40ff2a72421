/*
 * Callable that hides the remove-device dialog by setting its shared visibility flag to false.
 */
package `in`.chat247.call2reply.ui.screens

internal class DismissRemoveDialog(
    private val showRemoveDlg: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showRemoveDlg.value = false
    }
}
